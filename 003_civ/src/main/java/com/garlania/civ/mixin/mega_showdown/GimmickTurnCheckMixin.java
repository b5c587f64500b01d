/*
 * Forces GimmickTurnCheck.hasGimmick to return false for a server player whose gimmick is rejected
 * by CIVAccessoryRestrictions.canUseGimmick.
 */
package com.garlania.civ.mixin.mega_showdown;

import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.github.yajatkaul.mega_showdown.gimmick.GimmickTurnCheck;
import com.garlania.civ.integration.CIVAccessoryRestrictions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GimmickTurnCheck.class, remap = false)
public abstract class GimmickTurnCheckMixin {

    @Inject(method = "hasGimmick", at = @At("HEAD"), cancellable = true)
    private static void civ$enforceStoryGimmickRestriction(ShowdownMoveset.Gimmick gimmick, LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        // Non-player entities and permitted players skip the override and get the original result,
        // so this can only take a gimmick away, never grant one.
        if (entity instanceof ServerPlayer player && !CIVAccessoryRestrictions.canUseGimmick(player, gimmick)) {
            cir.setReturnValue(false);
        }
    }
}
