/*
 * Forces the ultra beast capture while the chapter's capture_ultra_beast phase is active, and
 * otherwise leaves the reward service's behavior alone. While the phase is active, hasItem marks
 * the player as protected, marks them free when they lack the item, and reports the item as owned.
 * openCatchPrompt then grants the Pokémon reward directly instead of showing the prompt.
 * consumeOneItem lets a free player through without consuming anything, and giveOrDrop discards
 * beast ball stacks during a free grant. Three concurrent UUID sets carry this state between the
 * calls, and consumeOneItem, grantItemRewards, openCatchPrompt and hasItem outside the phase each
 * clear marks.
 */
package com.garlania.civ.mixin.cobblemon_ultra_wormholes;

import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ultra.wormholes.battle.UltraBossInstance;
import ultra.wormholes.util.UltraWormholeRewardService;

@Mixin(value = UltraWormholeRewardService.class, remap = false)
public abstract class UltraWormholeRewardServiceMixin {

    // Players whose next catch prompt is resolved as a guaranteed story capture
    @Unique
    private static final Set<UUID> CIV_PROTECTED_CAPTURE_PROMPTS = ConcurrentHashMap.newKeySet();

    // Players who got the story capture without owning a beast ball
    @Unique
    private static final Set<UUID> CIV_FREE_CAPTURE_PROMPTS = ConcurrentHashMap.newKeySet();

    // Players currently receiving a free capture reward
    @Unique
    private static final Set<UUID> CIV_FREE_CAPTURE_GRANTS = ConcurrentHashMap.newKeySet();

    /**
     * Compared against the registry key of each stack passed to giveOrDrop, to spot beast balls.
     */
    @Unique
    private static final ResourceLocation CIV_BEAST_BALL_ID = ResourceLocation.fromNamespaceAndPath("cobblemon", "beast_ball");

    /**
     * Calls the service's grantPokemonReward through a Mixin invoker. Mixin replaces the body when
     * it is applied, so the AssertionError is not reached once that happens.
     */
    @Invoker(value = "grantPokemonReward", remap = false)
    public static boolean civ$grantPokemonReward(ServerPlayer player, UltraBossInstance instance) {
        throw new AssertionError();
    }

    @Inject(
            method = "hasItem(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/item/Item;)Z",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void civ$prepareForcedStoryCapture(ServerPlayer player, Item item, CallbackInfoReturnable<Boolean> cir) {
        UUID playerId = player.getUUID();
        // During the phase, every hasItem check marks the player protected. A real result of true
        // clears any free mark. A result of false sets the free mark and is overridden to true, so
        // the caller sees the item as owned.
        if (CIVFireGymChapterSetup.isPhaseActive(player, "capture_ultra_beast")) {
            CIV_PROTECTED_CAPTURE_PROMPTS.add(playerId);
            if (cir.getReturnValueZ()) {
                CIV_FREE_CAPTURE_PROMPTS.remove(playerId);
            } else {
                CIV_FREE_CAPTURE_PROMPTS.add(playerId);
                cir.setReturnValue(true);
            }
            return;
        }
        // Outside the phase both marks are cleared, so a later check never carries state over from
        // an earlier phase.
        CIV_PROTECTED_CAPTURE_PROMPTS.remove(playerId);
        CIV_FREE_CAPTURE_PROMPTS.remove(playerId);
    }

    @Inject(
            method = "openCatchPrompt(Lnet/minecraft/server/level/ServerPlayer;Lultra/wormholes/battle/UltraBossInstance;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void civ$forceProtectedStoryCapture(ServerPlayer player, UltraBossInstance instance, CallbackInfo ci) {
        UUID playerId = player.getUUID();
        // Players without the protected mark get the original catch prompt unchanged.
        if (!CIV_PROTECTED_CAPTURE_PROMPTS.contains(playerId)) {
            return;
        }
        // Only free captures enter the grant set, and that set is what lets giveOrDrop discard
        // beast balls during the grant below.
        if (CIV_FREE_CAPTURE_PROMPTS.contains(playerId)) {
            CIV_FREE_CAPTURE_GRANTS.add(playerId);
        }
        // The finally block clears all three marks even if the grant throws, so one boss cannot
        // leave the player protected or free for the next. The grant's boolean result is ignored.
        try {
            civ$grantPokemonReward(player, instance);
        } finally {
            CIV_FREE_CAPTURE_GRANTS.remove(playerId);
            CIV_FREE_CAPTURE_PROMPTS.remove(playerId);
            CIV_PROTECTED_CAPTURE_PROMPTS.remove(playerId);
        }
        // Reached only when the grant returns normally; cancelling skips the original prompt, so
        // the capture is resolved here instead.
        ci.cancel();
    }

    @Inject(
            method = "consumeOneItem(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/item/Item;)Z",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void civ$allowProtectedStoryCaptureWithoutConsumingBall(
            ServerPlayer player,
            Item item,
            CallbackInfoReturnable<Boolean> cir
    ) {
        UUID playerId = player.getUUID();
        // A successful consume ends the protected state for this player, and the real result is
        // kept.
        if (cir.getReturnValueZ()) {
            CIV_PROTECTED_CAPTURE_PROMPTS.remove(playerId);
            CIV_FREE_CAPTURE_PROMPTS.remove(playerId);
            return;
        }
        // A failed consume becomes success only for a player marked free whose phase is still
        // active. The remove both tests and clears the free mark in one step, so each free mark
        // allows at most one override.
        if (CIV_FREE_CAPTURE_PROMPTS.remove(playerId)
                && CIVFireGymChapterSetup.isPhaseActive(player, "capture_ultra_beast")) {
            CIV_PROTECTED_CAPTURE_PROMPTS.remove(playerId);
            cir.setReturnValue(true);
        }
    }

    @Inject(
            method = "grantItemRewards(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;Ljava/lang/String;)V",
            at = @At("HEAD"),
            remap = false
    )
    private static void civ$clearProtectedPromptOnItemReward(
            ServerPlayer player,
            String speciesId,
            String bossName,
            CallbackInfo ci
    ) {
        UUID playerId = player.getUUID();
        // Taking the item reward path drops both marks, so no forced capture stays pending after
        // an item reward.
        CIV_PROTECTED_CAPTURE_PROMPTS.remove(playerId);
        CIV_FREE_CAPTURE_PROMPTS.remove(playerId);
    }

    @Inject(
            method = "giveOrDrop(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void civ$preventPhantomBeastBallRefund(ServerPlayer player, ItemStack stack, CallbackInfo ci) {
        // While a free grant is in progress, any beast ball stack the service tries to give or
        // drop is discarded, so the free capture hands out no ball. Other items, and all stacks
        // outside a free grant, pass through normally.
        if (CIV_FREE_CAPTURE_GRANTS.contains(player.getUUID())
                && CIV_BEAST_BALL_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
            ci.cancel();
        }
    }
}
