// Stand-in for the library in com.garlania.cceib (not available here): only the members this project calls.
package com.garlania.cceib.client.render;

import net.minecraft.client.gui.GuiGraphics;

/** Full-screen award effects; they draw nothing here. */
public final class CinematicEffects {
    public static final CinematicEffects INSTANCE = new CinematicEffects();

    private CinematicEffects() {}

    public void drawAwardBackdrop(GuiGraphics graphics, int width, int height, long elapsedMs, float alpha, int color) {}

    public void drawBurstRays(GuiGraphics graphics, int centerX, int centerY, int length, int step, int color, float alpha,
                              int rays) {}

    public void drawExpandingRing(GuiGraphics graphics, int centerX, int centerY, float progress, int radius, int color,
                                  float alpha) {}
}
