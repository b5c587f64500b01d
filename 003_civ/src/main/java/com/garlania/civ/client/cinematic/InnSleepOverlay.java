/*
 * Darkens the screen to black over 20 ticks, holds it for 20, and clears it over 20 more, advanced
 * by tick and drawn by render. It starts inactive because elapsedTicks begins at END_TICK.
 */
package com.garlania.civ.client.cinematic;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class InnSleepOverlay {
    private static final int FADE_IN_TICKS = 20;
    private static final int BRIGHTEN_AT_TICK = FADE_IN_TICKS + 20;
    private static final int END_TICK = FADE_IN_TICKS * 3;

    private static int elapsedTicks = END_TICK;

    private InnSleepOverlay() {
    }

    public static void show() {
        elapsedTicks = 0;
    }

    public static void tick() {
        if (isActive()) {
            elapsedTicks++;
        }
    }

    public static boolean isActive() {
        return elapsedTicks < END_TICK;
    }

    public static void render(GuiGraphics graphics, int width, int height, float partialTick) {
        if (!isActive()) {
            return;
        }

        // partialTick smooths the fade between ticks: at an elapsed time of 50, the alpha is 1 −
        // 10/20 = 0.5.
        float elapsed = elapsedTicks + partialTick;
        float alpha;
        if (elapsed < FADE_IN_TICKS) {
            alpha = elapsed / FADE_IN_TICKS;
        } else if (elapsed < BRIGHTEN_AT_TICK) {
            alpha = 1.0F;
        } else {
            alpha = 1.0F - ((elapsed - BRIGHTEN_AT_TICK) / FADE_IN_TICKS);
        }

        // Only the alpha byte is set, so the fill is black at that opacity.
        int packedAlpha = Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24;
        graphics.fill(0, 0, width, height, packedAlpha);
    }
}
