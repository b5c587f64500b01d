/*
 * Screens battle action packets on the server before Cobblemon handles them. While a story battle
 * result locks the player, every action packet is dropped. On hard difficulty in a formal battle,
 * any submission containing a healing bag item is refused with a message. The checks run in that
 * order, and each refusal cancels the whole handler, so the other actions in the same packet are
 * discarded too.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.battles.HealItemActionResponse;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMadeInvalidChoicePacket;
import com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket;
import com.cobblemon.mod.common.net.serverhandling.battle.BattleSelectActionsHandler;
import com.garlania.civ.events.PlayerEvents;
import com.garlania.civ.integration.rct.CIVDifficultyService;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BattleSelectActionsHandler.class, remap = false)
public abstract class BattleSelectActionsHandlerMixin {

    @Inject(
            method = "handle(Lcom/cobblemon/mod/common/net/messages/server/battle/BattleSelectActionsPacket;Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/server/level/ServerPlayer;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void civ$blockHardModeBagItems(
            BattleSelectActionsPacket packet,
            MinecraftServer server,
            ServerPlayer player,
            CallbackInfo ci
    ) {
        // The lock is checked first and cancels silently, with no message and no invalid-choice
        // packet.
        if (PlayerEvents.isStoryBattleResultInteractionLocked(player)) {
            ci.cancel();
            return;
        }
        if (!CIVDifficultyService.isHard(player) || !StoryTrainerUtils.isFormalBattle(player)) {
            return;
        }
        boolean usesHealingBagItem = packet.getShowdownActionResponses().stream()
                .anyMatch(HealItemActionResponse.class::isInstance);
        if (!usesHealingBagItem) {
            return;
        }
        // The true flag shows the message above the hotbar rather than in chat; the invalid-choice
        // packet then tells the client that its selection was rejected.
        player.displayClientMessage(
                Component.translatable("message.incandescentveritycore.difficulty.healing_forbidden"),
                true
        );
        new BattleMadeInvalidChoicePacket().sendToPlayer(player);
        ci.cancel();
    }
}
