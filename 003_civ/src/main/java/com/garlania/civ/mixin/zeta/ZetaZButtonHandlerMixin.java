/*
 * Turns off the Zeta config button handler by cancelling its GUI-init hook before any of its code
 * runs.
 */
package com.garlania.civ.mixin.zeta;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.violetmoon.zeta.client.config.widget.ZButtonHandler;
import org.violetmoon.zeta.client.event.play.ZScreen;

@Mixin(ZButtonHandler.class)
public abstract class ZetaZButtonHandlerMixin {

    @Inject(method = "onGuiInit", at = @At("HEAD"), cancellable = true)
    private static void civ$disableZetaButton(ZScreen.Init.Post event, CallbackInfo ci) {
        // The cancel is unconditional, so the handler's body is skipped on every screen-init
        // event.
        ci.cancel();
    }
}
