/*
 * Makes both of the helper's upgrade checks answer true for every player, upgrade key and action
 * id, so no smartphone action needs an upgrade.
 */
package com.garlania.civ.mixin.cobblemon_smartphone;

import com.nbp.cobblemon_smartphone.util.SmartphoneHelper;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SmartphoneHelper.class, remap = false)
public abstract class SmartphoneUpgradeRequirementMixin {
    @Inject(method = {"satisfiesUpgradeRequirement", "hasUpgradeOnAnySmartphone"}, at = @At("HEAD"), cancellable = true)
    private void civ$skipUpgradeRequirement(Player player, String upgradeKey, String actionId, CallbackInfoReturnable<Boolean> cir) {
        // Setting the result at HEAD short-circuits the original method, so its own requirement
        // check never runs.
        cir.setReturnValue(true);
    }
}
