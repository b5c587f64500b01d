// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown on hover, and what a screen reader says. */
public record Tooltip(Component message, Component narration) {
    public static Tooltip create(Component message) { return new Tooltip(message, message); }

    public static Tooltip create(Component message, Component narration) { return new Tooltip(message, narration); }
}
