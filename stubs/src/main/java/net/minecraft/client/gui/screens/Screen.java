// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A full-window screen. */
public abstract class Screen {
    private static boolean shiftDown;

    protected final Component title;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public static boolean hasShiftDown() { return shiftDown; }

    /** The state of the shift keys, as the keyboard reports it. */
    public static void setShiftDown(boolean down) { shiftDown = down; }
}
