/*
 * Intercepts the villager-overhaul entity-interaction handler so that interacting with a villager
 * no longer opens the shop, while other entities still go through the handler unchanged.
 */
package com.garlania.civ.mixin.cobbledollars_villagers_overhaul;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;

import nl.streats1.cobbledollarsvillagersoverhaul.CobbleDollarsVillagersOverhaulRca;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CobbleDollarsVillagersOverhaulRca.class, remap = false)
public abstract class VillagerShopInteractionMixin {

    /**
     * Skips the villager shop on interaction so it can be opened through dialogue instead.
     */
    @Inject(
            method = "onEntityInteract",
            at = @At("HEAD"),
            cancellable = true
    )
    private void civ$deferVillagerShopUntilDialogue(
            Entity target,
            boolean isClientSide,
            boolean isSneaking,
            Runnable cancelAction,
            CallbackInfoReturnable<Boolean> cir) {
        // For a villager the handler is cut off at its head and returns false, so its body,
        // including any call to cancelAction, never runs; any other target falls through to the
        // original method.
        if (target instanceof Villager) {
            cir.setReturnValue(false);
        }
    }
}
