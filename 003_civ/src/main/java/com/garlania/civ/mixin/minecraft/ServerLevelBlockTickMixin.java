/*
 * Hooks three ServerLevel tick entry points and cancels them whenever
 * DimensionProtectionEvents.shouldFreezeBlockUpdates reports true for that level. The check is
 * made per level on every call, so the freeze lifts as soon as it turns false. Only scheduled
 * block ticks have an exemption; chunk and fluid ticks are cancelled without exception.
 */
package com.garlania.civ.mixin.minecraft;

import com.garlania.civ.events.DimensionProtectionEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Freezes chunk ticks, scheduled block ticks and scheduled fluid ticks in levels where block updates are frozen
// Beds, doors and trapdoors keep their scheduled block ticks
@Mixin(ServerLevel.class)
public class ServerLevelBlockTickMixin {

    @Inject(method = "tickChunk", at = @At("HEAD"), cancellable = true)
    private void civ$freezeChunkTicks(LevelChunk chunk, int randomTickSpeed, CallbackInfo ci) {
        // Cancelling tickChunk skips the whole per-chunk tick for that chunk, including its random
        // block ticks.
        if (DimensionProtectionEvents.shouldFreezeBlockUpdates((ServerLevel) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "tickBlock", at = @At("HEAD"), cancellable = true)
    private void civ$freezeScheduledBlockTicks(BlockPos pos, Block block, CallbackInfo ci) {
        if (DimensionProtectionEvents.shouldFreezeBlockUpdates((ServerLevel) (Object) this) && !civ$isInteractiveBlock(block)) {
            ci.cancel();
        }
    }

    private static boolean civ$isInteractiveBlock(Block block) {
        // Tags are tested on the block's default state, so the answer depends only on the block
        // type, never on the state at the ticked position. Example: any door, open or closed,
        // matches DOORS.
        BlockState state = block.defaultBlockState();
        return state.is(BlockTags.BEDS)
                || state.is(BlockTags.DOORS)
                || state.is(BlockTags.TRAPDOORS);
    }

    @Inject(method = "tickFluid", at = @At("HEAD"), cancellable = true)
    private void civ$freezeScheduledFluidTicks(BlockPos pos, Fluid fluid, CallbackInfo ci) {
        // Unlike tickBlock, no fluid is exempt, so no scheduled fluid tick runs in a frozen level.
        if (DimensionProtectionEvents.shouldFreezeBlockUpdates((ServerLevel) (Object) this)) {
            ci.cancel();
        }
    }
}
