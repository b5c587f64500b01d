/*
 * Registers a berry collector side quest that requires the grass gym chapter quest, along with two
 * dialogue trees for the grass gym leader. handleLeaderInteraction chooses a tree through
 * getLeaderDialogueId: the request tree while the quest can progress, or the trade tree once the
 * quest is completed or trading is unlocked. Accepting in the request tree gives a berry pouch
 * once, unlocks trading and force-completes the only phase, which finishes the quest. In the trade
 * tree, every berry-tagged stack is sold for 500 CobbleDollars per item and the result is stored
 * in LAST_SALES. The following node reads that result back to build its text.
 */
package com.garlania.civ.quest.sidequest;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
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

public final class CIVBerryCollectorSideQuestSetup {
    /**
     * Quest and dialogue ids share the "incandescentveritycore:" prefix added by id().
     */
    public static final String QUEST_ID = id("side_berry_collector");
    public static final String REQUEST_DIALOGUE = id("grass_leader_berry_request");
    public static final String TRADE_DIALOGUE = id("grass_leader_berry_trade");

    /**
     * The only phase and the completion target; givePouchAndFinish force-completes it rather than
     * waiting on the objective count.
     */
    private static final String REQUEST_PHASE = "accept_berry_request";
    private static final ResourceLocation REQUEST_OBJECTIVE = resource("accept_berry_request");
    /**
     * Any item in the cobblemon:berries tag is sold by sellInventoryBerries.
     */
    private static final TagKey<Item> BERRIES = TagKey.create(
            Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "berries"));
    /**
     * Flat price per single berry, not per stack. For example, 64 berries earn 64 × 500 = 32,000.
     */
    private static final long PREMIUM_PRICE_PER_BERRY = 500L;
    /**
     * Holds only each player's latest sale, keyed by UUID, and each new sale overwrites it. It
     * lives in memory and this class never removes entries.
     */
    private static final Map<UUID, SaleResult> LAST_SALES = new ConcurrentHashMap<>();

    private CIVBerryCollectorSideQuestSetup() {
    }

    public static void register() {
        // Both trees are registered together with the quest, so their ids resolve before any
        // interaction looks them up.
        registerDialogues();
        // requiresQuest gates this quest behind the grass gym chapter, and the phase marks the
        // leader's position for the player.
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.berry_collector.06fcedc1bd89"))
                .description(QuestText.translatable("quest.incandescentveritycore.berry_collector.06186fe96574"))
                .requiresQuest(CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(REQUEST_PHASE)
                .phase(PhaseBuilder.create(REQUEST_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, REQUEST_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.berry_collector.49287a819324"))
                        .description(QuestText.translatable("quest.incandescentveritycore.berry_collector.33096d7cd112"))
                        .objective(ObjectiveBuilder.custom(REQUEST_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.berry_collector.90d00b3ccb97")))
                        .markRelatedObject(leaderMarker()))
                .reward(CIVQuestRewards.item(
                        ResourceLocation.fromNamespaceAndPath("berrypouch", "berry_pouch"), 1))
                .reward(CIVQuestRewards.text(
                        "reward.incandescentveritycore.berry_collector.trade"))
                .build());
        CIVCoreMod.LOGGER.info("[SideQuest] Berry collector quest registered");
    }

    private static void registerDialogues() {
        // Flow: start → ask → accept (runs givePouchAndFinish) → received → after delay(1_600),
        // automatically → usage → finish closes.
        DialogueTreeBuilder request = DialogueTreeBuilder.create(REQUEST_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.grass_gym_leader"));
        request.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.berry_collector.request_1"),
                        dialogueId("request_1"))
                .choice("why", DialogueText.translatable(
                        "dialogue.incandescentveritycore.berry_collector.choice.why_needed"),
                        choice -> choice.goTo("ask"));
        request.node("ask")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.berry_collector.request_2"),
                        dialogueId("request_2"))
                .choice("accept", DialogueText.translatable(
                        "dialogue.incandescentveritycore.berry_collector.choice.accept.2e1c19acbbf0"),
                        choice -> choice
                                .addEvents((player, npc) -> givePouchAndFinish(player))
                                .goTo("received"));
        request.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.berry_collector.received"),
                        dialogueId("received"))
                .delay(1_600)
                .autoNext("usage");
        request.node("usage")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.berry_collector.usage"),
                        dialogueId("usage"))
                .choice("finish", DialogueText.translatable(
                        "dialogue.incandescentveritycore.berry_collector.choice.finish.419e562dde0b"),
                        choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(request.build());

        // Flow: start offers sell_all, which sells and then shows sale_result, or later, which
        // closes.
        DialogueTreeBuilder trade = DialogueTreeBuilder.create(TRADE_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.grass_gym_leader"));
        trade.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.berry_collector.trade_start"),
                        dialogueId("trade_start"))
                .choice("sell_all", DialogueText.translatable(
                        "dialogue.incandescentveritycore.berry_collector.choice.sell_all.aa98dc7c6261"),
                        choice -> choice
                                .addEvents((player, npc) -> sellInventoryBerries(player))
                                .goTo("sale_result"))
                .choice("later", DialogueText.translatable(
                        "dialogue.incandescentveritycore.berry_collector.choice.later.93754360f789"),
                        choice -> choice.close());
        trade.node("sale_result")
                .say(DialogueText.of((player, npc) -> saleResultText(player)),
                        dialogueId("sale_result"))
                .choice("done", DialogueText.translatable(
                        "dialogue.incandescentveritycore.berry_collector.choice.done.052817e428d8"),
                        choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(trade.build());
    }

    /**
     * Same rule as the auto-battle tutorial: never re-accept a completed quest, and treat an
     * already active one as success.
     */
    public static boolean acceptAfterGrassGym(ServerPlayer player) {
        ArcQuestPlayer playerData = ArcQuestPlayerManager.getOrCreate(player);
        if (playerData.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        return playerData.isQuestActive(QUEST_ID)
                || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    public static boolean handleLeaderInteraction(ServerPlayer player, NPCEntity leader) {
        // A null id means the leader has nothing for this player. It returns false in that case,
        // or when the tree is missing or the session fails to start.
        String dialogueId = getLeaderDialogueId(player);
        return dialogueId != null && startDialogue(player, leader, dialogueId);
    }

    public static String getLeaderDialogueId(ServerPlayer player) {
        ArcQuestPlayer playerData = ArcQuestPlayerManager.getOrCreate(player);
        // The request check comes first, so a player whose quest can still progress sees the
        // request tree even if the trade flag is already set.
        if (CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return REQUEST_DIALOGUE;
        }
        // berryTradeUnlocked opens the trade tree even when the quest is not recorded as
        // completed.
        if (playerData.isQuestCompleted(QUEST_ID)
                || CIVPlayerDataManager.berryTradeUnlocked.get(player)) {
            return TRADE_DIALOGUE;
        }
        return null;
    }

    private static void givePouchAndFinish(ServerPlayer player) {
        // Repeats the progress check because the dialogue event can fire outside the handler's own
        // check.
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return;
        }
        if (!CIVPlayerDataManager.receivedBerryPouch.get(player)) {
            Item pouch = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("berrypouch", "berry_pouch"));
            // If the pouch item is not registered, this returns before trading is unlocked or the
            // phase is completed, so the quest stays open.
            if (pouch == Items.AIR) {
                return;
            }
            giveItem(player, new ItemStack(pouch));
            // Marked after the grant so a second accept does not give a second pouch.
            CIVPlayerDataManager.receivedBerryPouch.markTrue(player);
        }
        // Set on every successful pass, even when the pouch was already received.
        CIVPlayerDataManager.berryTradeUnlocked.markTrue(player);
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        // Completing the phase directly finishes the quest because of SPECIFIC_PHASE, without
        // notifying REQUEST_OBJECTIVE.
        if (quest != null && quest.isPhaseActive(REQUEST_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, REQUEST_PHASE);
        }
    }

    private static void sellInventoryBerries(ServerPlayer player) {
        int berryCount = 0;
        // Walks every slot of the player's inventory container and removes each matching stack
        // whole.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || !stack.is(BERRIES)) {
                continue;
            }
            int count = stack.getCount();
            player.getInventory().removeItem(slot, count);
            berryCount += count;
        }
        // berryCount is widened to long before multiplying, so the product is computed in long
        // arithmetic.
        long earned = berryCount * PREMIUM_PRICE_PER_BERRY;
        // The balance is left alone when nothing sold, but a zero-count result is still stored so
        // the next node shows the empty-sale text.
        if (earned > 0L) {
            BigInteger current = PlayerExtensionKt.getCobbleDollars(player);
            // The balance is a BigInteger, so earnings are added as a BigInteger instead of with
            // long arithmetic.
            PlayerExtensionKt.setCobbleDollars(player, current.add(BigInteger.valueOf(earned)));
        }
        LAST_SALES.put(player.getUUID(), new SaleResult(berryCount, earned));
    }

    private static Component saleResultText(ServerPlayer player) {
        SaleResult result = LAST_SALES.get(player.getUUID());
        // Null means no sale is recorded for this UUID in memory; both null and zero show the
        // empty-sale message.
        if (result == null || result.count() == 0) {
            return Component.translatable("dialogue.incandescentveritycore.berry_collector.sale_empty");
        }
        return Component.translatable(
                "dialogue.incandescentveritycore.berry_collector.sale_success",
                result.count(), result.earned());
    }

    private static boolean startDialogue(ServerPlayer player, Entity leader, String dialogueId) {
        // Returns false if the tree is unregistered or the session manager returns null.
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE
                .startDialogue(player, leader, dialogueId, new DialogueContext()) != null;
    }

    private static void giveItem(ServerPlayer player, ItemStack stack) {
        // Items the inventory cannot take are dropped at the player.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Points at the leader's stored position in the gyms dimension, raised by 2 on Y.
     */
    private static MarkSpec leaderMarker() {
        return MarkSpec.of(
                "entity.incandescentveritycore.grass_gym_leader",
                new MarkableObject.DimensionPos(CIVDimensions.GYMS_LEVEL_KEY,
                        WorldUtils.grassGymLeader1Gyms.getX(),
                        WorldUtils.grassGymLeader1Gyms.getY() + 2,
                        WorldUtils.grassGymLeader1Gyms.getZ()));
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * For example, "request_1" becomes "incandescentveritycore:berry_side_request_1".
     */
    private static String dialogueId(String path) {
        return id("berry_side_" + path);
    }

    /**
     * count is the number of individual berries removed, and earned is count ×
     * PREMIUM_PRICE_PER_BERRY.
     */
    private record SaleResult(int count, long earned) {
    }
}
