/*
 * Freezes vanilla beehives and nests. Their per-tick server update is cancelled outright, and
 * every attempt to release an occupant returns false at its head, before any bee is spawned. Bees
 * already inside therefore stay inside.
 */
package com.garlania.civ.mixin.minecraft;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BeehiveBlockEntity.class)
public abstract class BeehiveBlockEntityMixin {

    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void civ$disableOccupantTick(Level level, BlockPos pos, BlockState state, BeehiveBlockEntity beehive, CallbackInfo ci) {
        // Cancelling the whole serverTick also skips everything else vanilla does in it, not only
        // occupant timing.
        ci.cancel();
    }

    @Inject(method = "releaseOccupant", at = @At("HEAD"), cancellable = true)
    private static void civ$disableBeeRelease(Level level, BlockPos pos, BlockState state, BeehiveBlockEntity.Occupant occupant, List<Entity> releasedEntities, BeehiveBlockEntity.BeeReleaseStatus releaseStatus, BlockPos flowerPos, CallbackInfoReturnable<Boolean> cir) {
        // Callers read false as the occupant not leaving, so any release path that goes through
        // this method keeps the bee stored.
        cir.setReturnValue(false);
    }
}
