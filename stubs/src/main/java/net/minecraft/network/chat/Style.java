// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour (RGB, null for none) and emphasis of a component; kept, not drawn. */
public record Style(Integer color, boolean bold, boolean italic) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style withColor(ChatFormatting color) { return withColor(color.getColor()); }
    public Style withColor(Integer rgb) { return new Style(rgb, bold, italic); }
    public Style withBold(Boolean bold) { return new Style(color, bold != null && bold, italic); }
    public Style withItalic(Boolean italic) { return new Style(color, bold, italic != null && italic); }
}
