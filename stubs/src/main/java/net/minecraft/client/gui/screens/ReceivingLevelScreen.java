// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shown while the client waits for a level. */
public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() { super(Component.empty()); }

    /** Why a level is being loaded. */
    public enum Reason {
        OTHER
    }
}
