// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The warning shown before multiplayer the first time. */
public class SafetyScreen extends Screen {
    public SafetyScreen(Screen previous) { super(Component.translatable("multiplayerWarning.header")); }
}
