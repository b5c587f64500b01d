/*
 * Replaces the background of the screen shown while a level is received with the custom pre-world
 * background. The replacement happens when CIVPreWorldBackgroundRenderer.shouldReplaceBackground
 * approves it or when the screen's reason is OTHER; otherwise the vanilla background runs.
 */
package com.garlania.civ.mixin.minecraft;

import com.garlania.civ.client.title.CIVPreWorldBackgroundRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReceivingLevelScreen.class)
public abstract class ReceivingLevelScreenMixin {
    @Shadow
    @Final
    private ReceivingLevelScreen.Reason reason;

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void civ$renderPreWorldBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The early return happens only when both tests fail, so a reason of OTHER forces the
        // custom background whatever the renderer check says.
        if (!CIVPreWorldBackgroundRenderer.shouldReplaceBackground(Minecraft.getInstance())
                && this.reason != ReceivingLevelScreen.Reason.OTHER) {
            return;
        }

        CIVPreWorldBackgroundRenderer.render((Screen) (Object) this, guiGraphics, mouseX, mouseY, partialTick);
        // Cancelling skips the vanilla background drawing, so it does not cover the custom one.
        ci.cancel();
    }
}
