/*
 * Replaces two static end gateway search routines with its own versions. Each head injection
 * computes a position itself and sets it as the return value, which cancels the original method.
 * findTallestBlock scans the columns around a point for the highest full solid block.
 * findValidSpawnInChunk scans a chunk for end stone with open space above, choosing the one
 * nearest the world origin.
 */
package com.garlania.civ.mixin.betterendisland;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TheEndGatewayBlockEntity.class, priority = 100)
public abstract class BetterEndGatewayBlockEntityGuardMixin {

    @Inject(method = "findTallestBlock", at = @At("HEAD"), cancellable = true)
    private static void civ$restoreTallestBlock(BlockGetter level, BlockPos pos, int radius, boolean allowBedrock,
                                                CallbackInfoReturnable<BlockPos> callbackInfo) {
        BlockPos best = null;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // The centre column is skipped unless bedrock is allowed. With radius 1 that
                // leaves 8 of the 9 columns.
                if (x == 0 && z == 0 && !allowBedrock) {
                    continue;
                }
                // The lower bound is the best Y found so far, so a later column wins only when it
                // is strictly higher, and ties keep the earlier column. The first full,
                // non-bedrock block from the top ends that column.
                for (int y = level.getMaxBuildHeight() - 1; y > (best == null ? level.getMinBuildHeight() : best.getY()); y--) {
                    BlockPos candidate = new BlockPos(pos.getX() + x, y, pos.getZ() + z);
                    BlockState state = level.getBlockState(candidate);
                    if (state.isCollisionShapeFullBlock(level, candidate) && (allowBedrock || !state.is(Blocks.BEDROCK))) {
                        best = candidate;
                        break;
                    }
                }
            }
        }
        // If no block qualifies, the start pos is returned unchanged.
        callbackInfo.setReturnValue(best == null ? pos : best);
    }

    @Inject(method = "findValidSpawnInChunk", at = @At("HEAD"), cancellable = true)
    private static void civ$restoreValidSpawnInChunk(LevelChunk chunk, CallbackInfoReturnable<BlockPos> callbackInfo) {
        ChunkPos chunkPos = chunk.getPos();
        BlockPos min = new BlockPos(chunkPos.getMinBlockX(), 30, chunkPos.getMinBlockZ());
        // Top of the highest non-empty section: a section starting at Y 64 gives 79.
        int highest = chunk.getHighestSectionPosition() + 16 - 1;
        BlockPos max = new BlockPos(chunkPos.getMaxBlockX(), highest, chunkPos.getMaxBlockZ());
        BlockPos best = null;
        double bestDistance = 0.0;
        for (BlockPos candidate : BlockPos.betweenClosed(min, max)) {
            BlockState state = chunk.getBlockState(candidate);
            BlockPos above = candidate.above();
            BlockPos aboveTwo = candidate.above(2);
            if (state.is(Blocks.END_STONE) && !chunk.getBlockState(above).isCollisionShapeFullBlock(chunk, above)
                    && !chunk.getBlockState(aboveTwo).isCollisionShapeFullBlock(chunk, aboveTwo)) {
                double distance = candidate.distToCenterSqr(0.0, 0.0, 0.0);
                if (best == null || distance < bestDistance) {
                    // immutable() is needed because betweenClosed reuses one mutable position for
                    // every step.
                    best = candidate.immutable();
                    bestDistance = distance;
                }
            }
        }
        // Null when no position in the chunk qualifies.
        callbackInfo.setReturnValue(best);
    }
}
