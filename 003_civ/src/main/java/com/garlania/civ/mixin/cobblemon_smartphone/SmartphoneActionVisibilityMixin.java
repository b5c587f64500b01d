/*
 * Filters the smartphone registry's list of enabled actions on the client after the registry
 * builds it. An action is kept only if the local player passes the per-app permission looked up by
 * that action's id.
 */
package com.garlania.civ.mixin.cobblemon_smartphone;

import com.nbp.cobblemon_smartphone.api.SmartphoneAction;
import com.nbp.cobblemon_smartphone.api.SmartphoneActionRegistry;
import com.garlania.civ.data.player.CIVPlayerDataManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SmartphoneActionRegistry.class)
public abstract class SmartphoneActionVisibilityMixin {
    @Inject(method = "getEnabledActions", at = @At("RETURN"), cancellable = true)
    private void civ$filterLockedActions(CallbackInfoReturnable<List<SmartphoneAction>> cir) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player the list is emptied rather than filtered, so no action is shown
        // at all.
        if (player == null) {
            cir.setReturnValue(List.of());
            return;
        }
        // Actions without a permission entry stay visible
        cir.setReturnValue(cir.getReturnValue().stream().filter(action -> {
            // A permission entry that exists decides by its value for this player. For example, an
            // action whose entry reads false for the player is dropped, and one that reads true is
            // kept.
            CIVPlayerDataManager.BoolData permission = CIVPlayerDataManager.getSmartphoneAppPermission(action.getId());
            return permission == null || permission.get(player);
        }).toList());
    }
}
