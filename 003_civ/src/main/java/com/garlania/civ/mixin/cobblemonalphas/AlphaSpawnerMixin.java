/*
 * Answers false at the head of each alpha spawn attempt whose player stands in a dimension that
 * DimensionProtectionEvents reports as protected, so no alpha spawns around players there.
 */
package com.garlania.civ.mixin.cobblemonalphas;

import com.garlania.civ.events.DimensionProtectionEvents;

import dev.cudzer.cobblemonalphas.entity.spawner.AlphaSpawner;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AlphaSpawner.class, remap = false)
public abstract class AlphaSpawnerMixin {

    @Inject(method = "doSpawnAttempt", at = @At("HEAD"), cancellable = true)
    private void civ$blockProtectedDimensionSpawn(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // Returning false cancels the attempt before any of its logic runs. In other dimensions
        // the original method proceeds untouched.
        if (DimensionProtectionEvents.isProtectedDim(player.level())) {
            cir.setReturnValue(false);
        }
    }
}
