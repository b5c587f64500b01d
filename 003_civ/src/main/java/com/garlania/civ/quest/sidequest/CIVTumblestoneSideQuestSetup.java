/*
 * Runs a five-phase side quest given by the rock gym leader, moved forward by dialogue choices, an
 * advancement event and a periodic tick. register() sets up the dialogue trees and the quest
 * definition. handleLeaderInteraction picks a tree from the active phase, and the choice events in
 * those trees call helpers that force-complete phases or notify custom objectives. The collect
 * phase ends once cobblemon's obtain_tumblestone advancement is done; submitting a stone starts a
 * day wait timer that tickPlayer polls. Per-player flags in CIVPlayerDataManager stop the juju
 * gift, the ready message and the rewards from being given more than once.
 */
package com.garlania.civ.quest.sidequest;

import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestDayWaitTimer;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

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
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVTumblestoneSideQuestSetup {

    /**
     * Public ids are full namespaced strings built by id(), for example
     * incandescentveritycore:side_tumblestone_research, and are what other code and ArcQuestAPI
     * look up.
     */
    public static final String QUEST_ID = id("side_tumblestone_research");
    public static final String REQUEST_DIALOGUE = id("rock_leader_tumblestone_request");
    public static final String COLLECT_REMINDER_DIALOGUE = id("rock_leader_tumblestone_reminder");
    public static final String SUBMIT_DIALOGUE = id("rock_leader_tumblestone_submit");
    public static final String WAITING_DIALOGUE = id("rock_leader_tumblestone_waiting");
    public static final String REWARD_DIALOGUE = id("rock_leader_tumblestone_reward");

    /**
     * Phase ids are plain strings with no namespace; each must match the id given to
     * PhaseBuilder.create and the ids passed to the isPhaseActive checks.
     */
    private static final String REQUEST_PHASE = "accept_tumblestone_request";
    private static final String COLLECT_PHASE = "collect_tumblestone";
    private static final String SUBMIT_PHASE = "submit_tumblestone";
    private static final String WAIT_PHASE = "wait_for_research";
    private static final String REWARD_PHASE = "claim_ancient_ball_reward";
    /**
     * Custom objective ids are namespaced ResourceLocations, each built with a target of 1, and
     * are completed through QuestEventManager.notifyCustom with the same id.
     */
    private static final ResourceLocation REQUEST_OBJECTIVE = resource("accept_tumblestone_request");
    /**
     * This advancement lives in the cobblemon namespace; it is compared against earned advancement
     * ids and also looked up directly on the server for reconciliation.
     */
    private static final ResourceLocation OBTAIN_TUMBLESTONE_ADVANCEMENT =
        ResourceLocation.fromNamespaceAndPath("cobblemon", "obtain_tumblestone");
    private static final ResourceLocation OBTAIN_TUMBLESTONE_OBJECTIVE =
        resource("obtain_tumblestone_advancement");
    private static final ResourceLocation SUBMIT_OBJECTIVE = resource("submit_tumblestone");
    private static final ResourceLocation WAIT_OBJECTIVE = resource("wait_for_tumblestone_research");
    private static final ResourceLocation REWARD_OBJECTIVE = resource("claim_tumblestone_research_reward");

    /**
     * Static-only holder; never instantiated.
     */
    private CIVTumblestoneSideQuestSetup() {
    }

    /**
     * Both steps must run before any leader interaction, because startDialogue returns false when
     * ArcQuestAPI has no tree registered under the requested id.
     */
    public static void register() {
        registerDialogues();
        registerQuest();
        CIVCoreMod.LOGGER.info("[SideQuest] Tumblestone research quest registered");
    }

    private static void registerDialogues() {
        registerRequestDialogue();
        registerCollectReminderDialogue();
        registerSubmitDialogue();
        registerWaitingDialogue();
        registerRewardDialogue();
    }

    /**
     * The request phase completes only on the final depart choice, not on accept, so closing the
     * dialogue earlier leaves the phase active and the next talk restarts from the start node.
     */
    private static void registerRequestDialogue() {
        DialogueTreeBuilder b = DialogueTreeBuilder.create(REQUEST_DIALOGUE)
            .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"));

        b.node("start")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.request_1"),
                dialogueId("request_1"))
            .delay(5000)
            .autoNext("ancient_balls");

        b.node("ancient_balls")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.request_2"),
                dialogueId("request_2"))
            .delay(6200)
            .autoNext("request_help");

        // The accept choice grants the juju and then moves on; the flag check in
        // giveAmethystJujuOnce makes a repeated accept on a later replay harmless.
        b.node("request_help")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.request_3"),
                dialogueId("request_3"))
            .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.choice.accept.9b4c34e2aee5"),
                c -> c.addEvents((p, e) -> giveAmethystJujuOnce(p))
                    .goTo("juju"));

        // Departing here completes the request phase, and finishRequestPhase at once re-checks the
        // advancement in case the player already owns a tumblestone.
        b.node("juju")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.juju"),
                dialogueId("juju"))
            .choice("depart", DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.choice.depart_juju"),
                c -> c.addEvents((p, e) -> finishRequestPhase(p))
                    .close());

        ArcQuestAPI.registerDialogueTree(b.build());
    }

    /**
     * Changes no quest state; it only reminds the player while no stone can be handed in yet.
     */
    private static void registerCollectReminderDialogue() {
        DialogueTreeBuilder b = DialogueTreeBuilder.create(COLLECT_REMINDER_DIALOGUE)
            .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"));

        b.node("start")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.collect_reminder_1"),
                dialogueId("collect_reminder_1"))
            .delay(6400)
            .autoNext("safety");

        b.node("safety")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.collect_reminder_2"),
                dialogueId("collect_reminder_2"))
            .choice("depart", DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.choice.depart.c759b3f600a9"),
                c -> c.close());

        ArcQuestAPI.registerDialogueTree(b.build());
    }

    /**
     * The hand_over choice always moves on to the submitted node, even when submitTumblestone does
     * nothing because the phase is no longer active or the stone has left the inventory.
     */
    private static void registerSubmitDialogue() {
        DialogueTreeBuilder b = DialogueTreeBuilder.create(SUBMIT_DIALOGUE)
            .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"));

        b.node("start")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.submit_1"),
                dialogueId("submit_1"))
            .delay(4200)
            .autoNext("confirm");

        b.node("confirm")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.submit_2"),
                dialogueId("submit_2"))
            .delay(4000)
            .autoNext("research");

        b.node("research")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.submit_3"),
                dialogueId("submit_3"))
            .choice("hand_over", DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.choice.hand_over.5fd386acfbb8"),
                c -> c.addEvents((p, e) -> submitTumblestone(p))
                    .goTo("submitted"));

        // This node and the reward nodes below set their own speaker key instead of the npc name
        // set in the tree header.
        b.node("submitted")
            .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.submitted"),
                dialogueId("submitted"))
            .choice("wait", DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.choice.wait.ed41fa4c00f3"),
                c -> c.close());

        ArcQuestAPI.registerDialogueTree(b.build());
    }

    /**
     * No events: the wait only ends through updateResearchState, which runs on ticks or on a
     * leader interaction.
     */
    private static void registerWaitingDialogue() {
        DialogueTreeBuilder b = DialogueTreeBuilder.create(WAITING_DIALOGUE)
            .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"));

        b.node("start")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.waiting_1"),
                dialogueId("waiting_1"))
            .delay(6200)
            .autoNext("waiting_2");

        b.node("waiting_2")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.waiting_2"),
                dialogueId("waiting_2"))
            .choice("wait", DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.choice.wait.f8e5e81f4ecb"),
                c -> c.close());

        ArcQuestAPI.registerDialogueTree(b.build());
    }

    /**
     * Rewards are handed out on receive, before the phase closes on finish; finishQuest refuses to
     * complete unless the rewards flag is set, so closing the dialogue between the two lets the
     * player come back and finish without getting the items twice.
     */
    private static void registerRewardDialogue() {
        DialogueTreeBuilder b = DialogueTreeBuilder.create(REWARD_DIALOGUE)
            .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"));

        b.node("start")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.reward_1"),
                dialogueId("reward_1"))
            .delay(6400)
            .autoNext("thanks");

        b.node("thanks")
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.reward_2"),
                dialogueId("reward_2"))
            .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.choice.receive.ad76c3a5c5d9"),
                c -> c.addEvents((p, e) -> giveRewardsOnce(p))
                    .goTo("received_balls"));

        b.node("received_balls")
            .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.received_balls"),
                dialogueId("received_balls"))
            .delay(2000)
            .autoNext("received_stones");

        b.node("received_stones")
            .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.received_stones"),
                dialogueId("received_stones"))
            .delay(3000)
            .autoNext("received_magma");

        b.node("received_magma")
            .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
            .say(DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.received_magma"),
                dialogueId("received_magma"))
            .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.tumblestone.choice.finish.1edf4b7a29a3"),
                c -> c.addEvents((p, e) -> finishQuest(p))
                    .close());

        ArcQuestAPI.registerDialogueTree(b.build());
    }

    /**
     * Needs the rock gym chapter quest first and counts as complete once REWARD_PHASE is done.
     * Phases chain request, collect, submit, wait, reward through thenGoTo; the request, submit
     * and reward phases mark the leader. The reward list holds the same items and counts as
     * giveRewardsOnce.
     */
    private static void registerQuest() {
        ArcQuestAPI.registerQuest(
            CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .displayName(QuestText.translatable("quest.incandescentveritycore.tumblestone.301cfdcb5d8c"))
                .description(QuestText.translatable("quest.incandescentveritycore.tumblestone.46a82f805cf2"))
                .requiresQuest(CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(REWARD_PHASE)
                .phase(PhaseBuilder.create(REQUEST_PHASE)
                    .historyImage(CIVQuestHistoryImages.side(QUEST_ID, REQUEST_PHASE))
                    .displayName(QuestText.translatable("quest.incandescentveritycore.tumblestone.cb4c3efed045"))
                    .description(QuestText.translatable("quest.incandescentveritycore.tumblestone.1421de76dace"))
                    .objective(ObjectiveBuilder.custom(REQUEST_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.tumblestone.657316cfeef9")))
                    .grantGuideOnComplete(CIVGuideUnlocks.id("tumblestones"))
                    .thenGoTo(COLLECT_PHASE)
                    .markRelatedObject(leaderMarker()))
                .phase(PhaseBuilder.create(COLLECT_PHASE)
                    .historyImage(CIVQuestHistoryImages.side(QUEST_ID, COLLECT_PHASE))
                    .displayName(QuestText.translatable("quest.incandescentveritycore.tumblestone.40e1b62e8c79"))
                    .description(QuestText.translatable("quest.incandescentveritycore.tumblestone.22dbc7df3bb3"))
                    .objective(ObjectiveBuilder.custom(OBTAIN_TUMBLESTONE_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.tumblestone.edd19ee9c744")))
                    .thenGoTo(SUBMIT_PHASE))
                .phase(PhaseBuilder.create(SUBMIT_PHASE)
                    .historyImage(CIVQuestHistoryImages.side(QUEST_ID, SUBMIT_PHASE))
                    .displayName(QuestText.translatable("quest.incandescentveritycore.tumblestone.06f8a275e7e2"))
                    .description(QuestText.translatable("quest.incandescentveritycore.tumblestone.63a83cafcdac"))
                    .objective(ObjectiveBuilder.custom(SUBMIT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.tumblestone.521ef307fcac")))
                    .thenGoTo(WAIT_PHASE)
                    .markRelatedObject(leaderMarker()))
                .phase(PhaseBuilder.create(WAIT_PHASE)
                    .historyImage(CIVQuestHistoryImages.side(QUEST_ID, WAIT_PHASE))
                    .displayName(QuestText.translatable("quest.incandescentveritycore.tumblestone.720118374d34"))
                    .description(QuestText.translatable("quest.incandescentveritycore.tumblestone.3a524001ce87"))
                    .objective(ObjectiveBuilder.custom(WAIT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.tumblestone.91a7568be841")))
                    .thenGoTo(REWARD_PHASE))
                .phase(PhaseBuilder.create(REWARD_PHASE)
                    .historyImage(CIVQuestHistoryImages.side(QUEST_ID, REWARD_PHASE))
                    .displayName(QuestText.translatable("quest.incandescentveritycore.tumblestone.b04c4e080b25"))
                    .description(QuestText.translatable("quest.incandescentveritycore.tumblestone.be2dac17320f"))
                    .objective(ObjectiveBuilder.custom(REWARD_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.tumblestone.a28bf5963235")))
                    .markRelatedObject(leaderMarker()))
                .reward(CIVQuestRewards.item(CobblemonItems.ANCIENT_ULTRA_BALL, 10))
                .reward(CIVQuestRewards.item(CobblemonItems.TUMBLESTONE, 3))
                .reward(CIVQuestRewards.item(CobblemonItems.BLACK_TUMBLESTONE, 3))
                .reward(CIVQuestRewards.item(CobblemonItems.SKY_TUMBLESTONE, 3))
                .reward(CIVQuestRewards.item(Items.MAGMA_BLOCK, 24))
                .build()
        );
    }

    /**
     * Returns true when the quest is already running, false once it has been completed, and
     * otherwise whatever acceptQuest reports for a fresh accept.
     */
    public static boolean acceptAfterRockGymChapter(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestActive(QUEST_ID)) {
            return true;
        }
        if (data.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        return QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Ignores non-server players and every advancement except obtain_tumblestone; the collect
     * helper then checks for itself that the collect phase is active.
     */
    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!OBTAIN_TUMBLESTONE_ADVANCEMENT.equals(event.getAdvancement().id())) {
            return;
        }
        completeCollectPhaseFromAdvancement(player);
    }

    /**
     * The earn event fires only once, so an advancement gained during the request phase would
     * never advance the collect phase; callers use this to re-check the already completed
     * advancement.
     */
    public static void reconcileAdvancementPhase(ServerPlayer player) {
        completeCollectPhaseFromAdvancement(player);
    }

    /**
     * False means no dialogue fits the current state or the session could not start, and the
     * caller can then handle the interaction in another way.
     */
    public static boolean handleLeaderInteraction(ServerPlayer player, NPCEntity leader) {
        String dialogueId = getLeaderDialogueId(player);
        return dialogueId != null && startDialogue(player, leader, dialogueId);
    }

    /**
     * Picks the leader's tree from the active phase and may advance the quest as a side effect.
     * Example: in the collect phase with the advancement done and a stone carried, the notify
     * moves the quest to submit and SUBMIT_DIALOGUE is returned; if the stone was already used
     * elsewhere, the reminder is returned.
     */
    public static String getLeaderDialogueId(ServerPlayer player) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return null;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        if (quest == null) {
            return null;
        }
        if (quest.isPhaseActive(REQUEST_PHASE)) {
            return REQUEST_DIALOGUE;
        }
        // The phase is read again after the notify, since the advancement check may have just
        // moved the quest on to submit.
        if (quest.isPhaseActive(COLLECT_PHASE)) {
            completeCollectPhaseFromAdvancement(player);
            if (isPhaseActive(player, SUBMIT_PHASE)) {
                return hasTumblestone(player) ? SUBMIT_DIALOGUE : COLLECT_REMINDER_DIALOGUE;
            }
            return COLLECT_REMINDER_DIALOGUE;
        }
        // Any of the three tumblestone kinds counts; without one the player only gets the
        // reminder.
        if (quest.isPhaseActive(SUBMIT_PHASE)) {
            return hasTumblestone(player) ? SUBMIT_DIALOGUE : COLLECT_REMINDER_DIALOGUE;
        }
        // Checking readiness first lets a finished wait open the reward dialogue in the same
        // interaction instead of the waiting text.
        if (quest.isPhaseActive(WAIT_PHASE)) {
            updateResearchState(player);
            return isPhaseActive(player, REWARD_PHASE) ? REWARD_DIALOGUE : WAITING_DIALOGUE;
        }
        if (quest.isPhaseActive(REWARD_PHASE)) {
            return REWARD_DIALOGUE;
        }
        // Reached when the active quest has none of the five phases active.
        return null;
    }

    /**
     * Runs the readiness check only on ticks whose count divides by 20, and only while the wait
     * phase is active.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player.tickCount % 20 != 0) {
            return;
        }
        if (isPhaseActive(player, WAIT_PHASE)) {
            updateResearchState(player);
        }
    }

    /**
     * The phase guard stops a replayed depart choice from completing the phase twice; the
     * advancement check that follows covers players who got a tumblestone before accepting.
     */
    private static void finishRequestPhase(ServerPlayer player) {
        if (isPhaseActive(player, REQUEST_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, REQUEST_PHASE);
            completeCollectPhaseFromAdvancement(player);
        }
    }

    /**
     * Uses isQuestPhaseActive directly, so this check does not go through the canProgress gate
     * that isPhaseActive applies.
     */
    private static void completeCollectPhaseFromAdvancement(ServerPlayer player) {
        if (!isQuestPhaseActive(player, COLLECT_PHASE)) {
            return;
        }

        // The server lookup returns null when no advancement with that id is loaded, and then
        // nothing happens.
        AdvancementHolder advancement = player.server.getAdvancements().get(OBTAIN_TUMBLESTONE_ADVANCEMENT);
        if (advancement == null || !player.getAdvancements().getOrStartProgress(advancement).isDone()) {
            return;
        }

        // One notify meets the collect objective's target of 1, which sends the quest on to the
        // submit phase.
        QuestEventManager.notifyCustom(player, OBTAIN_TUMBLESTONE_OBJECTIVE);
    }

    /**
     * The order is fixed: the stone is removed and the timer started before the phase completes,
     * so the ready times are already stored when the wait phase becomes active and starts being
     * polled.
     */
    private static void submitTumblestone(ServerPlayer player) {
        if (!isPhaseActive(player, SUBMIT_PHASE)) {
            return;
        }

        int slot = findTumblestoneSlot(player);
        if (slot < 0) {
            return;
        }

        // Takes exactly one item from the first slot holding any tumblestone kind, leaving the
        // rest of that stack.
        player.getInventory().removeItem(slot, 1);
        CIVQuestDayWaitTimer.start(player,
            CIVPlayerDataManager.tumblestoneResearchReadyGameTime,
            CIVPlayerDataManager.tumblestoneResearchReadyDayTime);
        QuestProgressHandler.forceCompletePhase(player, QUEST_ID, SUBMIT_PHASE);
    }

    /**
     * Ready when the config skips all time locks or the stored timer has run out. The mine chat
     * message is marked sent only if send returns true, so a failed send is tried again on the
     * next poll. The wait objective is notified on every ready check until the phase moves on and
     * the guard at the top stops it.
     */
    private static void updateResearchState(ServerPlayer player) {
        if (!isPhaseActive(player, WAIT_PHASE)) {
            return;
        }

        if (CIVConfig.isSkipAllTimeLocksEnabled() || CIVQuestDayWaitTimer.isReady(player,
            CIVPlayerDataManager.tumblestoneResearchReadyGameTime,
            CIVPlayerDataManager.tumblestoneResearchReadyDayTime)) {
            if (!CIVPlayerDataManager.sentTumblestoneResearchReady.get(player)
                && CIVMineChatDialogs.send(player, CIVMineChatDialogs.Sequence.TUMBLESTONE_RESEARCH_READY)) {
                CIVPlayerDataManager.sentTumblestoneResearchReady.markTrue(player);
            }
            QuestEventManager.notifyCustom(player, WAIT_OBJECTIVE);
        }
    }

    /**
     * The flag is set after all five items are handed out, so a second receive choice gives
     * nothing more.
     */
    private static void giveRewardsOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedTumblestoneResearchRewards.get(player)) {
            return;
        }

        giveItem(player, new ItemStack(CobblemonItems.ANCIENT_ULTRA_BALL, 10));
        giveItem(player, new ItemStack(CobblemonItems.TUMBLESTONE, 3));
        giveItem(player, new ItemStack(CobblemonItems.BLACK_TUMBLESTONE, 3));
        giveItem(player, new ItemStack(CobblemonItems.SKY_TUMBLESTONE, 3));
        giveItem(player, new ItemStack(Items.MAGMA_BLOCK, 24));
        CIVPlayerDataManager.receivedTumblestoneResearchRewards.markTrue(player);
    }

    /**
     * The juju item belongs to another mod; the item registry returns AIR for an unknown id, and
     * then nothing is given and the flag stays unset.
     */
    private static void giveAmethystJujuOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedTumblestoneAmethystJuju.get(player)) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("easy_emerald", "amethyst_juju"));
        if (item != Items.AIR) {
            giveItem(player, new ItemStack(item));
            CIVPlayerDataManager.receivedTumblestoneAmethystJuju.markTrue(player);
        }
    }

    /**
     * Completes the reward phase, and so the quest under its SPECIFIC_PHASE policy, but only after
     * the reward items were actually handed out.
     */
    private static void finishQuest(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedTumblestoneResearchRewards.get(player)) {
            return;
        }
        if (isPhaseActive(player, REWARD_PHASE)) {
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, REWARD_PHASE);
        }
    }

    /**
     * Scans every inventory slot in index order and returns the first one holding any of the three
     * tumblestone kinds, or -1 when none is found.
     */
    private static int findTumblestoneSlot(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(CobblemonItems.TUMBLESTONE)
                || stack.is(CobblemonItems.BLACK_TUMBLESTONE)
                || stack.is(CobblemonItems.SKY_TUMBLESTONE)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasTumblestone(ServerPlayer player) {
        return findTumblestoneSlot(player) >= 0;
    }

    /**
     * Wraps the phase check with CIVQuestTracking.canProgress, so every state change driven by
     * dialogue or ticks is held back while progress is blocked.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phaseId) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return false;
        }
        return isQuestPhaseActive(player, phaseId);
    }

    private static boolean isQuestPhaseActive(ServerPlayer player, String phaseId) {
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    /**
     * Succeeds only when the tree is registered and the session manager returns a non-null session
     * for this player and entity.
     */
    private static boolean startDialogue(ServerPlayer player, Entity leader, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(
            player, leader, dialogueId, new DialogueContext()) != null;
    }

    /**
     * Player.addItem shrinks the stack by what fits, so when the inventory is full only the part
     * that is left is dropped at the player's position.
     */
    private static void giveItem(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Points at the first rock gym leader's position in the gyms dimension, raised by 2 blocks on
     * the Y axis.
     */
    private static MarkSpec leaderMarker() {
        return MarkSpec.of("entity.incandescentveritycore.rock_gym_leader",
            new MarkableObject.DimensionPos(
                CIVDimensions.GYMS_LEVEL_KEY,
                WorldUtils.rockGymLeader1Gyms.getX(),
                WorldUtils.rockGymLeader1Gyms.getY() + 2,
                WorldUtils.rockGymLeader1Gyms.getZ()
            )
        );
    }

    /**
     * Namespaced ResourceLocation for objective ids.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Builds the string form namespace:path used for quest and dialogue tree ids.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Example: request_1 becomes incandescentveritycore:tumblestone_side_request_1, used as the id
     * of each spoken dialogue line.
     */
    private static String dialogueId(String path) {
        return id("tumblestone_side_" + path);
    }
}
