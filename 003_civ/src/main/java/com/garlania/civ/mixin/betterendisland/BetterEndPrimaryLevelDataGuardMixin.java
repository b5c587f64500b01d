/*
 * Stops the primary level data from loading, storing or saving the extra dragon fight data. The
 * getter always returns ExtraFightData.DEFAULT, the setter does nothing, and the built save tag
 * has that data's key removed. Setting require = 0 on each injection lets the game start even when
 * the target method is absent.
 */
package com.garlania.civ.mixin.betterendisland;

import com.yungnickyoung.minecraft.betterendisland.world.ExtraFightData;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PrimaryLevelData.class, priority = 100)
public abstract class BetterEndPrimaryLevelDataGuardMixin {

    @Inject(
            method = "getExtraEndDragonFightData",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void civ$ignoreExtraFightLoad(CallbackInfoReturnable<ExtraFightData> callbackInfo) {
        callbackInfo.setReturnValue(ExtraFightData.DEFAULT);
    }

    @Inject(
            method = "setExtraEndDragonFightData",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void civ$ignoreExtraFightSave(ExtraFightData extraData, CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    @Inject(
            method = "createTag",
            at = @At("RETURN"),
            require = 0
    )
    private void civ$removeExtraFightTag(RegistryAccess registries, CompoundTag playerTag,
                                         CallbackInfoReturnable<CompoundTag> callbackInfo) {
        // This runs on the tag createTag has already built, so the entry is dropped after it was
        // written. Removing a key that is not present has no effect.
        callbackInfo.getReturnValue().remove("bei_ExtraDragonFight");
    }
}
