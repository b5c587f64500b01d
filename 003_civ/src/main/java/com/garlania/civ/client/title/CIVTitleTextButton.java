/*
 * Title screen button drawn as scaled, shadowed text with no frame; pressing it passes the button
 * itself to the callback.
 */
package com.garlania.civ.client.title;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class CIVTitleTextButton extends AbstractButton {
    private static final int TEXT_COLOR = 0xFFF4E8CC;
    private static final int HOVERED_TEXT_COLOR = 0xFFFFFFFF;
    private static final int DISABLED_TEXT_COLOR = 0xFF8E9194;
    private static final int SHADOW_COLOR = 0xD0080B0F;
    private static final float TEXT_SCALE = 1.35F;

    private final Consumer<CIVTitleTextButton> onPress;

    public CIVTitleTextButton(int x, int y, int width, int height, Component message, Consumer<CIVTitleTextButton> onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void onPress() {
        this.onPress.accept(this);
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Centres the text horizontally, and vertically by its scaled height of 9 × 1.35 = 12.15;
        // on a 20-high button the text starts 3.925 below the top.
        int centerX = this.getX() + this.getWidth() / 2;
        float y = this.getY();
        float height = this.getHeight();
        float scaledTextHeight = 9.0F * TEXT_SCALE;
        float scaledY = y + (height - scaledTextHeight) / 2.0F;
        // An inactive button always takes the disabled colour; otherwise hover or focus takes
        // priority over the normal colour.
        int textColor = !this.active ? DISABLED_TEXT_COLOR : (this.isHoveredOrFocused() ? HOVERED_TEXT_COLOR : TEXT_COLOR);

        // Translating before scaling anchors both draws at the text's top centre, so the shadow
        // offset of 2 becomes 2.7 screen units.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(centerX, scaledY, 0.0F);
        guiGraphics.pose().scale(TEXT_SCALE, TEXT_SCALE, 1.0F);
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, this.getMessage(), 2, 2, SHADOW_COLOR);
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, this.getMessage(), 0, 0, textColor);
        guiGraphics.pose().popPose();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }
}
