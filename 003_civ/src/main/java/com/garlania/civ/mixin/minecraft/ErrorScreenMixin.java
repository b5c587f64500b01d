/*
 * Replaces ErrorScreen's background with the mod's pre-world background whenever
 * CIVPreWorldBackgroundRenderer.shouldReplaceBackground allows it for the current client;
 * otherwise the vanilla background is drawn.
 */
package com.garlania.civ.mixin.minecraft;

import com.garlania.civ.client.title.CIVPreWorldBackgroundRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ErrorScreen;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ErrorScreen.class)
public abstract class ErrorScreenMixin {

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void civ$renderPreWorldBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!CIVPreWorldBackgroundRenderer.shouldReplaceBackground(Minecraft.getInstance())) {
            return;
        }
        // The replacement is drawn first, then cancel stops the vanilla background; only this
        // background step changes, and the rest of the screen still renders.
        CIVPreWorldBackgroundRenderer.render((Screen) (Object) this, guiGraphics, mouseX, mouseY, partialTick);
        ci.cancel();
    }
}
