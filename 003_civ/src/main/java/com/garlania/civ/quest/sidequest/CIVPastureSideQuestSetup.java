/*
 * Registers an optional one-phase pasture lesson and the Daycare clerk dialogue tree that drives
 * it. register() builds the dialogue tree first and then the quest. The quest can start only after
 * the wild egg side quest and is complete when its learn phase ends. Other code accepts the quest
 * through acceptAfterWildEgg and asks getClerkDialogueId which tree the clerk should open; that
 * tree is offered only while the learn phase is active. Picking the final promise choice runs
 * finishQuest, which hands over the pasture item once per player under a persistent flag and fires
 * the custom objective that closes the phase.
 */
package com.garlania.civ.quest.sidequest;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.decorative.CIVLapilazServiceDialogueSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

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
 * Optional breeding introduction given by the Daycare clerk.
 * <p>
 * The side quest has a single learning phase. Finishing the clerk's dialogue grants a VirtualLoot
 * Virtual Pasture item once and completes the phase.
 */
public final class CIVPastureSideQuestSetup {

    /**
     * Namespaced ids built by id(); for example QUEST_ID is "incandescentveritycore:side_pasture".
     * Other code uses QUEST_ID to accept or check this quest.
     */
    public static final String QUEST_ID = id("side_pasture");
    public static final String DIALOGUE_ID = id("pasture_tutorial");

    /**
     * One phase id is shared by the phase builder, the completion target and every isPhaseActive
     * check, and the objective id reuses the same path under the mod namespace. A typo in any one
     * of these would stop the phase from ever reading as active.
     */
    private static final String LEARN_PHASE = "learn_pasture";
    private static final ResourceLocation LEARN_OBJECTIVE = resource(LEARN_PHASE);
    /**
     * Item id in another mod's namespace, used both for the quest reward and for the gift in
     * finishQuest. finishQuest looks it up in the registry at run time.
     */
    private static final ResourceLocation PASTURE =
            ResourceLocation.fromNamespaceAndPath("virtualloot", "virtual_pasture");

    private CIVPastureSideQuestSetup() {
    }

