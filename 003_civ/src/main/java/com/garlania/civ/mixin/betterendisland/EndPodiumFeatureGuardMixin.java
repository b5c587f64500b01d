/*
 * Disables createEndPlatform for every call by cancelling it at its head, so no platform blocks
 * are placed or cleared, whatever the position or the destroyBlocks flag.
 */
package com.garlania.civ.mixin.betterendisland;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EndPlatformFeature.class, priority = 1000)
public abstract class EndPodiumFeatureGuardMixin {

    /**
     * The target method is static, so the injector method must be static as well.
     */
    @Inject(
            method = "createEndPlatform",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void civ$disableCentralPlatform(ServerLevelAccessor level, BlockPos pos, boolean destroyBlocks,
                                                   CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }
}
