/*
 * Defines an optional side quest offered after the rock gym victory, plus the two dialogue trees
 * that drive it and a deferred way to open the wonder trade screen. register() puts both trees and
 * the single-phase quest into ArcQuestAPI, and acceptAfterRockGymVictory starts the quest. Choice
 * events in the story tree heal the party, move the story camera, set the wonder trade flag, hand
 * out the item once and finally force-complete the phase. The services tree's trade choice only
 * records a pending open in a map keyed by player UUID. That open happens only when tickPlayer is
 * later called for the player and no dialogue session is running.
 */
package com.garlania.civ.quest.chapter1;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.network.StoryCameraPositionFocusPacket;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

import wonder.trade.network.ModNetworking;

/**
 * 城市道馆胜利后给出的可选支线：恢复队伍、领取经验分享道具、解锁奇迹交换。
 */
public final class CIVFirstBadgeSideQuestSetup {

    /**
     * Full namespaced id, "incandescentveritycore:side_first_badge_benefits", used to register the
     * quest and in every active, completed and progress check below.
     */
    public static final String FIRST_BADGE_BENEFITS_QUEST = id("side_first_badge_benefits");
    public static final String NURSE_JOY_FIRST_BADGE_DIALOGUE = id("nurse_joy_first_badge_benefits");
    public static final String NURSE_JOY_UNLOCKED_SERVICES_DIALOGUE = id("nurse_joy_unlocked_services");
    /**
     * Single phase name shared by the phase definition, the completion target, the history image
     * and the isPhaseActive check in finishQuest. Changing it in only one place would stop
     * finishQuest from completing anything.
     */
    private static final String QUEST_PHASE = "talk_nurse";
    /**
     * Registry id of the item handed out by giveExpAllOnce and also listed as the quest's item
     * reward.
     */
    private static final ResourceLocation EXP_ALL_ITEM =
            ResourceLocation.fromNamespaceAndPath("cobblemonexpall", "exp_all");
    /**
     * Id of the custom objective, with a count target of 1. Nothing here increments it, because
     * finishQuest force-completes the phase instead.
     */
    private static final ResourceLocation COMPLETE_OBJECTIVE =
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "complete_first_badge_benefits");
    /**
     * Maps player UUID to the earliest server tick count at which the wonder trade screen may
     * open. queueWonderTradeOpen writes it and tickPlayer consumes it.
     */
    private static final Map<UUID, Integer> PENDING_WONDER_TRADE_OPENS = new ConcurrentHashMap<>();

    private CIVFirstBadgeSideQuestSetup() {
    }

    /**
     * Registers both dialogue trees and the quest definition with ArcQuestAPI, then logs once.
     */
    public static void register() {
        registerDialogue();
        registerUnlockedServicesDialogue();
        registerQuest();
        CIVCoreMod.LOGGER.info("[SideQuest] First Badge benefits quest registered");
    }

    private static void registerDialogue() {
        // In the story tree, both opening branches join at "surprised" and then run a single chain
        // to exp_all_explain_3. That node's finish choice is the only close in this tree and the
        // only call to finishQuest.
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(NURSE_JOY_FIRST_BADGE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"));

        // Nodes with delay and autoNext advance on their own after the given delay, while nodes
        // with choices wait for the player.
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.welcome_back"),
                        dialogueId("welcome_back"))
                .delay(5600)
                .autoNext("offer_heal");

        // Both choices lead to "surprised". heal_first only detours through "healed" after calling
        // CIVChapter1Setup.healParty.
        builder.node("offer_heal")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.offer_heal"),
                        dialogueId("offer_heal"))
                .choice("heal_first",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.heal_first.4acbdccea9f5"),
                        choice -> choice.addEvents((player, npc) -> CIVChapter1Setup.healParty(player))
                                .goTo("healed"))
                .choice("tell_badge",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.tell_badge.56181b62c0ae"),
                        choice -> choice.goTo("surprised"));

        builder.node("healed")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.healed"),
                        dialogueId("healed"))
                .choice("tell_badge",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.tell_badge.56181b62c0ae"),
                        choice -> choice.goTo("surprised"));

        builder.node("surprised")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.surprised"),
                        dialogueId("surprised"))
                .delay(3400)
                .autoNext("praise");

        builder.node("praise")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.praise"),
                        dialogueId("praise"))
                .delay(5400)
                .autoNext("new_permission");

        // Choosing which_machine sends the camera focus packet for the trade machine before moving
        // on to trade_reveal.
        builder.node("new_permission")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.new_permission"),
                        dialogueId("new_permission"))
                .choice("which_machine",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.which_machine.4958166acfcd"),
                        choice -> choice.addEvents((player, npc) -> focusTradeStation(player))
                                .goTo("trade_reveal"));

        builder.node("trade_reveal")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.trade_reveal"),
                        dialogueId("trade_reveal"))
                .delay(4200)
                .autoNext("trade_explain");

        // This is where canUseWonderTrade gets set. Until then, the services tree's open_trade
        // choice returns without queuing anything.
        builder.node("trade_explain")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.trade_explain"),
                        dialogueId("trade_explain"))
                .choice("unlock_trade",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.unlock_trade.83b25912f057"),
                        choice -> choice.addEvents((player, npc) -> unlockWonderTrade(player))
                                .goTo("trade_unlocked"));

        // trade_unlocked and received_exp_all replace the tree's speaker with a different
        // translated speaker key for that one line.
        builder.node("trade_unlocked")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.trade_unlocked"),
                        dialogueId("trade_unlocked"))
                .delay(3000)
                .autoNext("new_stock");

        builder.node("new_stock")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.new_stock"),
                        dialogueId("new_stock"))
                .delay(4000)
                .autoNext("trainer_benefit");

        // giveExpAllOnce checks its own flag, so replaying this tree does not give a second item
        // from this choice.
        builder.node("trainer_benefit")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.trainer_benefit"),
                        dialogueId("trainer_benefit"))
                .choice("receive_exp_all",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.receive_exp_all.663c1f1fe6a7"),
                        choice -> choice.addEvents((player, npc) -> giveExpAllOnce(player))
                                .goTo("received_exp_all"));

        builder.node("received_exp_all")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.received_exp_all"),
                        dialogueId("received_exp_all"))
                .delay(2200)
                .autoNext("exp_all_explain_1");

        builder.node("exp_all_explain_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.exp_all_explain_1"),
                        dialogueId("exp_all_explain_1"))
                .delay(4400)
                .autoNext("exp_all_explain_2");

        builder.node("exp_all_explain_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.exp_all_explain_2"),
                        dialogueId("exp_all_explain_2"))
                .delay(4600)
                .autoNext("exp_all_explain_2_result");

        builder.node("exp_all_explain_2_result")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.exp_all_explain_2_result"),
                        dialogueId("exp_all_explain_2_result"))
                .delay(5600)
                .autoNext("exp_all_explain_3");

        // finishQuest runs before close and does nothing unless the quest can progress and its
        // phase is active. Reaching this choice outside the quest therefore only closes the
        // dialogue.
        builder.node("exp_all_explain_3")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.exp_all_explain_3"),
                        dialogueId("exp_all_explain_3"))
                .choice("finish",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.finish.c899f64efb8d"),
                        choice -> choice.addEvents((player, npc) -> finishQuest(player)).close());

        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Service menu tree offering healing, wonder trade or leaving, built with the same speaker key
     * as the story tree.
     */
    private static void registerUnlockedServicesDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(NURSE_JOY_UNLOCKED_SERVICES_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.17c17fb37dcf"));

        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.services_welcome"),
                        dialogueId("services_welcome"))
                .choice("heal",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.heal.45cf27607b25"),
                        choice -> choice.addEvents((player, npc) -> CIVChapter1Setup.healParty(player))
                                .goTo("healed"))
                .choice("wonder_trade",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.wonder_trade.2072c31ac788"),
                        choice -> choice.goTo("wonder_trade"))
                .choice("leave",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.leave.af1baf9bf0fa"),
                        choice -> choice.close());

        builder.node("healed")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.services_healed"),
                        dialogueId("services_healed"))
                .choice("trade_after_heal",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.trade_after_heal.67b56ae76996"),
                        choice -> choice.goTo("wonder_trade"))
                .choice("finish",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.finish.101dc01be6fe"),
                        choice -> choice.close());

        // open_trade only queues the screen: its event runs before close(), and tickPlayer waits
        // for the dialogue session to end before opening it.
        builder.node("wonder_trade")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.first_badge.services_wonder_trade"),
                        dialogueId("services_wonder_trade"))
                .choice("open_trade",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.open_trade.0c4b1f0d7df9"),
                        choice -> choice.addEvents((player, npc) -> queueWonderTradeOpen(player))
                                .close())
                .choice("cancel_trade",
                        DialogueText.translatable("dialogue.incandescentveritycore.first_badge.choice.cancel_trade.0382d27254fb"),
                        choice -> choice.close());

        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * One-phase quest that completes when QUEST_PHASE completes. Completing that phase also grants
     * the exp_all and wonder_trade guide entries.
     */
    private static void registerQuest() {
        // The marker sits at WorldUtils.nurseJoy1LapilazCity in the LAPILAZ_CITY_LEVEL_KEY
        // dimension, raised by 2 on Y, so a stored Y of 64 is marked at 66. The rewards are one
        // EXP_ALL_ITEM and a translated text line.
        ArcQuestAPI.registerQuest(
                CIVQuestBuilder.create(FIRST_BADGE_BENEFITS_QUEST)
                        .category(QuestCategory.ADVENTURE)
                        .displayName(QuestText.translatable("quest.incandescentveritycore.first_badge.2e2d6427bb95"))
                        .description(QuestText.translatable("quest.incandescentveritycore.first_badge.bfb5b03df95f"))
                        .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                        .completionTargetPhase(QUEST_PHASE)
                        .phase(PhaseBuilder.create(QUEST_PHASE)
                                .historyImage(CIVQuestHistoryImages.side(FIRST_BADGE_BENEFITS_QUEST, QUEST_PHASE))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.first_badge.587a1c3ef4d9"))
                                .description(QuestText.translatable("quest.incandescentveritycore.first_badge.5c8b95192d05"))
                                .objective(ObjectiveBuilder.custom(COMPLETE_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.first_badge.521cc79b0d0c")))
                                .grantGuideOnComplete(CIVGuideUnlocks.id("exp_all"))
                                .grantGuideOnComplete(CIVGuideUnlocks.id("wonder_trade"))
                                .markRelatedObject(MarkSpec.of(
                                        "marker.incandescentveritycore.first_badge.17c17fb37dcf",
                                        new MarkableObject.DimensionPos(
                                                CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                                WorldUtils.nurseJoy1LapilazCity.getX(),
                                                WorldUtils.nurseJoy1LapilazCity.getY() + 2,
                                                WorldUtils.nurseJoy1LapilazCity.getZ())))
                        )
                        .reward(CIVQuestRewards.item(EXP_ALL_ITEM, 1))
                        .reward(CIVQuestRewards.text("reward.incandescentveritycore.first_badge.wonder_trade"))
                        .build()
        );
    }

    /**
     * Returns true when the quest is already active or was just accepted. A completed quest, or a
     * player without receivedRockGymRewards, gets false and nothing changes.
     */
    public static boolean acceptAfterRockGymVictory(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        // Checked first so a repeat call for a running quest reports success without calling
        // acceptQuest again.
        if (data.isQuestActive(FIRST_BADGE_BENEFITS_QUEST)) {
            return true;
        }
        // The completed check short-circuits before the reward flag is read.
        if (!data.isQuestCompleted(FIRST_BADGE_BENEFITS_QUEST)
                && CIVPlayerDataManager.receivedRockGymRewards.get(player)) {
            // The result is whatever acceptQuest reports, so a refusal there also yields false.
            return QuestProgressHandler.acceptQuest(player, FIRST_BADGE_BENEFITS_QUEST);
        }
        return false;
    }

    /**
     * Reports CIVQuestTracking.canProgress for this quest rather than reading isQuestActive from
     * the player data.
     */
    public static boolean isQuestActive(ServerPlayer player) {
        return CIVQuestTracking.canProgress(player, FIRST_BADGE_BENEFITS_QUEST);
    }

    private static void focusTradeStation(ServerPlayer player) {
        // Aims at the center of the machine's block position, each coordinate plus 0.5. The
        // trailing 24 is passed to the packet unchanged.
        Vec3 center = WorldUtils.miracleTradeMachineLapilazCity.getCenter();
        PacketDistributor.sendToPlayer(player, new StoryCameraPositionFocusPacket(center.x, center.y, center.z, 24));
    }

    private static void unlockWonderTrade(ServerPlayer player) {
        // Sets the flag that queueWonderTradeOpen checks. It is only ever set here, never cleared.
        CIVPlayerDataManager.canUseWonderTrade.markTrue(player);
    }

    private static void queueWonderTradeOpen(ServerPlayer player) {
        // Without the flag, choosing open_trade just closes the dialogue and nothing is queued.
        if (!CIVPlayerDataManager.canUseWonderTrade.get(player)) {
            return;
        }
        // Schedules the open for the next tick: queued at tick 100, the entry holds 101. A second
        // call overwrites the earlier entry rather than adding another.
        PENDING_WONDER_TRADE_OPENS.put(player.getUUID(), player.server.getTickCount() + 1);
    }

    /**
     * Handles at most one pending open for this player per call, and does nothing when no entry
     * exists.
     */
    public static void tickPlayer(ServerPlayer player) {
        UUID playerId = player.getUUID();
        Integer notBefore = PENDING_WONDER_TRADE_OPENS.get(playerId);
        // Example: an entry of 101 is skipped at tick 100 and handled at tick 101 or at any later
        // call.
        if (notBefore == null || player.server.getTickCount() < notBefore) {
            return;
        }
        // Wait until the dialogue has closed before opening the trade screen
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            // Pushes the entry one tick ahead, so the check repeats every tick until the dialogue
            // ends. The entry never expires on its own.
            PENDING_WONDER_TRADE_OPENS.put(playerId, player.server.getTickCount() + 1);
            return;
        }
        // The two-argument remove deletes the entry only if it still holds the value read above,
        // so each queued entry opens the screen at most once. If the value changed in between, the
        // newer entry stays for a later tick.
        if (PENDING_WONDER_TRADE_OPENS.remove(playerId, notBefore)) {
            ModNetworking.openWonderTradeScreen(player);
        }
    }

    /**
     * Gives one EXP_ALL_ITEM per player, guarded by receivedFirstBadgeExpAll.
     */
    private static void giveExpAllOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedFirstBadgeExpAll.get(player)) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(EXP_ALL_ITEM);
        // The defaulted item registry returns AIR for an unknown id, which is how a missing item
        // shows up. The flag stays unset here, so a later call tries again.
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[SideQuest] Reward item is not registered: {}", EXP_ALL_ITEM);
            return;
        }
        ItemStack stack = new ItemStack(item);
        // Whatever does not fit in the inventory is dropped at the player instead of being lost.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
        // The flag is set only after the item was added or dropped, so the guard above blocks a
        // second copy.
        CIVPlayerDataManager.receivedFirstBadgeExpAll.markTrue(player);
    }

    private static void finishQuest(ServerPlayer player) {
        // Bails out whenever CIVQuestTracking says this quest cannot progress for the player.
        if (!CIVQuestTracking.canProgress(player, FIRST_BADGE_BENEFITS_QUEST)) {
            return;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(FIRST_BADGE_BENEFITS_QUEST);
        // quest is null when the player has no active record, and the phase check avoids forcing a
        // phase that is not current. Force-completing QUEST_PHASE completes the quest under the
        // SPECIFIC_PHASE policy set in registerQuest.
        if (quest != null && quest.isPhaseActive(QUEST_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, FIRST_BADGE_BENEFITS_QUEST, QUEST_PHASE);
        }
    }

    /**
     * Prefixes the mod namespace: id("side_first_badge_benefits") gives
     * "incandescentveritycore:side_first_badge_benefits".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Namespaced id for a dialogue line: dialogueId("healed") gives
     * "incandescentveritycore:first_badge_side_healed".
     */
    private static String dialogueId(String path) {
        return id("first_badge_side_" + path);
    }
}
