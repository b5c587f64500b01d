/*
 * Defines the grass-gym story chapter's quest and all of its dialogue trees, then runs the chapter
 * at run time from dialogue choices, battle events and per-player ticks. Dialogue choice events
 * notify objectives or force-complete quest phases. The phase reported by isPhaseActive then
 * decides which tree an NPC offers and whether a handler acts at all. Battles and follow-up
 * dialogues are not started at once: they are queued per player in PENDING_BATTLES or
 * PENDING_DIALOGUES, the camera is focused, and tickPlayer counts down and starts them later.
 * Temporary leader trainers spawned for a battle are recorded in TRAINER_OWNERS so that battle
 * start, victory, flee and cleanup can match them to their player and discard them.
 */
package com.garlania.civ.quest.chapter3;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.sidequest.CIVAutoBattleTutorialSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVBerryCollectorSideQuestSetup;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVGrassGymChapterSetup {
    public static final String CHAPTER_DISPLAY_NAME = "新芽之章";
    public static final String GRASS_GYM_LEADER_DISPLAY_NAME = "草系道馆主：草间拓真";
    /**
     * Full "namespace:path" string used as the quest id in every ArcQuest call. It is built by
     * id(), so it reads "incandescentveritycore:chapter3_grass_gym".
     */
    public static final String GRASS_GYM_CHAPTER_QUEST = id("chapter3_grass_gym");
    /**
     * NPC class that identifies a grass leader trainer. isGrassGymLeader matches battle actors
     * against it, and spawnGrassBattleTrainer spawns the temporary battle trainer with it, so both
     * sides of a battle agree on what counts as the leader.
     */
    public static final ResourceLocation GRASS_GYM_LEADER_1_NPC_CLASS_ID = resource("grass_gym_leader_1_gyms");

    /**
     * Tree ids picked per player by getGuideDialogueId and getLeaderDialogueId. The loss, rematch,
     * victory and intro ids are also compared in isDialogueRelevant and onDialogueEnded, so
     * renaming one changes that routing as well.
     */
    public static final String GUIDE_INTRO_DIALOGUE = id("grass_gym_guide_intro");
    public static final String GUIDE_REPEAT_DIALOGUE = id("grass_gym_guide_repeat");
    public static final String GUIDE_AFTER_BADGE_DIALOGUE = id("grass_gym_guide_after_badge");
    public static final String LEADER_INTRO_DIALOGUE = id("grass_gym_leader_intro");
    public static final String LEADER_REMATCH_DIALOGUE = id("grass_gym_leader_rematch");
    public static final String LEADER_LOSS_DIALOGUE = id("grass_gym_leader_loss");
    public static final String LEADER_VICTORY_DIALOGUE = id("grass_gym_leader_victory");
    public static final String LEADER_RETURN_TO_LAPILAZ_DIALOGUE = id("grass_gym_leader_return_to_lapilaz");
    public static final String LEADER_AFTER_BADGE_DIALOGUE = id("grass_gym_leader_after_badge");
    public static final String DOCTOR3_REPORT_DIALOGUE = id("grass_gym_doctor3_report");

    /**
     * Custom objective ids, each registered with a required count of 1. A single
     * QuestEventManager.notifyCustom with the same id satisfies it; the ids without a notify call
     * here are passed by forcing their phase complete instead.
     */
    public static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("enter_gyms_for_grass_challenge");
    public static final ResourceLocation DEFEAT_GRASS_LEADER_OBJECTIVE = resource("defeat_grass_gym_leader");
    private static final ResourceLocation HEAR_GUIDE_OBJECTIVE = resource("hear_grass_gym_guide");
    private static final ResourceLocation ACCEPT_CHALLENGE_OBJECTIVE = resource("accept_grass_gym_challenge");
    private static final ResourceLocation CLAIM_REWARD_OBJECTIVE = resource("claim_grass_gym_reward");
    private static final ResourceLocation RETURN_TO_LAPILAZ_OBJECTIVE = resource("return_to_lapilaz_with_grass_leader");
    private static final ResourceLocation REPORT_BADGE_OBJECTIVE = resource("report_second_badge");

    /**
     * Splash texture shown when the talk_guide phase starts, with the quest splash presentation
     * switched on for that phase.
     */
    private static final ResourceLocation CHAPTER_SPLASH =
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/splash/grass_gym.png");
    /**
     * Queued dialogue per player UUID. Each player holds at most one entry, so a later
     * queueDialogue overwrites an earlier one. The concurrent map supplies the conditional replace
     * and remove used by the tick loop.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Queued leader battle per player UUID, with the same one-entry and overwrite-on-queue rule as
     * PENDING_DIALOGUES.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Maps a temporary trainer's entity UUID to the UUID of the player it was spawned for.
     * canStartTrainerBattle compares the stored owner with the battling player, and the discard
     * calls remove a player's trainers through this map.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * Ticks between focusing the camera and starting the queued dialogue or battle. With the
     * countdown in the tick loops, a freshly focused entry fires on its 28th tick call.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * Position the player is teleported to before the leader battle starts, passed together with
     * the spawned trainer.
     */
    private static final BlockPos GRASS_LEADER_PLAYER_BATTLE_POS =
            new BlockPos(-156, 57, -139);
    private CIVGrassGymChapterSetup() {
    }

    /**
     * Registers ten dialogue trees (three guide, six leader, one doctor) and then the chapter
     * quest. startDialogue finds nothing until these registrations have run.
     */
    public static void register() {
        registerGuideDialogues();
        registerLeaderDialogues();
        registerDoctorDialogue();
        registerChapterQuest();
        CIVCoreMod.LOGGER.info("[GrassGym] Chapter quest and dialogues registered");
    }

    /**
     * Binds the guide entity type to the intro tree id. getGuideDialogueId is what chooses between
     * the intro, repeat and after-badge trees by the player's progress.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.GRASS_GYM_GUIDE_1_GYMS.get(), GUIDE_INTRO_DIALOGUE);
    }

    /**
     * Builds the three guide trees. The intro runs start → siblings → a chain of timed nodes →
     * ready. At ready, taking the water grants it once and moves to received_water, whose continue
     * choice completes talk_guide. The repeat and after-badge trees are single nodes that close,
     * each with the difficulty choice attached.
     */
    private static void registerGuideDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(GUIDE_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.38afe661eeb2"));
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_welcome"),
                        dialogueId("guide_welcome"))
                .choice("same_person",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.same_person.84bea2c8cac4"),
                        choice -> choice.goTo("siblings"));
        // Called straight after node("start") is opened, so the difficulty choice is added while
        // start is the builder's current node. addNodes further down is given "start" too.
        CIVDifficultyDialogue.addChoiceToCurrentNode(intro);

        intro.node("siblings")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_siblings"),
                        dialogueId("guide_siblings"))
                .choice("nine",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.nine.e5d00f8db6fb"),
                        choice -> choice.goTo("normal"));
        // Timed node: it says its line, then moves to the autoNext target after the given delay
        // without offering a choice. The same pattern repeats through the chain to "ready".
        intro.node("normal")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_normal"),
                        dialogueId("guide_normal")).delay(5800).autoNext("important");
        intro.node("important")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_important"),
                        dialogueId("guide_important")).delay(4800).autoNext("character");
        intro.node("character")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_character"),
                        dialogueId("guide_character")).delay(5800).autoNext("weakness");
        intro.node("weakness")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_weakness"),
                        dialogueId("guide_weakness")).delay(5400).autoNext("ready");
        intro.node("ready")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_ready"),
                        dialogueId("guide_ready"))
                .choice("receive_water",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.receive_water.e87612217d89"),
                        choice -> choice.addEvents((player, npc) -> giveGuideRewardOnce(player))
                                .goTo("received_water"));
        intro.node("received_water")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_received_water"),
                        dialogueId("guide_received_water"))
                .choice("continue",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.continue.1fc1afc5c55e"),
                        choice -> choice.addEvents((player, npc) -> finishGuideIntro(player)).close());
        CIVDifficultyDialogue.addNodes(intro, "start");
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(GUIDE_REPEAT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.38afe661eeb2"));
        repeat.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_repeat"),
                        dialogueId("guide_repeat"))
                .choice("understood",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.understood.c67b9bbd48a4"),
                        choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(repeat);
        CIVDifficultyDialogue.addNodes(repeat, "start");
        ArcQuestAPI.registerDialogueTree(repeat.build());

        DialogueTreeBuilder afterBadge = DialogueTreeBuilder.create(GUIDE_AFTER_BADGE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.38afe661eeb2"));
        afterBadge.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.guide_after_badge"),
                        dialogueId("guide_after_badge"))
                .choice("thanks",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.thanks.de16fd7ee5cd"),
                        choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(afterBadge);
        CIVDifficultyDialogue.addNodes(afterBadge, "start");
        ArcQuestAPI.registerDialogueTree(afterBadge.build());
    }

    /**
     * Builds the six leader trees. The intro's begin choice completes talk_leader, and the quest
     * moves on to battle_leader. The first battle is queued by onDialogueEnded once the tree has
     * closed, not inside the choice. The rematch tree queues a battle directly, and the loss,
     * return and after-badge trees mostly just close.
     */
    private static void registerLeaderDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(LEADER_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.grass_gym_leader"));
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_welcome"),
                        dialogueId("leader_welcome")).delay(5600).autoNext("garden");
        intro.node("garden")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_garden"),
                        dialogueId("leader_garden"))
                .choice("peaceful",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.peaceful.cea5736f9fae"),
                        choice -> choice.goTo("roots"));
        intro.node("roots")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_roots"),
                        dialogueId("leader_roots")).delay(5600).autoNext("patience");
        intro.node("patience")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_patience"),
                        dialogueId("leader_patience")).delay(5800).autoNext("seasons");
        intro.node("seasons")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_seasons"),
                        dialogueId("leader_seasons")).delay(5200).autoNext("challenge");
        intro.node("challenge")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_challenge"),
                        dialogueId("leader_challenge"))
                .choice("begin",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.begin.2bcb665ac864"),
                        choice -> choice.addEvents((player, npc) -> acceptLeaderBattle(player)).close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTree rematch = DialogueTreeBuilder.create(LEADER_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.grass_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_rematch"),
                        dialogueId("leader_rematch"))
                .choice("again",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.again.4c783df4fc0e"),
                        choice -> choice.addEvents((player, npc) -> queueTrainerBattle(player)).close())
                .choice("later",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.later.13ed788b3193"),
                        choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(rematch);

        // Loss tree, queued by finishLeaderBattle after a defeat or a flee. It only closes, so
        // battle_leader stays active and the leader offers the rematch tree next.
        DialogueTree loss = DialogueTreeBuilder.create(LEADER_LOSS_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.grass_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_loss_1"),
                        dialogueId("leader_loss_1")).delay(5000).autoNext("rest")
                .node("rest")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_loss_2"),
                        dialogueId("leader_loss_2"))
                .choice("return",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.return.afa46e4e2ed2"),
                        choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(loss);

        // Victory tree, queued by finishLeaderBattle after a win. The receive choice grants the
        // leader rewards, timed nodes play out, and the final continue choice claims the phase.
        DialogueTreeBuilder victory = DialogueTreeBuilder.create(LEADER_VICTORY_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.grass_gym_leader"));
        victory.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_victory_1"),
                        dialogueId("leader_victory_1")).delay(4600).autoNext("admit");
        victory.node("admit")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_victory_2"),
                        dialogueId("leader_victory_2")).delay(3800).autoNext("healing_card");
        victory.node("healing_card")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_healing_card"),
                        dialogueId("leader_healing_card"))
                .choice("receive",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.receive.3d4415e78632"),
                        choice -> choice.addEvents((player, npc) -> giveLeaderRewardsOnce(player))
                                .goTo("received_rewards"));
        victory.node("received_rewards")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_received_rewards"),
                        dialogueId("leader_received_rewards")).delay(3200).autoNext("money_received");
        victory.node("money_received")
                .say(CIVGymMoneyRewards.receivedDialogue(2),
                        dialogueId("leader_money_received")).delay(2400).autoNext("bond");
        victory.node("bond")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_bond"),
                        dialogueId("leader_bond")).delay(7400).autoNext("unlocked");
        victory.node("unlocked")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_unlocked"),
                        dialogueId("leader_unlocked"))
                .choice("continue",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.continue.de62505c8146"),
                        choice -> choice.addEvents((player, npc) -> claimLeaderRewards(player)).close());
        ArcQuestAPI.registerDialogueTree(victory.build());

        // Offered while return_to_lapilaz is active. Declining only closes the tree, so the phase
        // stays active and the leader offers this tree again.
        DialogueTree returnToLapilaz = DialogueTreeBuilder.create(LEADER_RETURN_TO_LAPILAZ_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.grass_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_return_to_lapilaz"),
                        dialogueId("leader_return_to_lapilaz"))
                .choice("accept_return",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.accept_return.5fabf04302e7"),
                        choice -> choice.addEvents((player, npc) -> returnToLapilaz(player)).close())
                .choice("decline_return",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.decline_return.af1baf9bf0fa"),
                        choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(returnToLapilaz);

        // Fallback leader tree once no phase or side-quest tree applies.
        DialogueTree afterBadge = DialogueTreeBuilder.create(LEADER_AFTER_BADGE_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.grass_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.leader_after_badge"),
                        dialogueId("leader_after_badge"))
                .choice("goodbye",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.goodbye.c67b9bbd48a4"),
                        choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(afterBadge);
    }

    /**
     * Builds the doctor's report tree: an opening choice, a chain of timed nodes, a receive choice
     * that hands out the six power items once, and a finish choice that completes report_badge,
     * the quest's completion phase.
     */
    private static void registerDoctorDialogue() {
        DialogueTreeBuilder doctor = DialogueTreeBuilder.create(DOCTOR3_REPORT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        doctor.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_worry",
                        DialogueText.DialogueArg.playerName()), dialogueId("doctor_worry"))
                .choice("second_badge",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.second_badge.54e1f9cb35b4"),
                        choice -> choice.goTo("surprised"));
        doctor.node("surprised")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_surprised"),
                        dialogueId("doctor_surprised")).delay(5200).autoNext("growth");
        doctor.node("growth")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_growth"),
                        dialogueId("doctor_growth")).delay(5800).autoNext("tools");
        doctor.node("tools")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_tools"),
                        dialogueId("doctor_tools")).delay(5800).autoNext("purpose");
        doctor.node("purpose")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_purpose"),
                        dialogueId("doctor_purpose")).delay(6000).autoNext("lens_weight");
        doctor.node("lens_weight")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_lens_weight"),
                        dialogueId("doctor_lens_weight")).delay(6000).autoNext("bracer_belt");
        doctor.node("bracer_belt")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_bracer_belt"),
                        dialogueId("doctor_bracer_belt")).delay(6000).autoNext("band_anklet");
        doctor.node("band_anklet")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_band_anklet"),
                        dialogueId("doctor_band_anklet")).delay(6200).autoNext("choose_tool");
        doctor.node("choose_tool")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_choose_tool"),
                        dialogueId("doctor_choose_tool"))
                .choice("receive",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.receive.9a5e2c492090"),
                        choice -> choice.addEvents((player, npc) -> giveDoctorRewardsOnce(player))
                                .goTo("received_tools"));
        doctor.node("received_tools")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_received_tools"),
                        dialogueId("doctor_received_tools")).delay(5800).autoNext("encourage");
        doctor.node("encourage")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_encourage"),
                        dialogueId("doctor_encourage")).delay(4400).autoNext("hesitate");
        doctor.node("hesitate")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_hesitate"),
                        dialogueId("doctor_hesitate")).delay(1400).autoNext("nothing");
        doctor.node("nothing")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.doctor_nothing"),
                        dialogueId("doctor_nothing"))
                .choice("finish",
                        DialogueText.translatable("dialogue.incandescentveritycore.grass_gym.choice.finish.04be74d6657f"),
                        choice -> choice.addEvents((player, npc) -> finishDoctorReport(player)).close());
        ArcQuestAPI.registerDialogueTree(doctor.build());
    }

    /**
     * Builds the chapter quest. It needs the rock gym chapter first and completes when
     * report_badge completes. Phases run enter_gyms → talk_guide → grass minion phases from
     * CIVGymMinionSetup → talk_leader → battle_leader → claim_reward → return_to_lapilaz and
     * report_badge. Each objective is met by one notify or by a forced phase completion from a
     * dialogue handler.
     */
    private static void registerChapterQuest() {
        QuestBuilder quest = CIVQuestBuilder.create(GRASS_GYM_CHAPTER_QUEST)
                .category(QuestCategory.ARCHON)
                .sortOrder(30)
                .themeColor(ChatFormatting.GOLD)
                .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.grass_gym.title", 23))
                .description(QuestText.translatable("quest.incandescentveritycore.grass_gym.description"))
                .requiresQuest(ResourceLocation.parse(CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST))
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase("report_badge")
                .phase(PhaseBuilder.create("enter_gyms")
                        .historyImage(historyImage("enter_gyms"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.grass_gym.04d156f0d72e"))
                        .description(QuestText.translatable("quest.incandescentveritycore.grass_gym.5b5ee1d62ddc"))
                        .objective(ObjectiveBuilder.custom(ENTER_GYMS_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.grass_gym.77f9b26cea1d")))
                        .thenGoTo("talk_guide"))
                .phase(CIVGymMinionSetup.connectAfterGuide(PhaseBuilder.create("talk_guide")
                        .historyImage(historyImage("talk_guide"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.grass_gym.d44ae02cbe5c"))
                                .description(CIVQuestBuilder.withGymGuideDimensionHint(
                                        QuestText.translatable("quest.incandescentveritycore.grass_gym.6ff0eed66b99")))
                                .startSplash(CHAPTER_SPLASH)
                                .useQuestSplashPresentation(true)
                        .objective(ObjectiveBuilder.custom(HEAR_GUIDE_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.grass_gym.25201dd54037")))
                                .markRelatedObject(marker("marker.incandescentveritycore.grass_gym.35217b26d117",
                                        CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.grassGymGuide1Gyms)),
                        CIVGymMinionSetup.Gym.GRASS));
        // Called after talk_guide is added and before talk_leader, so the minion phases sit
        // between the guide and the leader in build order. historyImage is passed so those phases
        // use this chapter's image path.
        CIVGymMinionSetup.addQuestPhases(quest, CIVGymMinionSetup.Gym.GRASS, CIVGrassGymChapterSetup::historyImage);
        ArcQuestAPI.registerQuest(quest
        .phase(CIVGymMinionSetup.gateLeaderPhase(PhaseBuilder.create("talk_leader")
                                .historyImage(historyImage("talk_leader"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.grass_gym.4f30e9cbfeb5"))
                .description(QuestText.translatable("quest.incandescentveritycore.grass_gym.cf3b542ba207"))
                .objective(ObjectiveBuilder.custom(ACCEPT_CHALLENGE_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.grass_gym.8624739d28af")))
                .thenGoTo("battle_leader")
                                .markRelatedObject(marker(
                                        "entity.incandescentveritycore.grass_gym_leader",
                                        CIVDimensions.GYMS_LEVEL_KEY,
                                        WorldUtils.grassGymLeader1Gyms)),
                        CIVGymMinionSetup.Gym.GRASS))
                .phase(PhaseBuilder.create("battle_leader")
                        .historyImage(historyImage("battle_leader"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.grass_gym.bbc617f021ac"))
                        .description(QuestText.translatable("quest.incandescentveritycore.grass_gym.1884fee107d4"))
                        .objective(ObjectiveBuilder.custom(DEFEAT_GRASS_LEADER_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.grass_gym.32faaee143dc")))
                        .thenGoTo("claim_reward")
                        .markRelatedObject(marker(
                                "entity.incandescentveritycore.grass_gym_leader",
                                CIVDimensions.GYMS_LEVEL_KEY,
                                WorldUtils.grassGymLeader1Gyms)))
                .phase(PhaseBuilder.create("claim_reward")
                        .historyImage(historyImage("claim_reward"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.grass_gym.54bd68eb753b"))
                        .description(QuestText.translatable("quest.incandescentveritycore.grass_gym.45a1a6382146"))
                        .objective(ObjectiveBuilder.custom(CLAIM_REWARD_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.grass_gym.f0449b388965")))
                        .thenGoTo("return_to_lapilaz")
                        .thenGoTo("report_badge")
                        .markRelatedObject(marker(
                                "entity.incandescentveritycore.grass_gym_leader",
                                CIVDimensions.GYMS_LEVEL_KEY,
                                WorldUtils.grassGymLeader1Gyms)))
                .phase(PhaseBuilder.create("return_to_lapilaz")
                        .historyImage(historyImage("return_to_lapilaz"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.grass_gym.6c4af6042287"))
                        .description(QuestText.translatable("quest.incandescentveritycore.grass_gym.5e45217b1820"))
                        .objective(ObjectiveBuilder.custom(RETURN_TO_LAPILAZ_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.grass_gym.d7d211484bcc"))
                                .optional())
                        .markRelatedObject(marker(
                                "entity.incandescentveritycore.grass_gym_leader",
                                CIVDimensions.GYMS_LEVEL_KEY,
                                WorldUtils.grassGymLeader1Gyms)))
                .phase(PhaseBuilder.create("report_badge")
                        .historyImage(historyImage("report_badge"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.grass_gym.52d63d5e19e1"))
                        .description(QuestText.translatable("quest.incandescentveritycore.grass_gym.0b3c6b752f19"))
                        .objective(ObjectiveBuilder.custom(REPORT_BADGE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.grass_gym.5208034147a3")))
                .grantGuideOnComplete(CIVGuideUnlocks.id("pokemon_stats"))
                .grantGuideOnComplete(CIVGuideUnlocks.id("power_items"))
                .markRelatedObject(marker(
                "marker.incandescentveritycore.grass_gym.1c68887aa085",
                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                WorldUtils.profGarlania3ResearchInstitute)))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "fresh_water"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("badgebox", "grass_badge"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "healing_app_sd_card"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblemon", "power_lens"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblemon", "power_weight"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblemon", "power_bracer"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblemon", "power_belt"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblemon", "power_band"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblemon", "power_anklet"), 1))
                .reward(CIVQuestRewards.text("reward.incandescentveritycore.grass_gym.auto_battle"))
                .build());
    }

    /**
     * Accepts the quest when it is neither active nor done, then refreshes quest entity
     * visibility. If the player is already in the gyms dimension, enter_gyms is completed right
     * here.
     */
    public static void startChapterQuest(ServerPlayer player) {
        acceptIfNeeded(player, GRASS_GYM_CHAPTER_QUEST);
        CIVQuestEntityVisibility.refresh(player);
        // Checks canProgress first, so a quest that could not be accepted or cannot progress is
        // left untouched.
        if (CIVQuestTracking.canProgress(player, GRASS_GYM_CHAPTER_QUEST)
                && CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            completeEnterGyms(player);
        }
    }

    /**
     * Does nothing unless enter_gyms is active, so gym entries after that phase, or before the
     * quest is accepted, have no effect.
     */
    public static void completeEnterGyms(ServerPlayer player) {
        if (!isPhaseActive(player, "enter_gyms")) {
            return;
        }
        QuestEventManager.notifyCustom(player, ENTER_GYMS_OBJECTIVE);
    }

    /**
     * The rewards flag is checked before any phase. After the leader rewards are granted the guide
     * always gives the after-badge tree; before that, talk_guide gives the intro and any other
     * state gives the repeat tree.
     */
    public static String getGuideDialogueId(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedGrassGymRewards.get(player)) {
            return GUIDE_AFTER_BADGE_DIALOGUE;
        }
        return isPhaseActive(player, "talk_guide") ? GUIDE_INTRO_DIALOGUE : GUIDE_REPEAT_DIALOGUE;
    }

    public static boolean isGrassGymLeader(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, GRASS_GYM_LEADER_1_NPC_CLASS_ID);
    }

    /**
     * Returns the first match in order: a blocked tree from the minion gate, each leader phase,
     * the berry side quest, then the after-badge fallback. For example, during battle_leader the
     * rematch tree is offered, and during claim_reward the victory tree is offered.
     */
    public static String getLeaderDialogueId(ServerPlayer player) {
        String blocked = CIVGymMinionSetup.getLeaderBlockedDialogueId(player, GRASS_GYM_CHAPTER_QUEST);
        if (blocked != null) {
            return blocked;
        }
        if (isPhaseActive(player, "talk_leader")) return LEADER_INTRO_DIALOGUE;
        if (isPhaseActive(player, "battle_leader")) return LEADER_REMATCH_DIALOGUE;
        if (isPhaseActive(player, "claim_reward")) return LEADER_VICTORY_DIALOGUE;
        if (isPhaseActive(player, "return_to_lapilaz")) return LEADER_RETURN_TO_LAPILAZ_DIALOGUE;
        String sideQuest = CIVBerryCollectorSideQuestSetup.getLeaderDialogueId(player);
        return sideQuest != null ? sideQuest : LEADER_AFTER_BADGE_DIALOGUE;
    }

    /**
     * Allows a battle only if it has exactly one player, the NPC is of the leader class,
     * TRAINER_OWNERS records that NPC as spawned for that same player, and battle_leader is
     * active.
     */
    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        if (!isGrassGymLeader(npc) || event.getBattle().getPlayers().size() != 1) return false;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        return player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))
                && isPhaseActive(player, "battle_leader");
    }

    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        NPCEntity trainer = findTrainer(event.getBattle().getActors());
        // Battles without a grass leader, or with more than one player, are ignored.
        if (trainer == null || event.getBattle().getPlayers().size() != 1) return;
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        // A trainer spawned for another player never advances this player's quest.
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) return;
        // Collects every player UUID on every winning side and checks whether this player is among
        // them. If not, the battle counts as a loss.
        boolean playerWon = event.getWinners().stream()
                .flatMap(winner -> {
                    List<UUID> ids = new ArrayList<>();
                    winner.getPlayerUUIDs().forEach(ids::add);
                    return ids.stream();
                })
                .anyMatch(player.getUUID()::equals);
        // Rewards and dialogue are decided first; only afterwards are the player's temporary
        // trainers discarded.
        finishLeaderBattle(player, trainer, playerWon);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    public static void handleTrainerBattleFled(BattleFledEvent event) {
        // The fleeing actor may not resolve to a player entity; in that case nothing is done.
        ServerPlayer player = event.getPlayer().getEntity();
        if (player == null) return;
        NPCEntity trainer = findTrainer(event.getBattle().getActors());
        if (trainer == null || !StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) return;
        // Fleeing counts as a loss: the loss tree is queued and the phase stays battle_leader.
        finishLeaderBattle(player, trainer, false);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    private static NPCEntity findTrainer(Iterable<?> actors) {
        return StoryTrainerUtils.findNpcTrainer(actors, CIVGrassGymChapterSetup::isGrassGymLeader);
    }

    /**
     * Acts only during battle_leader. A win records the first-victory milestone and notifies the
     * defeat objective. If that moved the quest on to claim_reward, rewards are granted at once
     * and the victory tree is queued. A loss queues the loss tree.
     */
    private static void finishLeaderBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        if (!isPhaseActive(player, "battle_leader")) return;
        if (won) {
            CIVAllHardClearTracker.recordFirstVictory(player, CIVAllHardClearTracker.Milestone.GRASS_GYM);
            QuestEventManager.notifyCustom(player, DEFEAT_GRASS_LEADER_OBJECTIVE);
            // Rechecked after the notify, because only a completed objective puts the quest into
            // claim_reward.
            if (isPhaseActive(player, "claim_reward")) {
                giveLeaderRewardsOnce(player);
                queueDialogue(player, findLeaderActor(player), LEADER_VICTORY_DIALOGUE);
            }
        } else {
            queueDialogue(player, findLeaderActor(player), LEADER_LOSS_DIALOGUE);
        }
    }

    /**
     * Runs for every ended dialogue. Only the leader intro, ended after acceptLeaderBattle has
     * moved the quest to battle_leader, queues the first battle here.
     */
    public static void onDialogueEnded(DialogueEndedEvent event) {
        if (LEADER_INTRO_DIALOGUE.equals(event.getDialogueId())
                && isPhaseActive(event.getPlayer(), "battle_leader")) {
            queueTrainerBattle(event.getPlayer());
        }
    }

    /**
     * Dialogue is ticked before battle. Both countdowns pause while the player is in any dialogue.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickPendingDialogue(player);
        tickPendingBattle(player);
    }

    /**
     * Drops both queued entries and discards the player's temporary trainers. It needs only the
     * UUID, so it works without the player entity.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_DIALOGUES.remove(playerId);
        PENDING_BATTLES.remove(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }

    private static void finishGuideIntro(ServerPlayer player) {
        // Forcing completion only from talk_guide means replaying the intro later never skips
        // another phase.
        if (!isPhaseActive(player, "talk_guide")) return;
        QuestProgressHandler.forceCompletePhase(player, GRASS_GYM_CHAPTER_QUEST, "talk_guide");
    }

    /**
     * The flag is set after the give attempt. If the item is missing from the registry,
     * giveRegistryItem logs and returns, and the flag is still set.
     */
    private static void giveGuideRewardOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedGrassGymFreshWater.get(player)) return;
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "fresh_water"));
        CIVPlayerDataManager.receivedGrassGymFreshWater.markTrue(player);
    }

    /**
     * Only completes talk_leader; onDialogueEnded queues the battle once the dialogue has closed.
     */
    private static void acceptLeaderBattle(ServerPlayer player) {
        if (isPhaseActive(player, "talk_leader")) {
            QuestProgressHandler.forceCompletePhase(player, GRASS_GYM_CHAPTER_QUEST, "talk_leader");
        }
    }

    /**
     * The badge, the card and the money are gated by receivedGrassGymRewards, whose markTrue runs
     * through CIVLevelCapUnlockNotifier.runUnlock. The auto-battle and quick-battle flags are
     * handled separately, so every call makes sure both are set even after the rewards were given.
     */
    private static void giveLeaderRewardsOnce(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedGrassGymRewards.get(player)) {
            giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("badgebox", "grass_badge"));
            giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "healing_app_sd_card"));
            CIVGymMoneyRewards.grant(player, 2);
            CIVLevelCapUnlockNotifier.runUnlock(player, () -> CIVPlayerDataManager.receivedGrassGymRewards.markTrue(player));
        }
        if (!CIVPlayerDataManager.canUseAutoBattle.get(player)) {
            CIVPlayerDataManager.canUseAutoBattle.markTrue(player);
        }
        if (!CIVPlayerDataManager.canUseQuickBattle.get(player)) {
            CIVPlayerDataManager.canUseQuickBattle.markTrue(player);
        }
    }

    /**
     * Grants any leader rewards still missing while claim_reward is active or after the quest is
     * complete. For a player whose flag is already set, only the two battle flags are rechecked.
     */
    public static void reconcilePendingLeaderRewards(ServerPlayer player) {
        if (isPhaseActive(player, "claim_reward")
                || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(GRASS_GYM_CHAPTER_QUEST)) {
            giveLeaderRewardsOnce(player);
        }
    }

    /**
     * Rewards are ensured before the phase is force-completed. The tutorial side quest is accepted
     * only after that.
     */
    private static void claimLeaderRewards(ServerPlayer player) {
        if (!isPhaseActive(player, "claim_reward")) return;
        giveLeaderRewardsOnce(player);
        QuestProgressHandler.forceCompletePhase(player, GRASS_GYM_CHAPTER_QUEST, "claim_reward");
        CIVAutoBattleTutorialSideQuestSetup.acceptAfterBattleFeaturesUnlocked(player);
    }

    /**
     * The objective is notified before the teleport, while the player is still in the gym.
     */
    private static void returnToLapilaz(ServerPlayer player) {
        if (!isPhaseActive(player, "return_to_lapilaz")) {
            return;
        }
        QuestEventManager.notifyCustom(player, RETURN_TO_LAPILAZ_OBJECTIVE);
        WorldUtils.teleportToLapilazCity(player);
    }

    private static void giveDoctorRewardsOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedGrassGymDoctorRewards.get(player)) {
            return;
        }
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "power_lens"));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "power_weight"));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "power_bracer"));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "power_belt"));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "power_band"));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("cobblemon", "power_anklet"));
        CIVPlayerDataManager.receivedGrassGymDoctorRewards.markTrue(player);
    }

    /**
     * The items are ensured before report_badge completes, so finishing through this choice always
     * runs the grant attempt.
     */
    private static void finishDoctorReport(ServerPlayer player) {
        if (!isPhaseActive(player, "report_badge")) return;
        giveDoctorRewardsOnce(player);
        QuestProgressHandler.forceCompletePhase(player, GRASS_GYM_CHAPTER_QUEST, "report_badge");
    }

    /**
     * If the leader actor is not found nearby, an awaiting entry is stored and tickPendingBattle
     * keeps searching. Otherwise the camera is focused now and the countdown starts at
     * CAMERA_DELAY_TICKS.
     */
    private static void queueTrainerBattle(ServerPlayer player) {
        if (!isPhaseActive(player, "battle_leader")) return;
        Entity actor = findLeaderActor(player);
        if (actor == null) {
            PENDING_BATTLES.put(player.getUUID(), PendingBattle.awaiting());
            return;
        }
        focusEntity(player, actor);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(actor.getUUID(), CAMERA_DELAY_TICKS, true));
    }

    /**
     * Moves the entry one step per tick. It drops the entry if battle_leader ended, waits during
     * dialogue, and resolves the actor, keeping the stored one only if it is still the
     * grass-leader actor. It then refocuses on a new actor, counts down, rechecks the level cap
     * and tries to start. Example: queued at 28, the entry goes 28→27→…→1 over 27 calls, and the
     * battle is tried on the 28th.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isPhaseActive(player, "battle_leader")) {
            // The conditional remove and replace calls act only if the map still holds the entry
            // read above, so an entry queued meanwhile by queueTrainerBattle is kept.
            PENDING_BATTLES.remove(playerId, pending);
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }

        // Looks up the UUID only in the player's current level; if that fails, findLeaderActor
        // searches around the player.
        Entity actor = pending.entityId() == null ? null : player.serverLevel().getEntity(pending.entityId());
        if (!(actor instanceof AbstractStoryDialogueActorEntity storyActor)
                || storyActor.getRole() != StoryDialogueActorRole.GRASS_LEADER) {
            actor = findLeaderActor(player);
        }
        if (actor == null) {
            // No actor anywhere nearby: the entry goes back to the awaiting state and the search
            // repeats next tick.
            PENDING_BATTLES.replace(playerId, pending, PendingBattle.awaiting());
            return;
        }
        // A new or changed actor gets refocused and restarts the full 28-tick delay.
        if (!pending.focused() || !actor.getUUID().equals(pending.entityId())) {
            focusEntity(player, actor);
            PENDING_BATTLES.replace(playerId, pending, new PendingBattle(actor.getUUID(), CAMERA_DELAY_TICKS, true));
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(playerId, pending, pending.tickOrRetry());
            return;
        }
        // If the team is over the cap when the delay ends, the queued battle is dropped rather
        // than retried. The player has to queue it again through the rematch tree.
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            PENDING_BATTLES.remove(playerId, pending);
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
            return;
        }
        if (startTrainerBattle(player, actor)) {
            PENDING_BATTLES.remove(playerId, pending);
        } else {
            // A failed start retries after a reset to 10. With the focus kept, the next attempt
            // comes on the 10th following call.
            PENDING_BATTLES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Runs in a fixed order: cap check, team, hide dialogue actors, spawn trainer, heal, teleport,
     * start. A spawn failure restores the hidden actors; a start failure discards the spawned
     * trainer. Any false return sends the caller into its retry path.
     */
    private static boolean startTrainerBattle(ServerPlayer player, Entity actor) {
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            return false;
        }
        List<Pokemon> party = CIVGymLeaderTeams.grass();
        // An empty leader team means no battle; the caller retries on its next delay.
        if (party.isEmpty()) {
            return false;
        }
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, actor)) {
            return false;
        }
        NPCEntity trainer = spawnGrassBattleTrainer(player);
        if (trainer == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // Healing comes after the trainer spawned, so an attempt that fails earlier leaves the
        // party as it was.
        healParty(player);
        StoryTrainerUtils.teleportPlayerForBattle(player, GRASS_LEADER_PLAYER_BATTLE_POS, trainer);
        if (StoryTrainerUtils.startGymLeaderBattle(player, trainer, party,
                "entity.incandescentveritycore.grass_gym_leader", "Grass Gym Leader",
                StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS)) {
            return true;
        }
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        return false;
    }

    /**
     * Same pattern as queueTrainerBattle: a null entity stores an awaiting entry for
     * tickPendingDialogue to resolve; otherwise the camera is focused now and the entry waits
     * CAMERA_DELAY_TICKS.
     */
    private static void queueDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        if (entity == null) {
            PENDING_DIALOGUES.put(player.getUUID(), PendingDialogue.awaiting(dialogueId));
            return;
        }
        focusEntity(player, entity);
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(entity.getUUID(), dialogueId, CAMERA_DELAY_TICKS, true));
    }

    /**
     * Mirrors tickPendingBattle with two differences. Any story dialogue actor counts as a valid
     * stored target, and there is no level-cap check. Entries whose dialogue no longer fits the
     * current phase are removed before anything else.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) return;
        if (!isDialogueRelevant(player, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        // The entry is kept while another dialogue runs and is picked up after it closes.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) return;

        Entity target = pending.entityId() == null ? null : player.serverLevel().getEntity(pending.entityId());
        // Unlike the battle loop, the stored target is not checked for the grass leader role.
        if (!(target instanceof AbstractStoryDialogueActorEntity)) {
            target = findLeaderActor(player);
        }
        if (target == null) {
            // Forgets the stored UUID and goes back to searching with findLeaderActor.
            PENDING_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        if (!pending.focused() || !target.getUUID().equals(pending.entityId())) {
            focusEntity(player, target);
            PENDING_DIALOGUES.replace(playerId, pending, pending.focus(target.getUUID()));
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }
        // A failed start keeps the target and focus and waits for the retry delay.
        if (startDialogue(player, target, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        } else {
            PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * Keeps loss and rematch only during battle_leader, and victory only during claim_reward. Any
     * other id is treated as not relevant, so its entry is dropped.
     */
    private static boolean isDialogueRelevant(ServerPlayer player, String id) {
        if (LEADER_LOSS_DIALOGUE.equals(id) || LEADER_REMATCH_DIALOGUE.equals(id)) return isPhaseActive(player, "battle_leader");
        return LEADER_VICTORY_DIALOGUE.equals(id) && isPhaseActive(player, "claim_reward");
    }

    /**
     * Returns null outside the gyms dimension. startTrainerBattle treats that as a spawn failure,
     * and the caller retries.
     */
    private static NPCEntity spawnGrassBattleTrainer(ServerPlayer player) {
        if (!CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            return null;
        }
        return StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                player,
                GRASS_GYM_LEADER_1_NPC_CLASS_ID,
                WorldUtils.grassGymLeader1Gyms,
                WorldUtils.grassGymLeader1GymsYaw,
                26,
                TRAINER_OWNERS);
    }

    /**
     * Searches up to 48 blocks around the player for the actor with the grass leader role; returns
     * null when none is found.
     */
    private static AbstractStoryDialogueActorEntity findLeaderActor(ServerPlayer player) {
        return StoryDialogueActorUtils.find(player, StoryDialogueActorRole.GRASS_LEADER, 48.0D);
    }

    private static boolean isBusy(ServerPlayer player) {
        return DialogueSessionManager.INSTANCE.isInDialogue(player)
                || PENDING_DIALOGUES.containsKey(player.getUUID())
                || PENDING_BATTLES.containsKey(player.getUUID());
    }

    /**
     * Sends the entity's network id, not its UUID, in the focus packet to the player.
     */
    private static void focusEntity(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    /**
     * Returns false when the tree is not registered or the session manager returns no session; the
     * tick loop then retries.
     */
    private static boolean startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, entity, dialogueId, new DialogueContext()) != null;
    }

    /**
     * Any reflective failure is only logged; startTrainerBattle goes on to teleport and start the
     * battle with the party as it is.
     */
    private static void healParty(ServerPlayer player) {
        // The party is looked up and healed reflectively through the Cobblemon storage API.
        try {
            Object party = Cobblemon.INSTANCE.getStorage().getClass()
                    .getMethod("getParty", ServerPlayer.class)
                    .invoke(Cobblemon.INSTANCE.getStorage(), player);
            party.getClass().getMethod("heal").invoke(party);
        } catch (ReflectiveOperationException e) {
            CIVCoreMod.LOGGER.error("[GrassGym] Failed to heal {}'s party", player.getName().getString(), e);
        }
    }

    /**
     * An id missing from the item registry resolves to air, which is logged and skipped. If the
     * inventory cannot take the whole stack, whatever remains is dropped at the player.
     */
    private static void giveRegistryItem(ServerPlayer player, ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[GrassGym] Reward item is not registered: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    private static boolean isQuestActive(ServerPlayer player, String questId) {
        return CIVQuestTracking.canProgress(player, questId);
    }

    /**
     * Returns false when the quest cannot progress for the player or has no active runtime data;
     * otherwise the runtime's own phase check decides. Most handlers in this class start with this
     * guard.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phaseId) {
        if (!CIVQuestTracking.canProgress(player, GRASS_GYM_CHAPTER_QUEST)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(GRASS_GYM_CHAPTER_QUEST);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    /**
     * Accepts only when the quest is neither active nor completed, so a repeat call does not
     * restart progress or reopen a finished chapter.
     */
    private static void acceptIfNeeded(ServerPlayer player, String questId) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(questId) && !data.isQuestCompleted(questId)) {
            QuestProgressHandler.acceptQuest(player, questId);
        }
    }

    /**
     * Places the marker two blocks above the given position; for example, a position at y 64 gives
     * a marker at y 66.
     */
    private static MarkSpec marker(String label, ResourceKey<Level> dimension, BlockPos pos) {
        return MarkSpec.of(label, new MarkableObject.DimensionPos(
                dimension,
                pos.getX(),
                pos.getY() + 2,
                pos.getZ()));
    }

    /**
     * For example, "talk_guide" gives
     * textures/quest/history_image/main/chapter3_grass_gym/talk_guide.png in the
     * incandescentveritycore namespace.
     */
    private static ResourceLocation historyImage(String phaseId) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore",
                "textures/quest/history_image/main/chapter3_grass_gym/" + phaseId + ".png");
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Plain string id in "namespace:path" form; for example, id("chapter3_grass_gym") gives
     * "incandescentveritycore:chapter3_grass_gym".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Per-line dialogue ids; for example, dialogueId("guide_welcome") gives
     * "incandescentveritycore:grass_chapter_guide_welcome".
     */
    private static String dialogueId(String path) {
        return id("grass_chapter_" + path);
    }

    /**
     * One queued dialogue step that is never changed in place; each tick stores a new instance in
     * PENDING_DIALOGUES. entityId is null while no target has been found, and focused says whether
     * the camera was sent to entityId.
     */
    private record PendingDialogue(
            UUID entityId,
            String dialogueId,
            int remainingTicks,
            boolean focused) {
        /**
         * Both awaiting and awaitTarget give an unfocused entry with no target. The 10 is never
         * counted down in that state, because the tick loop focuses a found target first.
         */
        private static PendingDialogue awaiting(String dialogueId) {
            return new PendingDialogue(null, dialogueId, 10, false);
        }

        private PendingDialogue awaitTarget() {
            return new PendingDialogue(null, dialogueId, 10, false);
        }

        /**
         * Focusing on a target resets the countdown to the full camera delay.
         */
        private PendingDialogue focus(UUID entityId) {
            return new PendingDialogue(entityId, dialogueId, CAMERA_DELAY_TICKS, true);
        }

        private PendingDialogue tick() {
            return new PendingDialogue(entityId, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * Keeps target and focus, and waits 10 ticks before the next start attempt.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(entityId, dialogueId, 10, focused);
        }
    }

    /**
     * Battle counterpart of PendingDialogue without a dialogue id; it follows the same states of
     * awaiting, focused and counting down.
     */
    private record PendingBattle(
            UUID entityId,
            int remainingTicks,
            boolean focused) {
        private static PendingBattle awaiting() {
            return new PendingBattle(null, 10, false);
        }

        /**
         * tickPendingBattle calls this only while remainingTicks is above 1, so there it always
         * counts down by one.
         */
        private PendingBattle tickOrRetry() {
            return new PendingBattle(entityId, remainingTicks > 1 ? remainingTicks - 1 : 10, focused);
        }

        private PendingBattle retry() {
            return new PendingBattle(entityId, 10, focused);
        }
    }
}
