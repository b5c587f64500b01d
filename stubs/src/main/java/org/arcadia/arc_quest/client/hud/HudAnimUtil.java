// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud;

import net.minecraft.client.gui.GuiGraphics;

/** HUD animation helpers; easings are linear and nothing is drawn here. */
public final class HudAnimUtil {
    private HudAnimUtil() {
    }

    /** The RGB of color with the given alpha (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (Math.clamp(alpha, 0, 255) << 24) | (color & 0xFFFFFF);
    }

    public static float easeOutCubic(float t) {
        return t;
    }

    public static float easeInCubic(float t) {
        return t;
    }

    public static float easeOutBack(float t) {
        return t;
    }

    public static float easeOutQuintic(float t) {
        return t;
    }

    public static float easeInQuartic(float t) {
        return t;
    }

    /** Progress (0 to 1) after delta seconds of an animation lasting duration seconds. */
    public static float advanceByDuration(float progress, float duration, float delta) {
        return duration <= 0 ? 1F : Math.min(1F, progress + delta / duration);
    }

    /** Moves value towards target; it gets there at once here. */
    public static float step(float value, int target, int speed, float delta) {
        return target;
    }

    public static void drawFrame(GuiGraphics graphics, int x, int y, int width, int height, int fill, int border) {
    }
}
