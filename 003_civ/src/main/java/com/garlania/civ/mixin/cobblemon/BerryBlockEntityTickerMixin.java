package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.block.entity.BerryBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BerryBlockEntity.class, remap = false)
public abstract class BerryBlockEntityTickerMixin {

    /**
     * Targets the ticker lambda by its generated method name, so the injection fails if that name
     * changes.
     */
    @Inject(
            method = "TICKER$lambda$0",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void civ$discardDetachedTicker(
            Level level,
            BlockPos pos,
            BlockState state,
            BerryBlockEntity blockEntity,
            CallbackInfo ci
    ) {
        BlockState currentState = level.getBlockState(pos);

        // Only tick while the block and block entity at this position are still the ticked ones;
        // otherwise mark the detached block entity as removed and skip the tick.
        if (
                currentState.getBlock() == state.getBlock() &&
                level.getBlockEntity(pos) == blockEntity
        ) {
            return;
        }

        // The stale block entity is marked removed so it stops being ticked, and this tick is
        // skipped.
        blockEntity.setRemoved();
        ci.cancel();
    }
}
