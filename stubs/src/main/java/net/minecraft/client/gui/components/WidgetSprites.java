// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.resources.ResourceLocation;

/** The sprites of a widget, plain and under the mouse. */
public record WidgetSprites(ResourceLocation enabled, ResourceLocation enabledFocused) {
}
