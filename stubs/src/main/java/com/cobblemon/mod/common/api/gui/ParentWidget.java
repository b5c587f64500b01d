// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/** A widget with child widgets. */
public abstract class ParentWidget extends AbstractWidget {
    private final List<GuiEventListener> children = new ArrayList<>();

    protected ParentWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public List<GuiEventListener> getChildren() { return children; }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
