/*
 * Registers a one-phase adventure quest with one custom objective that needs a single count, and
 * drives it through two server-side entry points. acceptAfterBattleFeaturesUnlocked puts the quest
 * on a player. completeAutoBattle grants an ability patch item at most once per player, then
 * signals the objective. The quest counts as complete when its battle phase completes, and
 * finishing that phase also unlocks the auto_battle guide entry.
 */
package com.garlania.civ.quest.sidequest;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * 战斗功能解锁后接取，完成一场自动对战即发放特性补丁。
 */
public final class CIVAutoBattleTutorialSideQuestSetup {

    /**
     * Namespaced as "incandescentveritycore:side_auto_battle_tutorial". The same string is used
     * for registration, acceptance and every progress lookup below.
     */
    public static final String QUEST_ID = id("side_auto_battle_tutorial");
    /**
     * Serves as both the only phase name and the completion target, and completeAutoBattle checks
     * it with isPhaseActive.
     */
    private static final String BATTLE_PHASE = "try_auto_battle";
    /**
     * Objective id that notifyCustom targets; with a required count of 1, a single notification
     * fulfils it.
     */
    private static final ResourceLocation BATTLE_OBJECTIVE = resource("win_auto_battle");

    private CIVAutoBattleTutorialSideQuestSetup() {
    }

    public static void register() {
        // Built once and shared by the quest and its phase; the keybind components show whatever
        // keys the player has bound, styled gold.
        QuestText description = QuestText.translatable(
                "quest.incandescentveritycore.auto_battle_tutorial.instructions",
                QuestText.Arg.constant(Component.keybind("key.ezactions.open").withStyle(ChatFormatting.GOLD)),
                QuestText.Arg.constant(Component.keybind("key.autobattle.hunt_target").withStyle(ChatFormatting.GOLD))
        );
        // SPECIFIC_PHASE together with completionTargetPhase(BATTLE_PHASE) makes the quest finish
        // when that one phase finishes.
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.auto_battle_tutorial.640352f63bee"))
                .description(description)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(BATTLE_PHASE)
                .phase(PhaseBuilder.create(BATTLE_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, BATTLE_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.auto_battle_tutorial.5a86c3e89d13"))
                        .description(description)
                        .objective(ObjectiveBuilder.custom(BATTLE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.auto_battle_tutorial.79c8ac8e0d9f")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("auto_battle")))
                .reward(CIVQuestRewards.item(
                        ResourceLocation.fromNamespaceAndPath("cobblemon", "ability_patch"), 1))
                .build());
    }

    /**
     * 接取本任务；已完成则不再接取，已接取任务保持幂等。
     */
    public static boolean acceptAfterBattleFeaturesUnlocked(ServerPlayer player) {
        ArcQuestPlayer playerData = ArcQuestPlayerManager.getOrCreate(player);
        // A completed tutorial is never accepted again, and false tells the caller nothing was
        // started.
        if (playerData.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        // An already active quest returns true without a second accept; otherwise the result of
        // acceptQuest is returned.
        return playerData.isQuestActive(QUEST_ID)
                || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    public static void completeAutoBattle(ServerPlayer player) {
        // Returns early unless CIVQuestTracking.canProgress allows progress on this quest.
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return;
        }

        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        // A battle reported before acceptance or after the phase has ended grants nothing and
        // notifies nothing.
        if (quest == null || !quest.isPhaseActive(BATTLE_PHASE)) {
            return;
        }

        // The flag is read before the grant and set after it, so repeated calls hand out at most
        // one patch. The objective notification below still runs on every call that passes the
        // checks above.
        if (!CIVPlayerDataManager.receivedAutoBattleTutorialReward.get(player)) {
            giveItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "ability_patch"));
            CIVPlayerDataManager.receivedAutoBattleTutorialReward.markTrue(player);
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.received_ability_patch"), false);
        }
        QuestEventManager.notifyCustom(player, BATTLE_OBJECTIVE);
    }

    private static void giveItem(ServerPlayer player, ResourceLocation id) {
        // An id missing from the item registry resolves to AIR, so comparing with Items.AIR
        // detects an unavailable reward.
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[AutoBattleQuest] Reward item is unavailable: {}", id);
            return;
        }

        ItemStack stack = new ItemStack(item);
        // If the inventory cannot take the whole stack, it is dropped at the player instead of
        // being lost.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Builds objective ids in the mod namespace, while id() below builds plain-string quest ids
     * with the same prefix.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }
}
