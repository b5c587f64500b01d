// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

/** Draws nothing: there is no screen here. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void drawCenteredString(Font font, String text, int x, int y, int color) {}

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.width(text); }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text); }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
}