    /**
     * Registers the clerk dialogue tree and then the quest definition with the quest API.
     */
    public static void register() {
        registerDialogue();

        // The quest declares the wild egg quest as its prerequisite and uses SPECIFIC_PHASE with
        // LEARN_PHASE as the target, so finishing that single phase completes the quest. Its
        // custom objective needs one notification, and only finishQuest sends it. The quest also
        // carries its own one-item pasture reward through CIVQuestRewards, separate from the stack
        // that finishQuest gives.
        ArcQuestAPI.registerQuest(
                CIVQuestBuilder.create(QUEST_ID)
                        .category(QuestCategory.ADVENTURE)
                        .displayName(QuestText.translatable("quest.incandescentveritycore.pasture.1899c5b32405"))
                        .description(QuestText.translatable("quest.incandescentveritycore.pasture.ecd830132314"))
                        .requiresQuest(CIVWildEggSideQuestSetup.QUEST_ID)
                        .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                        .completionTargetPhase(LEARN_PHASE)
                        .phase(PhaseBuilder.create(LEARN_PHASE)
                                .historyImage(CIVQuestHistoryImages.side(QUEST_ID, LEARN_PHASE))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.pasture.73693c2c52ee"))
                                .description(QuestText.translatable("quest.incandescentveritycore.pasture.ccfca88e0ed3"))
                                .objective(ObjectiveBuilder.custom(LEARN_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.pasture.bfc10f6993d7")))
                                .grantGuideOnComplete(CIVGuideUnlocks.id("pasture_and_breeding"))
                                .markRelatedObject(daycareMarker()))
                        .reward(CIVQuestRewards.item(PASTURE, 1))
                        .build()
        );
    }

    /**
     * Builds the clerk's conversation as named nodes. Choice nodes wait for the player, while
     * delay nodes wait their set delay and then autoNext to the named node. The main path is
     * start, warning, one of two reactions, capacity, space_answer, breeding, eggs, virtual,
     * virtual_breeding, storage and gift; size_shop is a side branch that leads back to start.
     */
    private static void registerDialogue() {
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(DIALOGUE_ID)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.59ed39bc3e3a"));

        // The opening node offers two paths: the lesson through warning, or the size shop branch.
        builder.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.start"), dialogue("start"))
                .choice("learn", DialogueText.translatable("dialogue.incandescentveritycore.pasture.choice.learn.502c52e174a0"),
                        choice -> choice.goTo("warning"))
                .choice("size_shop",
                        DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.choice.browse"),
                        choice -> choice.goTo("size_shop"));
        // Both answers lead to different reaction nodes that rejoin at capacity. The player's pick
        // changes only the line heard and the wait before moving on.
        builder.node("warning")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.warning"), dialogue("warning"))
                .choice("know", DialogueText.translatable("dialogue.incandescentveritycore.pasture.choice.know.57aadaa73454"),
                        choice -> choice.goTo("normal_reaction"))
                .choice("sad", DialogueText.translatable("dialogue.incandescentveritycore.pasture.choice.sad.604ff17bb7fd"),
                        choice -> choice.goTo("strange_reaction"));
        builder.node("normal_reaction")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.normal_reaction"), dialogue("normal_reaction"))
                .delay(9000)
                .autoNext("capacity");
        // Same destination as normal_reaction, but with a longer delay.
        builder.node("strange_reaction")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.strange_reaction"), dialogue("strange_reaction"))
                .delay(10800)
                .autoNext("capacity");
        builder.node("capacity")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.capacity"), dialogue("capacity"))
                .choice("space", DialogueText.translatable("dialogue.incandescentveritycore.pasture.choice.enough_space"),
                        choice -> choice.goTo("space_answer"));
        builder.node("space_answer")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.space_answer"), dialogue("space_answer"))
                .delay(10400)
                .autoNext("breeding");
        builder.node("breeding")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.breeding"), dialogue("breeding"))
                .choice("eggs", DialogueText.translatable("dialogue.incandescentveritycore.pasture.choice.ask_eggs"),
                        choice -> choice.goTo("eggs"));
        builder.node("eggs")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.eggs"), dialogue("eggs"))
                .choice("virtual", DialogueText.translatable("dialogue.incandescentveritycore.pasture.choice.ask_virtual"),
                        choice -> choice.goTo("virtual"));
        builder.node("virtual")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.virtual"), dialogue("virtual"))
                .delay(13200)
                .autoNext("virtual_breeding");
        builder.node("virtual_breeding")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.virtual_breeding"), dialogue("virtual_breeding"))
                .delay(12000)
                .autoNext("storage");
        builder.node("storage")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.storage"), dialogue("storage"))
                .choice("check", DialogueText.translatable("dialogue.incandescentveritycore.pasture.choice.check_storage"),
                        choice -> choice.goTo("gift"));
        // This is the only choice that moves the quest forward: promise runs finishQuest and
        // closes the dialogue. finishQuest rechecks the phase itself, so picking it once the phase
        // is no longer active changes nothing.
        builder.node("gift")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.pasture.gift"), dialogue("gift"))
                .choice("promise", DialogueText.translatable("dialogue.incandescentveritycore.pasture.choice.promise.081a8e807608"), choice -> choice
                        .addEvents((player, npc) -> finishQuest(player))
                        .close());
        // Shop branch. "buy" asks CIVLapilazServiceDialogueSetup to queue the shop opening and
        // closes the dialogue, and "back" returns to start; neither touches quest progress.
        builder.node("size_shop")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.explanation"), dialogue("size_shop"))
                .choice("buy", DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.choice.buy"),
                        choice -> choice
                                .addEvents((player, npc) -> CIVLapilazServiceDialogueSetup.queueShopOpen(player))
                                .close())
                .choice("back", DialogueText.translatable("dialogue.incandescentveritycore.daycare_size_shop.choice.back"),
                        choice -> choice.goTo("start"));

        // Registration happens only after every node is defined, since build() is called on the
        // finished builder.
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /** Accepts the pasture lesson once the wild egg side quest has been handled. */
    public static boolean acceptAfterWildEgg(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (quests.isQuestCompleted(QUEST_ID)) return false;
        return quests.isQuestActive(QUEST_ID)
                || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Returns DIALOGUE_ID only while progress is allowed and the learn phase is active, and null
     * otherwise.
     */
    public static String getClerkDialogueId(ServerPlayer player) {
        return isPhaseActive(player, LEARN_PHASE) ? DIALOGUE_ID : null;
    }

    private static void finishQuest(ServerPlayer player) {
        if (!isPhaseActive(player, LEARN_PHASE)) return;
        // The persistent flag limits the gift to once per player. It is set even when the item is
        // missing from the registry, so a later call never retries the gift.
        if (!CIVPlayerDataManager.receivedPastureQuestReward.get(player)) {
            Item pasture = BuiltInRegistries.ITEM.get(PASTURE);
            // In the default item registry an unknown id resolves to AIR, so this check skips
            // building a stack for an item that is not present.
            if (pasture != Items.AIR) {
                ItemStack stack = new ItemStack(pasture);
                // A false result from addItem means the stack did not fit into the inventory, and
                // the leftover is dropped at the player instead.
                if (!player.addItem(stack)) player.drop(stack, false);
            }
            CIVPlayerDataManager.receivedPastureQuestReward.markTrue(player);
        }
        // Sent on every call that passes the phase check, even when the gift was already given
        // earlier. With a target count of 1, this one notification completes the objective.
        QuestEventManager.notifyCustom(player, LEARN_OBJECTIVE);
    }

    /**
     * Both checks are needed. CIVQuestTracking.canProgress gates any progress on this quest, and
     * getActiveQuest returns null when the quest is not running for this player.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phaseId) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) return false;
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return runtime != null && runtime.isPhaseActive(phaseId);
    }

    /**
     * Places the marker two blocks above the clerk's stored position in Lapilaz City; for example,
     * a clerk at Y 64 gives a marker at Y 66.
     */
    private static MarkSpec daycareMarker() {
        return MarkSpec.of("marker.incandescentveritycore.pasture.59ed39bc3e3a",
                new MarkableObject.DimensionPos(
                        CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                        WorldUtils.daycareClerkLapilazCity.getX(),
                        WorldUtils.daycareClerkLapilazCity.getY() + 2,
                        WorldUtils.daycareClerkLapilazCity.getZ()));
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * For example, dialogue("start") gives "incandescentveritycore:pasture_start", the id passed
     * with each node's text.
     */
    private static String dialogue(String suffix) {
        return id("pasture_" + suffix);
    }
}
