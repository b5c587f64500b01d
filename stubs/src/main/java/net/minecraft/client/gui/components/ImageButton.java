// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A button drawn with sprites instead of a label. */
public class ImageButton extends Button {
    public ImageButton(int x, int y, int width, int height, WidgetSprites sprites, OnPress onPress, Component message) {
        super(x, y, width, height, message, onPress);
    }
}
