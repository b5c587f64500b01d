/*
 * Stops players with fewer than six gym badges from using an ultra wormhole, except when they are
 * leaving ultra space itself. The check is injected at the start of the static teleport method;
 * non-player entities always pass through. A refused player gets a translated message and a portal
 * cooldown, and the call returns false.
 */
package com.garlania.civ.mixin.pokemon_ultra_space;

import com.garlania.civ.quest.sidequest.CIVTrainerGrowthQuestSetup;
import com.garlania.cobblemon.pokemon_ultra_space.world.portal.USWormholeTeleporter;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = USWormholeTeleporter.class, remap = false)
public abstract class USWormholeTeleporterMixin {

    private static final ResourceLocation ULTRA_SPACE = ResourceLocation.fromNamespaceAndPath("pokemon_ultra_space", "ultra_space");

    @Inject(method = "teleport", at = @At("HEAD"), cancellable = true)
    private static void civ$requireSixBadges(ServerLevel source, Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        // Leaving ultra space is never gated, so a player who is already there can always get back
        // out.
        if (source.dimension().location().equals(ULTRA_SPACE)) {
            return;
        }

        if (CIVTrainerGrowthQuestSetup.countGymBadges(player) < 6) {
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.ultra_space.six_badges_required"), true);
            // 100 ticks is five seconds at the normal tick rate; it stops the portal from retrying
            // the refused teleport, and resending the message, on every tick.
            entity.setPortalCooldown(100);
            cir.setReturnValue(false);
        }
    }
}
