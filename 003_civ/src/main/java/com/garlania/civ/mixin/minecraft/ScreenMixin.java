/*
 * Swaps the default background of every screen for the custom pre-world background while
 * CIVPreWorldBackgroundRenderer.shouldReplaceBackground allows it. The title screen is excluded. A
 * subclass that overrides renderBackground without calling the base method never reaches this
 * hook.
 */
package com.garlania.civ.mixin.minecraft;

import com.garlania.civ.client.title.CIVPreWorldBackgroundRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenMixin {
    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void civ$renderPreWorldBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // The renderer check is made fresh on each frame, so the swap starts or stops as soon as
        // its answer changes.
        if (!CIVPreWorldBackgroundRenderer.shouldReplaceBackground(minecraft) || (Object) this instanceof TitleScreen) {
            return;
        }

        CIVPreWorldBackgroundRenderer.render((Screen) (Object) this, guiGraphics, mouseX, mouseY, partialTick);
        // Cancelling keeps the vanilla background code from drawing after the custom one.
        ci.cancel();
    }
}
