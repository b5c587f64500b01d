// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The menu shown when the game is paused. */
public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.translatable("menu.game")); }
}
