/*
 * Marks the auto-battle tutorial side quest as complete each time a player's auto-battle defeats a
 * wild Pokémon, after the reward handler's own logic has run.
 */
package com.garlania.civ.mixin.autobattle;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemonautobattle.autobattle.RewardHandler;
import com.cobblemonautobattle.autobattle.config.AutoBattleConfig;
import com.garlania.civ.quest.sidequest.CIVAutoBattleTutorialSideQuestSetup;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RewardHandler.class, remap = false)
public abstract class RewardHandlerMixin {

    /**
     * TAIL injects before the method's final return, so a path that returns earlier never reaches
     * the completion call.
     */
    @Inject(
            method = "onWildDefeated",
            at = @At("TAIL")
    )
    private void civ$completeTutorial(ServerPlayer player, ServerLevel level, Pokemon winner, Pokemon wild, AutoBattleConfig config, CallbackInfo ci) {
        CIVAutoBattleTutorialSideQuestSetup.completeAutoBattle(player);
    }
}
