/*
 * Client mixin on the block render dispatcher that leaves a block out of the batched chunk mesh
 * whenever BriefcaseRenderVisibility.shouldHide returns true for its state and position.
 * Cancelling at HEAD means none of that block's model quads are emitted for the render type being
 * built, and all other blocks render unchanged.
 */
package com.garlania.civ.mixin.minecraft;

import com.garlania.civ.client.briefcase.BriefcaseRenderVisibility;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the chunk mesh of the briefcase block that BriefcaseRenderVisibility hides.
 */
@Mixin(BlockRenderDispatcher.class)
public abstract class BlockRenderDispatcherMixin {

    /**
     * renderBatched draws one block into a chunk section's buffer. The handler's parameters mirror
     * its signature so Mixin can match it, and cancellable = true is what allows ci.cancel().
     */
    @Inject(method = "renderBatched", at = @At("HEAD"), cancellable = true)
    private void civ$hideBriefcase(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
                                   VertexConsumer consumer, boolean checkSides, RandomSource random,
                                   ModelData modelData, RenderType renderType, CallbackInfo ci) {
        // This runs for each block of each section being meshed, so the check should stay cheap. A
        // change in visibility shows only once the section is meshed again.
        if (BriefcaseRenderVisibility.shouldHide(state, pos)) {
            ci.cancel();
        }
    }
}
