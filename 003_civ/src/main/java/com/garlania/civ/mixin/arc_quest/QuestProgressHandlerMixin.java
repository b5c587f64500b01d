/*
 * Hooks three points in QuestProgressHandler. At the head of acceptQuestWithCode, it rejects a
 * quest that is the head of a legendary chain unless panel acceptance or the command bypass is in
 * progress. It wraps the third require rule's predicate so that the bypass passes it. It redirects
 * each reward grant in grantRewards to skip display-only rewards. The bypass and panel flags are
 * read at call time, so they must already be set when acceptance runs.
 */
package com.garlania.civ.mixin.arc_quest;

import com.garlania.civ.quest.ArcQuestCommandBypass;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestCatalog;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.quest.api.IReward;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.network.QuestRejectCodeDictionary;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = QuestProgressHandler.class, remap = false)
public abstract class QuestProgressHandlerMixin {

    @Inject(method = "acceptQuestWithCode", at = @At("HEAD"), cancellable = true)
    private static void civ$requireLegendaryPanelAcceptance(ServerPlayer player, String questId,
                                                            CallbackInfoReturnable<QuestRejectCodeDictionary.Code> cir) {
        CIVLegendaryQuestCatalog.Chain chain = CIVLegendaryQuestCatalog.findChain(questId);
        // A null chain means no legendary chain, so nothing changes. Only a questId equal to the
        // chain's own questId is blocked; other ids that findChain maps to the chain pass.
        if (chain != null
                && chain.questId().equals(questId)
                && !CIVLegendaryQuestSetup.isPanelAcceptanceInProgress()
                && !ArcQuestCommandBypass.isActive()) {
            // Setting a return value on this cancellable HEAD injection ends the method, so none
            // of the original checks run.
            cir.setReturnValue(QuestRejectCodeDictionary.Code.UNLOCK_CONDITION_NOT_MET);
        }
    }

    // Lets the third require(...) rule (unlock conditions) pass while the command bypass is active.
    @ModifyArg(
            method = "acceptQuestWithCode",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/arcadia/arc_quest/core/execution/CoreRule;require(Ljava/util/function/Predicate;Ljava/lang/Object;)Lorg/arcadia/arc_quest/core/execution/CoreRule;",
                    ordinal = 2
            ),
            index = 0
    )
    private static Predicate<Object> civ$bypassUnlockRule(Predicate<Object> original) {
        // The predicate is evaluated when the rule runs, not when it is built. If the bypass is
        // active, the original is never tested. Adding or removing require calls before this one
        // shifts ordinal 2 onto a different rule.
        return context -> ArcQuestCommandBypass.isActive() || original.test(context);
    }

    @Redirect(
            method = "grantRewards",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/arcadia/arc_quest/quest/api/IReward;grant(Lnet/minecraft/server/level/ServerPlayer;)V"
            )
    )
    private static void civ$skipDisplayOnlyRewards(IReward reward, ServerPlayer player) {
        // Display-only rewards stay on the quest but are never granted; every other reward is
        // granted as before.
        if (!CIVQuestRewards.isDisplayOnly(reward)) {
            reward.grant(player);
        }
    }
}
