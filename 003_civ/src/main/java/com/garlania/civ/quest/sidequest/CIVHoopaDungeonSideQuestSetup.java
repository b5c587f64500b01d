/*
 * Registers three adventure side quests that follow the ground gym chapter, plus the ticket
 * seller's dialogue tree, and exposes hooks that other game code calls to move them forward. Every
 * phase has one custom objective with a target of 1, and it advances only when a hook here calls
 * QuestEventManager.notifyCustom with that objective id while the phase is active. The underground
 * and distortion quests both require the ticket quest. Hook-side item grants are gated by
 * per-player flags in CIVPlayerDataManager. register() must run first, so that TICKET_DIALOGUE
 * names a registered tree.
 */
package com.garlania.civ.quest.sidequest;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Side quests that unlock the Hoopa dungeon and the two extra dungeon destinations.
 */
public final class CIVHoopaDungeonSideQuestSetup {

    /**
     * Quest ids are namespaced strings built by id(), so HOOPA_QUEST_ID becomes
     * "incandescentveritycore:side_hoopa_portals".
     */
    public static final String HOOPA_QUEST_ID = id("side_hoopa_portals");
    public static final String UNDERGROUND_QUEST_ID = id("side_sinnoh_underground");
    public static final String DISTORTION_QUEST_ID = id("side_distortion_world");
    /**
     * Id of the dialogue tree that getTicketSellerDialogueId hands out while the ticket phase is
     * active.
     */
    public static final String TICKET_DIALOGUE = id("hoopa_ticket_unlock");

    /**
     * Each phase name also serves as the path of its objective id below, so a phase and its
     * objective must be renamed together.
     */
    private static final String TICKET_PHASE = "verify_five_badges";
    private static final String MINING_PHASE = "complete_mining_game";
    private static final String FIND_FRAGMENT_PHASE = "find_red_chain_fragment";
    private static final String TRADE_FRAGMENT_PHASE = "trade_red_chain_fragment";

    /**
     * Objective ids share the mod namespace with their phase name; for example TICKET_OBJECTIVE is
     * incandescentveritycore:verify_five_badges.
     */
    private static final ResourceLocation TICKET_OBJECTIVE = resource(TICKET_PHASE);
    private static final ResourceLocation MINING_OBJECTIVE = resource(MINING_PHASE);
    private static final ResourceLocation FIND_FRAGMENT_OBJECTIVE = resource(FIND_FRAGMENT_PHASE);
    private static final ResourceLocation TRADE_FRAGMENT_OBJECTIVE = resource(TRADE_FRAGMENT_PHASE);

    /**
     * Item ids in another mod's namespace are looked up in the item registry only when used, so a
     * missing item shows up only when giveItem logs it or hasItem finds no match.
     */
    private static final ResourceLocation DUNGEON_TICKET = item("cobblesafari", "ticket_dungeon");
    private static final ResourceLocation SECRET_BASE_PC = item("cobblesafari", "secretbase_pc");
    private static final ResourceLocation RED_CHAIN_FRAGMENT = item("cobblesafari", "redchain_fragment");

    /**
     * Static-only holder; never instantiated.
     */
    private CIVHoopaDungeonSideQuestSetup() {
    }

