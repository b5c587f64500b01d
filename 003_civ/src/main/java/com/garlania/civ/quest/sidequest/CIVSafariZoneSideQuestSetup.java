/*
 * Registers the three-phase Safari Zone side quest and the ticket seller dialogue that starts it.
 * The phases chain from talk to enter to capture through thenGoTo, and the quest is complete when
 * the capture phase ends. acceptAfterIceGym sets the merchant flag and accepts the quest, and
 * getTicketSellerDialogueId offers the dialogue only during the talk phase; the dialogue's final
 * choice force-completes that phase. completeEnterSafari and completeCapturePokemon are entry
 * points for other code, and each advances its phase only while that phase is active. The capture
 * phase also requires the player to be in the Safari dimension.
 */
package com.garlania.civ.quest.sidequest;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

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
 * Optional Safari Zone introduction offered after the ice Gym.
 * <p>
 * The quest has three phases: talking to the ticket seller, entering the Safari dimension, and
 * catching a Pokemon inside it.
 */
public final class CIVSafariZoneSideQuestSetup {

    /**
     * QUEST_ID resolves to "incandescentveritycore:side_safari_zone".
     */
    public static final String QUEST_ID = id("side_safari_zone");
    public static final String TICKET_SELLER_DIALOGUE = id("safari_ticket_seller_intro");
    /**
     * Dimension key in the cobblesafari namespace. completeCapturePokemon compares the player's
     * current dimension against it.
     */
    public static final ResourceKey<Level> SAFARI_DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("cobblesafari", "domedimension"));

    /**
     * Phase ids are used by the builder, the thenGoTo links, the completion target and the
     * isPhaseActive checks. They must match exactly, or a phase never reads as active.
     */
    private static final String TALK_PHASE = "talk_ticket_seller";
    private static final String ENTER_PHASE = "enter_safari";
    private static final String CAPTURE_PHASE = "capture_pokemon";

    /**
     * Custom objective ids. ENTER and CAPTURE are fired through QuestEventManager, while
     * finishIntroduction completes the talk phase with forceCompletePhase instead of notifying
     * TALK_OBJECTIVE.
     */
    private static final ResourceLocation TALK_OBJECTIVE = resource("learn_safari_rules");
    private static final ResourceLocation ENTER_OBJECTIVE = resource("enter_safari_zone");
    private static final ResourceLocation CAPTURE_OBJECTIVE = resource("capture_in_safari_zone");
    private CIVSafariZoneSideQuestSetup() {
    }

    /**
     * Unlike the pasture quest, this one declares no prerequisite quest; the only acceptance path
     * in this class is acceptAfterIceGym.
     */
    public static void register() {
        registerDialogue();
        // Each phase holds one custom objective with count 1 and names its successor with
        // thenGoTo, ending at CAPTURE_PHASE. The quest reward is one cobblesafari wild egg through
        // CIVQuestRewards, separate from the egg that completeCapturePokemon gives.
        ArcQuestAPI.registerQuest(
                CIVQuestBuilder.create(QUEST_ID)
                        .category(QuestCategory.ADVENTURE)
                        .displayName(QuestText.translatable("quest.incandescentveritycore.safari_zone.4d5b4bc5b197"))
                        .description(QuestText.translatable("quest.incandescentveritycore.safari_zone.10dc63a0b0dd"))
                        .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                        .completionTargetPhase(CAPTURE_PHASE)
                        .phase(PhaseBuilder.create(TALK_PHASE)
                                .historyImage(CIVQuestHistoryImages.side(QUEST_ID, TALK_PHASE))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.safari_zone.7f95b78ee32a"))
                                .description(QuestText.translatable("quest.incandescentveritycore.safari_zone.6d7d177a74a2"))
                                .objective(ObjectiveBuilder.custom(TALK_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.safari_zone.c2060fdf3eb1")))
                                .grantGuideOnComplete(CIVGuideUnlocks.id("safari_zone"))
                                .grantGuideOnComplete(CIVGuideUnlocks.id("safari_tools"))
                                .thenGoTo(ENTER_PHASE)
                                .markRelatedObject(marker("marker.incandescentveritycore.safari_zone.55a8692188cd",
                                        CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.safariMerchantLapilazCity)))
                        .phase(PhaseBuilder.create(ENTER_PHASE)
                                .historyImage(CIVQuestHistoryImages.side(QUEST_ID, ENTER_PHASE))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.safari_zone.5139145c5eb2"))
                                .description(QuestText.translatable("quest.incandescentveritycore.safari_zone.6420efc59f81"))
                                .objective(ObjectiveBuilder.custom(ENTER_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.safari_zone.1d3250a5420a")))
                                .thenGoTo(CAPTURE_PHASE)
                                .markRelatedObject(marker("marker.incandescentveritycore.safari_zone.fd9aba08db2d",
                                        CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.safariPortalLapilazCity)))
                        .phase(PhaseBuilder.create(CAPTURE_PHASE)
                                .historyImage(CIVQuestHistoryImages.side(QUEST_ID, CAPTURE_PHASE))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.safari_zone.0dab1cae42c9"))
                                .description(QuestText.translatable("quest.incandescentveritycore.safari_zone.260c4c397522"))
                                .objective(ObjectiveBuilder.custom(CAPTURE_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.safari_zone.6985d5679ef2"))))
                        .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblesafari", "wildegg"), 1))
                        .build()
        );
    }

    /**
     * A linear tree: start waits and moves to supplies, "ask" leads to bait, and bait waits and
     * moves to mud. At mud, "thanks" runs finishIntroduction and closes the dialogue.
     */
    private static void registerDialogue() {
        DialogueTreeBuilder dialogue = DialogueTreeBuilder.create(TICKET_SELLER_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.55a8692188cd"));
        dialogue.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.safari_zone.welcome"),
                        dialogueId("welcome"))
                .delay(6200)
                .autoNext("supplies");
        dialogue.node("supplies")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.safari_zone.supplies"),
                        dialogueId("supplies"))
                .choice("ask", DialogueText.translatable("dialogue.incandescentveritycore.safari_zone.choice.ask.e12a1f71e171"),
                        choice -> choice.goTo("bait"));
        dialogue.node("bait")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.safari_zone.bait"),
                        dialogueId("bait"))
                .delay(6600)
                .autoNext("mud");
        // This is the only node that affects quest progress.
        dialogue.node("mud")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.safari_zone.mud"),
                        dialogueId("mud"))
                .choice("thanks", DialogueText.translatable("dialogue.incandescentveritycore.safari_zone.choice.thanks.425847cbc8cd"), choice -> choice
                        .addEvents((player, npc) -> finishIntroduction(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(dialogue.build());
    }

    /** Accepts the Safari quest after the ice Gym and unlocks the Safari merchant for the player. */
    public static boolean acceptAfterIceGym(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestCompleted(QUEST_ID)) return false;
        CIVPlayerDataManager.canUseSafariMerchant.markTrue(player);
        return data.isQuestActive(QUEST_ID)
                || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Returns the ticket seller tree only during the talk phase, and null otherwise.
     */
    public static String getTicketSellerDialogueId(ServerPlayer player) {
        return isPhaseActive(player, TALK_PHASE) ? TICKET_SELLER_DIALOGUE : null;
    }

    /**
     * Does nothing outside the enter phase, so later calls after the player has moved on send no
     * extra notifications.
     */
    public static void completeEnterSafari(ServerPlayer player) {
        if (isPhaseActive(player, ENTER_PHASE)) {
            QuestEventManager.notifyCustom(player, ENTER_OBJECTIVE);
        }
    }

    /** Completes the final phase on a capture inside the Safari dimension; the wild egg is given only once. */
    public static void completeCapturePokemon(ServerPlayer player) {
        // The dimension check runs first, so captures outside the Safari dimension never count,
        // whatever the phase.
        if (!SAFARI_DIMENSION.equals(player.level().dimension())
                || !isPhaseActive(player, CAPTURE_PHASE)) return;
        // The flag limits the egg and the chat message to once per player. It is set after
        // giveItem even when giveItem only logged a missing item and gave nothing.
        if (!CIVPlayerDataManager.receivedSafariQuestReward.get(player)) {
            giveItem(player, ResourceLocation.fromNamespaceAndPath("cobblesafari", "wildegg"));
            CIVPlayerDataManager.receivedSafariQuestReward.markTrue(player);
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.received_wild_egg"), false);
        }
        // Notified on every qualifying capture during the phase; with count 1, the first one
        // completes the quest.
        QuestEventManager.notifyCustom(player, CAPTURE_OBJECTIVE);
    }

    /**
     * Completes the talk phase directly and only while it is active, so replaying the dialogue
     * later has no effect.
     */
    private static void finishIntroduction(ServerPlayer player) {
        if (isPhaseActive(player, TALK_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, TALK_PHASE);
        }
    }

    /**
     * canProgress gates the whole quest, and getActiveQuest returns null when the quest is not
     * running for this player.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phaseId) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) return false;
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return runtime != null && runtime.isPhaseActive(phaseId);
    }

    /**
     * Unlike the pasture gift, a missing item is logged as an error and nothing is given. A stack
     * that does not fit into the inventory is dropped at the player.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[SafariQuest] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item);
        if (!player.addItem(stack)) player.drop(stack, false);
    }

    /**
     * Raises the marker two blocks above the given block; for example, a position at Y 70 gives a
     * marker at Y 72.
     */
    private static MarkSpec marker(String label, ResourceKey<Level> dimension, BlockPos pos) {
        return MarkSpec.of(label, new MarkableObject.DimensionPos(
                dimension, pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) { return "incandescentveritycore:" + path; }

    /**
     * For example, dialogueId("welcome") gives "incandescentveritycore:safari_side_welcome".
     */
    private static String dialogueId(String suffix) {
        return id("safari_side_" + suffix);
    }
}
