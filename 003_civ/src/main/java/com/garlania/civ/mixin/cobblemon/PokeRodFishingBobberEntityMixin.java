/*
 * Counts successful Poké Rod catches toward a fishing side quest. After Cobblemon's retrieve
 * returns, the shadowed bobber fields show whether something was hooked. Only then is the rod
 * owner passed to the quest setup, and only when that owner is a server player.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.entity.fishing.PokeRodFishingBobberEntity;
import com.garlania.civ.quest.sidequest.CIVFishingSideQuestSetup;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PokeRodFishingBobberEntity.class, remap = false)
public abstract class PokeRodFishingBobberEntityMixin {

    /**
     * Bobber state read after retrieve. A positive countdown or a non-null hooked entity marks a
     * reel-in that had something on the line.
     */
    @Shadow
    private int hookCountdown;

    @Shadow
    private Entity hookedEntity;

    /**
     * Cobblemon 钓竿成功回收时，为钓鱼支线计数。
     */
    @Inject(method = "retrieve", at = @At("RETURN"), remap = false)
    private void civ$trackSuccessfulFishing(ItemStack usedItem, CallbackInfoReturnable<Integer> cir) {
        // Skips retrieves that returned zero or less, and those where neither field shows a bite.
        // For example, a return of 1 with countdown 0 and no hooked entity is not counted.
        if (cir.getReturnValueI() <= 0 || (hookCountdown <= 0 && hookedEntity == null)) {
            return;
        }

        PokeRodFishingBobberEntity self = (PokeRodFishingBobberEntity) (Object) this;
        // Owners that are not server players are ignored.
        if (self.getOwner() instanceof ServerPlayer player) {
            CIVFishingSideQuestSetup.onSuccessfulFishing(player);
        }
    }
}
