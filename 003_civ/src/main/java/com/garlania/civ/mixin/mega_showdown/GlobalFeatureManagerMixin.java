/*
 * Cancels GlobalFeatureManager.update at its head when its Pokemon argument is null, so the
 * original body never receives null; non-null calls run unchanged.
 */
package com.garlania.civ.mixin.mega_showdown;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.yajatkaul.mega_showdown.cobblemon.features.GlobalFeatureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlobalFeatureManager.class, remap = false)
public abstract class GlobalFeatureManagerMixin {

    /**
     * The full descriptor pins the overload that takes a Pokemon and returns void.
     */
    @Inject(method = "update(Lcom/cobblemon/mod/common/pokemon/Pokemon;)V", at = @At("HEAD"), cancellable = true)
    private static void civ$skipEmptyPartySlot(Pokemon pokemon, CallbackInfo ci) {
        if (pokemon == null) ci.cancel();
    }
}
