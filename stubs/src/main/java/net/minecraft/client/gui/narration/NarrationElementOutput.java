// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.narration;

/** Receives what a widget would say to a screen reader. */
public interface NarrationElementOutput {
}
