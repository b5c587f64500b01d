// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

/** HUD drawing helpers; nothing is drawn here. */
public final class HudRenderUtil {
    private HudRenderUtil() {
    }

    public static float getUniversalUiScale(int screenWidth, int screenHeight) {
        return 1F;
    }

    public static void drawCyberneticEdge(GuiGraphics graphics, int x, int y, int height, int color, int alpha) {
    }

    public static void drawBreathingRhombus(GuiGraphics graphics, int x, int y, int color, float time, float alpha) {
    }

    public static void drawToastPanel(GuiGraphics graphics, int x, int y, int width, int height, int background,
                                      int backgroundAlpha, int border, int borderAlpha, int edge, int glowAlpha) {
    }

    public static void drawDualText(GuiGraphics graphics, Font font, int x, int y, String label,
                                    FormattedCharSequence text, int labelColor, int textColor, float scale) {
    }
}
