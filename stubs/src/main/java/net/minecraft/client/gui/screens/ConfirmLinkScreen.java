// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Asks before a link is opened; no browser is opened here. */
public class ConfirmLinkScreen extends Screen {
    /** The question for the url, which is its title. */
    public ConfirmLinkScreen(String url) { super(Component.literal(url)); }

    /** Opens the question on top of the given screen. */
    public static void confirmLinkNow(Screen lastScreen, String url, boolean trusted) {
        lastScreen.minecraft.setScreen(new ConfirmLinkScreen(url));
    }
}
