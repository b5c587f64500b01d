/*
 * When the config flag allows it, an NPC damaged by a player-caused source is removed from the
 * server world instead of taking the damage.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.garlania.civ.CIVConfig;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NPCEntity.class, remap = false)
public abstract class NPCEntityDamageMixin {
    @Inject(method = "isInvulnerableTo", at = @At("HEAD"), cancellable = true, remap = false)
    private void civ$discardInDeveloperMode(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
        NPCEntity self = (NPCEntity) (Object) this;
        // Each guard leaves Cobblemon's own invulnerability check in charge. They cover a flag
        // that is off, damage not caused by a player entity, and the client copy of the NPC.
        if (!CIVConfig.isOneHitNpcRemovalAllowed() || !(source.getEntity() instanceof Player) || self.level().isClientSide) {
            return;
        }

        self.discard();
        // Reporting invulnerable after discarding stops the damage from being applied to the
        // removed entity.
        cir.setReturnValue(true);
    }
}
