/*
 * Gates auto-battle behind a per-player unlock and keeps certain scene Pokémon out of its wild
 * target pool. The toggle and hunt-target entry points both go through one shared check, which
 * cancels the call before any of its body runs. Wild-candidate filtering is a separate head
 * injection that can only force false and never forces true.
 */
package com.garlania.civ.mixin.autobattle;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemonautobattle.autobattle.AutoBattleManager;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AutoBattleManager.class,remap = false)
public abstract class AutoBattleManagerMixin {

    @Inject(method = "toggle(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"), cancellable = true)
    private void civ$requireToggleUnlock(ServerPlayer player, CallbackInfo ci) {
        civ$requireUnlock(player, ci);
    }

    @Inject(method = "huntTarget(Lnet/minecraft/server/level/ServerPlayer;I)V", at = @At("HEAD"), cancellable = true)
    private void civ$requireHuntTargetUnlock(ServerPlayer player, int entityId, CallbackInfo ci) {
        civ$requireUnlock(player, ci);
    }

    /**
     * Unlocked players return early, so the original method runs. Anyone else gets the locked
     * message on the action bar (the true flag), and the call is cancelled.
     */
    private static void civ$requireUnlock(ServerPlayer player, CallbackInfo ci) {
        if (CIVPlayerDataManager.canUseAutoBattle.get(player)) {
            return;
        }
        player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.auto_battle_locked"), true);
        ci.cancel();
    }

    /**
     * When the return value is left unset, the original candidate test still decides for every
     * other Pokémon.
     */
    @Inject(method = "isWildCandidate", at = @At("HEAD"), cancellable = true)
    private void civ$excludeScenePokemon(PokemonEntity pokemon, CallbackInfoReturnable<Boolean> cir) {
        if (CobblemonPokemonUtils.isNonInteractiveScenePokemon(pokemon)) {
            cir.setReturnValue(false);
        }
    }
}
