// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Text metrics: six pixels a character, nine a line. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * 6; }

    public int width(Component text) { return width(text.getString()); }
}