    /**
     * Registers the dialogue tree before the quests. Each quest uses SPECIFIC_PHASE completion,
     * which ties completion to the phase named in completionTargetPhase rather than to every
     * phase.
     */
    public static void register() {
        registerTicketDialogue();
        // Gated on the ground gym chapter quest. Its single phase grants the hoopa_portals guide
        // only on completion and marks the ticket seller in Lapilaz City.
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(HOOPA_QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.e20049d3cfe0"))
                .description(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.7e037081289d"))
                .requiresQuest(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(TICKET_PHASE)
                .phase(PhaseBuilder.create(TICKET_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(HOOPA_QUEST_ID, TICKET_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.7a2c54a7bfb3"))
                        .description(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.ebe794d83f98"))
                        .objective(ObjectiveBuilder.custom(TICKET_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.afa368cb3963")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("hoopa_portals"))
                        .markRelatedObject(ticketSellerMarker()))
                .reward(CIVQuestRewards.item(DUNGEON_TICKET, 1))
                .reward(CIVQuestRewards.text("reward.incandescentveritycore.hoopa_portals.access"))
                .build());

        // Three guide entries unlock as soon as the mining phase is entered, and secret_base_pc
        // unlocks only when it completes. The phase marks the underground passage portal.
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(UNDERGROUND_QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.55ed5be9ace2"))
                .description(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.6f985ac849ff"))
                .requiresQuest(HOOPA_QUEST_ID)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(MINING_PHASE)
                .phase(PhaseBuilder.create(MINING_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(UNDERGROUND_QUEST_ID, MINING_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.224d46ecfd0a"))
                        .description(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.d38514198beb"))
                        .objective(ObjectiveBuilder.custom(MINING_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.99a1eae7b689")))
                        .grantGuideOnEnter(CIVGuideUnlocks.id("sinnoh_underground"))
                        .grantGuideOnEnter(CIVGuideUnlocks.id("underground_spheres"))
                        .grantGuideOnEnter(CIVGuideUnlocks.id("secret_base_flags"))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("secret_base_pc"))
                        .markRelatedObject(portalMarker("marker.incandescentveritycore.hoopa_dungeon.underground_passage_portal", WorldUtils.undergroundPassagePortalLapilazCity)))
                .reward(CIVQuestRewards.item(SECRET_BASE_PC, 1))
                .build());

        // Two phases run in order: the find phase moves on to the trade phase through thenGoTo.
        // The completion target is the trade phase, so finishing the find phase alone leaves the
        // quest open.
        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(DISTORTION_QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.1349163a11eb"))
                .description(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.c244771022e6"))
                .requiresQuest(HOOPA_QUEST_ID)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(TRADE_FRAGMENT_PHASE)
                .phase(PhaseBuilder.create(FIND_FRAGMENT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(DISTORTION_QUEST_ID, FIND_FRAGMENT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.396687046a96"))
                        .description(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.43ced930bf0e"))
                        .objective(ObjectiveBuilder.custom(FIND_FRAGMENT_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.66ee291b1f42")))
                        .grantGuideOnEnter(CIVGuideUnlocks.id("distortion_world"))
                        .thenGoTo(TRADE_FRAGMENT_PHASE)
                        .markRelatedObject(portalMarker("marker.incandescentveritycore.hoopa_dungeon.distortion_world_portal", WorldUtils.distortionWorldPortalLapilazCity)))
                .phase(PhaseBuilder.create(TRADE_FRAGMENT_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(DISTORTION_QUEST_ID, TRADE_FRAGMENT_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.d989df5b26a5"))
                        .description(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.46ab32b1aab3"))
                        .objective(ObjectiveBuilder.custom(TRADE_FRAGMENT_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.hoopa_dungeon.f4eec3a03045"))))
                .reward(CIVQuestRewards.item(RED_CHAIN_FRAGMENT, 1))
                .build());
    }

    /**
     * The tree runs start, then inspect, then choice, then routes. Only the "receive" option in
     * routes calls unlockPortals, and it then closes the dialogue.
     */
    private static void registerTicketDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(TICKET_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.49809b9c27df"));
        // dialogue("greeting") gives the line id "incandescentveritycore:hoopa_ticket_greeting";
        // the other nodes follow the same pattern.
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.hoopa_dungeon.greeting"), dialogue("greeting"))
                .choice("badges", DialogueText.translatable("dialogue.incandescentveritycore.hoopa_dungeon.choice.badges.2d14a3354d9d"), choice -> choice.goTo("inspect"));
        // After its line and the configured delay, this node moves to "choice" on its own, with no
        // player option.
        builder.node("inspect")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.hoopa_dungeon.inspect"), dialogue("inspect"))
                .delay(12000)
                .autoNext("choice");
        builder.node("choice")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.hoopa_dungeon.choice"), dialogue("choice"))
                .choice("difference", DialogueText.translatable("dialogue.incandescentveritycore.hoopa_dungeon.choice.difference"), choice -> choice.goTo("routes"));
        builder.node("routes")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.hoopa_dungeon.routes"), dialogue("routes"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.hoopa_dungeon.choice.receive.28d459650a13"),
                        choice -> choice.addEvents((player, npc) -> unlockPortals(player)).close());
        // Without this call, the id from getTicketSellerDialogueId would not name a registered
        // tree.
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * Returns false once the quest is completed. If it is already active, the short-circuit
     * returns true without accepting it again; otherwise it returns whatever acceptQuest reports.
     */
    public static boolean acceptAfterGroundGym(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (quests.isQuestCompleted(HOOPA_QUEST_ID)) {
            return false;
        }
        return quests.isQuestActive(HOOPA_QUEST_ID) || QuestProgressHandler.acceptQuest(player, HOOPA_QUEST_ID);
    }

    /**
     * Each follow-up is accepted on its own through accept(), so one that is already active or
     * done does not block the other.
     */
    public static void acceptFollowUpQuests(ServerPlayer player) {
        accept(player, UNDERGROUND_QUEST_ID);
        accept(player, DISTORTION_QUEST_ID);
    }

    /**
     * Returns null whenever the ticket phase is not active for this player, including when
     * CIVQuestTracking.canProgress refuses.
     */
    public static String getTicketSellerDialogueId(ServerPlayer player) {
        return isPhaseActive(player, HOOPA_QUEST_ID, TICKET_PHASE) ? TICKET_DIALOGUE : null;
    }

    /**
     * Polled per player. It notifies on every call while the find phase is active and any
     * inventory slot holds a red chain fragment. Once the quest moves to the trade phase,
     * isPhaseActive turns false and the notifications stop.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (isPhaseActive(player, DISTORTION_QUEST_ID, FIND_FRAGMENT_PHASE) && hasItem(player, RED_CHAIN_FRAGMENT)) {
            QuestEventManager.notifyCustom(player, FIND_FRAGMENT_OBJECTIVE);
        }
    }

    /**
     * Does nothing outside the mining phase. The reward flag limits the PC hand-out to one per
     * player, while the objective is notified on every qualifying call.
     */
    public static void completeMiningGame(ServerPlayer player) {
        if (!isPhaseActive(player, UNDERGROUND_QUEST_ID, MINING_PHASE)) {
            return;
        }
        if (!CIVPlayerDataManager.receivedUndergroundQuestReward.get(player)) {
            giveItem(player, SECRET_BASE_PC, 1);
            CIVPlayerDataManager.receivedUndergroundQuestReward.markTrue(player);
        }
        QuestEventManager.notifyCustom(player, MINING_OBJECTIVE);
    }

    /**
     * Same pattern as completeMiningGame, but for the trade phase, the fragment item and its own
     * reward flag.
     */
    public static void completeGiratinaCoreTrade(ServerPlayer player) {
        if (!isPhaseActive(player, DISTORTION_QUEST_ID, TRADE_FRAGMENT_PHASE)) {
            return;
        }
        if (!CIVPlayerDataManager.receivedDistortionQuestReward.get(player)) {
            giveItem(player, RED_CHAIN_FRAGMENT, 1);
            CIVPlayerDataManager.receivedDistortionQuestReward.markTrue(player);
        }
        QuestEventManager.notifyCustom(player, TRADE_FRAGMENT_OBJECTIVE);
    }

    /**
     * Reached only from the dialogue's "receive" choice, and does nothing unless the ticket phase
     * is active.
     */
    private static void unlockPortals(ServerPlayer player) {
        if (!isPhaseActive(player, HOOPA_QUEST_ID, TICKET_PHASE)) {
            return;
        }
        // The flag is set after the ticket is given, so a repeated choice gives no second ticket
        // through this path.
        if (!CIVPlayerDataManager.receivedHoopaDungeonTicket.get(player)) {
            giveItem(player, DUNGEON_TICKET, 1);
            CIVPlayerDataManager.receivedHoopaDungeonTicket.markTrue(player);
        }
        // Merchant access is granted on every qualifying call, even when the ticket flag was
        // already set.
        CIVPlayerDataManager.canUseHoopaMerchant.markTrue(player);
        QuestEventManager.notifyCustom(player, TICKET_OBJECTIVE);
    }

    /**
     * Skips quests that are already completed or active, so calling this more than once does not
     * restart progress.
     */
    private static void accept(ServerPlayer player, String questId) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (!quests.isQuestCompleted(questId) && !quests.isQuestActive(questId)) {
            QuestProgressHandler.acceptQuest(player, questId);
        }
    }

    /**
     * Checks the project-level canProgress gate first. getActiveQuest returns null for a quest
     * that is not active, which gives false here.
     */
    private static boolean isPhaseActive(ServerPlayer player, String questId, String phase) {
        if (!CIVQuestTracking.canProgress(player, questId)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(questId);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * Scans every slot the inventory container reports, not just the hotbar, and returns on the
     * first stack of that item.
     */
    private static boolean hasItem(ServerPlayer player, ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A registry lookup that yields AIR means the id is not registered, so the reward is logged
     * and skipped rather than giving an empty stack.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[HoopaSideQuest] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        // In vanilla, addItem shrinks the stack by the amount that fit, so the drop carries only
        // what the full inventory could not take.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * The marker sits two blocks above the merchant's position; a merchant at y 64 gets a marker
     * at y 66.
     */
    private static MarkSpec ticketSellerMarker() {
        return MarkSpec.of("marker.incandescentveritycore.hoopa_dungeon.49809b9c27df",
                new MarkableObject.DimensionPos(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                        WorldUtils.hoopaMerchantLapilazCity.getX(),
                        WorldUtils.hoopaMerchantLapilazCity.getY() + 2,
                        WorldUtils.hoopaMerchantLapilazCity.getZ()));
    }

    /**
     * Uses the same two-block lift as the seller marker, always in the Lapilaz City dimension.
     */
    private static MarkSpec portalMarker(String label, BlockPos pos) {
        return MarkSpec.of(label,
                new MarkableObject.DimensionPos(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                        pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    /**
     * Builds a namespaced id from its two parts; it is also used for non-item ids through
     * resource().
     */
    private static ResourceLocation item(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /**
     * Places objective ids in the incandescentveritycore namespace, for example
     * incandescentveritycore:complete_mining_game.
     */
    private static ResourceLocation resource(String path) {
        return item("incandescentveritycore", path);
    }

    /**
     * Plain string concatenation; for example "side_distortion_world" becomes
     * "incandescentveritycore:side_distortion_world".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Prefixes dialogue line ids with "hoopa_ticket_", so "routes" becomes
     * "incandescentveritycore:hoopa_ticket_routes".
     */
    private static String dialogue(String path) {
        return id("hoopa_ticket_" + path);
    }
}
