/*
 * After the player inventory screen renders, this draws the CobbleDollars balance element centred
 * under the inventory panel. Its position is clamped so it stays on screen in short windows.
 */
package com.garlania.civ.mixin.minecraft;

import fr.harmex.cobbledollars.common.client.utils.Context;
import fr.harmex.cobbledollars.common.client.utils.GuiUtilsKt;

import java.math.BigInteger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin {

    private static final int PANEL_GAP = 4;
    private static final int SCREEN_MARGIN = 4;

    @Inject(method = "render", at = @At("TAIL"))
    private void civ$renderMoneyBelowInventory(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        InventoryScreen screen = (InventoryScreen) (Object) this;
        int contentWidth = 54;
        int textHeight = 14;
        int panelPadding = 12;
        // This centres the 54-wide element on the panel: guiLeft 100 and xSize 176 give x = 100 +
        // (176 - 54) / 2 = 161.
        int x = screen.getGuiLeft() + (screen.getXSize() - contentWidth) / 2;
        int preferredY = screen.getGuiTop() + screen.getYSize() + PANEL_GAP;
        int maxY = guiGraphics.guiHeight() - textHeight - SCREEN_MARGIN;
        // Clamp example: with top 37 and ySize 166, the preferred y is 207; at guiHeight 240 the
        // max is 222, so 207 is kept, while at guiHeight 200 the max of 182 wins.
        int y = Math.min(preferredY, maxY);
        // This is true when the text plus 12 px padding would pass the bottom: 207 + 26 = 233 fits
        // in 240, but 182 + 26 = 208 exceeds 200.
        boolean animateUp = y + textHeight + panelPadding > guiGraphics.guiHeight();
        GuiUtilsKt.renderCobbleDollarsElement(guiGraphics, x, y, true, BigInteger.ZERO, animateUp, Context.PLAYER, null);
    }
}
