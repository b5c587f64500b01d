/*
 * Cancels the fightorflight client HUD render handler at its head on every post-GUI render event,
 * so its indicator is never drawn; @Pseudo lets the target class be absent.
 */
package com.garlania.civ.mixin.fightorflight;

import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.rufia.fightorflight.forge.ClientBusEvent", remap = false)
public abstract class ClientBusEventMixin {

    @Inject(method = "onRenderHud", at = @At("HEAD"), cancellable = true)
    private static void civ$hideMoveIndicator(RenderGuiEvent.Post event, CallbackInfo ci) {
        // There is no condition, so the whole handler body is always skipped.
        ci.cancel();
    }
}
