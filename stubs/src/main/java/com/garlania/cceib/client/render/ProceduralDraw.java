// Stand-in for the library in com.garlania.cceib (not available here): only the members this project calls.
package com.garlania.cceib.client.render;

import net.minecraft.client.gui.GuiGraphics;

/** Simple shapes drawn in code; they draw nothing here. */
public final class ProceduralDraw {
    public static final ProceduralDraw INSTANCE = new ProceduralDraw();

    private ProceduralDraw() {}

    public void sparkle(GuiGraphics graphics, int x, int y, int size, int color) {}

    public void ring(GuiGraphics graphics, int centerX, int centerY, int radius, int thickness, int color, int fillColor) {}
}
