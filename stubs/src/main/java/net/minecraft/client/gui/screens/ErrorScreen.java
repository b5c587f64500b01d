// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Tells of an error, with a button back to the menu. */
public class ErrorScreen extends Screen {
    public ErrorScreen(Component title) { super(title); }
}
