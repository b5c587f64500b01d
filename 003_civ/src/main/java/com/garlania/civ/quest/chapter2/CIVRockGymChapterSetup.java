/*
 * Runs the rock-gym chapter of the story: it registers the chapter's dialogue trees and phased
 * quest with the ArcQuest API, then moves each player through the phases from dialogue choices,
 * battle events and a per-player tick. Choice callbacks force-complete phases or notify custom
 * objectives, and onDialogueEnded reads the resulting phase to queue the next scene. Queued scenes
 * live in two static maps keyed by player UUID; tickPlayer focuses the camera on the target,
 * waits, then starts the dialogue or battle. A third map ties spawned temporary trainers to the
 * player who owns them.
 */
package com.garlania.civ.quest.chapter2;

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
import com.garlania.civ.entity.ProfGarlania4Entity;
import com.garlania.civ.entity.RockGymGuide1Entity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter1.CIVFirstBadgeSideQuestSetup;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.sidequest.CIVTumblestoneSideQuestSetup;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.CIVXiaoYaoTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mod.linguardium.badgebox.common.registration.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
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

/**
 * 石之章。
 * <p>
 * 这个文件负责石之章的剧情：岩石道馆挑战、徽章汇报、与第六任效尧的对战以及之后的旅行礼物。
 */
public final class CIVRockGymChapterSetup {
    public static final String CHAPTER_DISPLAY_NAME = "磐石之章";
    public static final String ROCK_GYM_LEADER_DISPLAY_NAME = "岩石系道馆主：闻岩";

    /**
     * Splash texture attached to the talk_guide phase together with useQuestSplashPresentation, so
     * it shows when that phase starts.
     */
    private static final ResourceLocation ROCK_GYM_CHAPTER_SPLASH = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "textures/quest/splash/rock_gym.png");

    /**
     * Built by id(), so the value is "incandescentveritycore:chapter2_rock_gym"; every phase
     * check, accept and force-complete call in this class uses this string.
     */
    public static final String ROCK_GYM_CHAPTER_QUEST = id("chapter2_rock_gym");
    /**
     * NPC class ids serve two purposes: isRockGymLeader and isXiaoYao6Trainer match battle actors
     * against them, and startTrainerBattle spawns its temporary trainer with the same id, so a
     * change here must keep both paths in step.
     */
    public static final ResourceLocation ROCK_GYM_LEADER_1_NPC_CLASS_ID = resource("rock_gym_leader_1_gyms");
    public static final ResourceLocation XIAOYAO6_TRAINER_NPC_CLASS_ID = resource("xiao_yao_6_research_institute");
    /**
     * Dialogue tree ids; each is registered once in the register* methods and then picked by phase
     * in getGuideDialogueId, getLeaderDialogueId, getXiaoYao6DialogueId or the onDialogueEnded
     * chain.
     */
    public static final String GUIDE_INTRO_DIALOGUE = id("rock_gym_guide_intro");
    public static final String GUIDE_REPEAT_DIALOGUE = id("rock_gym_guide_repeat");
    public static final String GUIDE_AFTER_BADGE_DIALOGUE = id("rock_gym_guide_after_badge");
    public static final String LEADER_INTRO_DIALOGUE = id("rock_gym_leader_intro");
    public static final String LEADER_REMATCH_DIALOGUE = id("rock_gym_leader_rematch");
    public static final String LEADER_LOSS_DIALOGUE = id("rock_gym_leader_loss");
    public static final String LEADER_VICTORY_DIALOGUE = id("rock_gym_leader_victory");
    public static final String LEADER_RETURN_TO_LAPILAZ_DIALOGUE = id("rock_gym_leader_return_to_lapilaz");
    public static final String XIAOYAO6_COMPLAINT_DIALOGUE = id("xiaoyao6_badge_complaint");
    public static final String DOCTOR4_BADGE_REPORT_DIALOGUE = id("doctor4_badge_report");
    public static final String XIAOYAO6_CHALLENGE_DIALOGUE = id("xiaoyao6_rival_challenge");
    public static final String DOCTOR4_RIVAL_REPLY_DIALOGUE = id("doctor4_rival_reply");
    public static final String XIAOYAO6_BATTLE_PROPOSAL_DIALOGUE = id("xiaoyao6_battle_proposal");
    public static final String DOCTOR4_PROTEST_DIALOGUE = id("doctor4_rival_protest");
    public static final String XIAOYAO6_REMATCH_DIALOGUE = id("xiaoyao6_rival_rematch");
    public static final String XIAOYAO6_LOSS_DIALOGUE = id("xiaoyao6_rival_loss");
    public static final String XIAOYAO6_VICTORY_DIALOGUE = id("xiaoyao6_rival_victory");
    public static final String DOCTOR4_GIFTS_DIALOGUE = id("doctor4_travel_gifts");
    public static final String DOCTOR4_DEFAULT_DIALOGUE = id("doctor4_default");
    /**
     * Objectives that this class completes through QuestEventManager.notifyCustom; each is sent
     * only while its owning phase is active.
     */
    public static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("enter_gyms_for_rock_challenge");
    public static final ResourceLocation DEFEAT_ROCK_LEADER_OBJECTIVE = resource("defeat_rock_gym_leader");
    public static final ResourceLocation DEFEAT_XIAOYAO6_OBJECTIVE = resource("defeat_xiaoyao_6");

    /**
     * Except RETURN_TO_LAPILAZ and UPGRADE_SMARTPHONE, none of these objectives is notified in
     * this class; their phases end through QuestProgressHandler.forceCompletePhase from dialogue
     * callbacks, and the objective only gives the phase its tracker text.
     */
    private static final ResourceLocation HEAR_GUIDE_OBJECTIVE = resource("hear_rock_gym_guide");
    private static final ResourceLocation ACCEPT_ROCK_CHALLENGE_OBJECTIVE = resource("accept_rock_challenge");
    private static final ResourceLocation CLAIM_ROCK_REWARD_OBJECTIVE = resource("claim_rock_gym_reward");
    private static final ResourceLocation RETURN_TO_LAPILAZ_OBJECTIVE = resource("return_to_lapilaz_with_rock_leader");
    private static final ResourceLocation REPORT_BADGE_OBJECTIVE = resource("report_first_badge");
    private static final ResourceLocation ACCEPT_RIVAL_BATTLE_OBJECTIVE = resource("accept_xiaoyao_6_battle");
    private static final ResourceLocation FINISH_RIVAL_DIALOGUE_OBJECTIVE = resource("finish_xiaoyao_6_victory_dialogue");
    private static final ResourceLocation RECEIVE_TRAVEL_GIFTS_OBJECTIVE = resource("receive_travel_gifts");
    private static final ResourceLocation UPGRADE_SMARTPHONE_OBJECTIVE = resource("upgrade_smartphone");

    /**
     * Holds at most one queued dialogue per player: queueDialogue uses put, so a newer request
     * replaces an older one. The tick code uses remove(key, value) and replace(key, old, new) so
     * that an entry put by a callback during the same tick is not overwritten by a stale update.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * At most one queued trainer battle per player, updated with the same conditional
     * remove/replace pattern as the dialogue map.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Maps a spawned temporary trainer's UUID to the UUID of the player it was spawned for. Battle
     * start and end handlers ignore trainers whose owner is not the battling player, and
     * discardOwnedTemporaryTrainers clears a player's entries.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Ticks to wait between sending the camera focus packet and starting the queued scene; with
     * the countdown in the tick methods, a scene starts on the 28th tick after it is focused.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /** 挑战岩石道馆主时玩家被传送到的位置。 */
    private static final BlockPos ROCK_LEADER_PLAYER_BATTLE_POS = new BlockPos(-2, 74, -209);

    private CIVRockGymChapterSetup() {
    }

    /**
     * Registers all trees before the quest. Every tree must exist before a session is started,
     * because startDialogue returns false when ArcQuestAPI has no tree for the id.
     */
    public static void register() {
        registerGuideDialogues();
        registerLeaderDialogues();
        registerResearchInstituteDialogues();
        registerChapterQuest();
        CIVCoreMod.LOGGER.info("[RockGym] Chapter quest and dialogues registered");
    }

    /**
     * Binds the default tree for each NPC type; the phase-specific tree is chosen at interaction
     * time by the getters and handleDoctor4Interaction below.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.ROCK_GYM_GUIDE_1_GYMS.get(), GUIDE_INTRO_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.PROF_GARLANIA_4_RESEARCH_INSTITUTE.get(), DOCTOR4_DEFAULT_DIALOGUE);
    }

    // region Dialogues

    private static void registerGuideDialogues() {
        // First visit to the guide: "start" offers a challenge choice that jumps into the shared
        // explanation chain, which ends with the fresh-water reward.
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(GUIDE_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.38afe661eeb2"));
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.guide_welcome"),
                        dialogueId("guide_welcome"))
                .choice("challenge", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.challenge.ed1caa7411d3"), choice -> choice.goTo("role"));
        // Called right after the "start" node is built, so the difficulty choice is added to that
        // node; addNodes later gets "start" as the node to return to.
        CIVDifficultyDialogue.addChoiceToCurrentNode(intro);

        // reward = true builds the explanation nodes with first-time voice ids and the water
        // reward branch.
        addGuideExplanation(intro, true);
        CIVDifficultyDialogue.addNodes(intro, "start");
        ArcQuestAPI.registerDialogueTree(intro.build());

        // Repeat visit: the same node chain with "guide_repeat_*" voice ids, plus a "later" choice
        // that closes without changing quest state.
        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(GUIDE_REPEAT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.38afe661eeb2"));
        repeat.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.guide_repeat_start"),
                        dialogueId("guide_repeat_start"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.again.46683f0c6166"), choice -> choice.goTo("role"))
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.later.af1baf9bf0fa"), choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(repeat);
        addGuideExplanation(repeat, false);
        CIVDifficultyDialogue.addNodes(repeat, "start");
        ArcQuestAPI.registerDialogueTree(repeat.build());

        // Shown once the rock-gym rewards flag is set: "start" auto-advances after its delay to
        // "praise", where the thanks and difficulty choices are offered.
        DialogueTreeBuilder afterBadge = DialogueTreeBuilder.create(GUIDE_AFTER_BADGE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.38afe661eeb2"));
        afterBadge.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.guide_after_badge_1"),
                        dialogueId("guide_after_badge_1"))
                .delay(4000)
                .autoNext("praise");
        afterBadge.node("praise")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.guide_after_badge_2"),
                        dialogueId("guide_after_badge_2"))
                .choice("thanks", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.thanks.90988c0f4c55"), choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(afterBadge);
        // The difficulty nodes return to "praise" rather than "start", so the opening line is not
        // replayed.
        CIVDifficultyDialogue.addNodes(afterBadge, "praise");
        ArcQuestAPI.registerDialogueTree(afterBadge.build());
    }

    /**
     * Adds six nodes, role → types → counter → rock → weakness → ready, each auto-advancing after
     * its delay. The flag only changes the voice id and the ending: for reward = false, "role"
     * gets "incandescentveritycore:rock_chapter_guide_repeat_role" and "ready" ends with a plain
     * close.
     */
    private static void addGuideExplanation(DialogueTreeBuilder builder, boolean reward) {
        builder.node("role")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.0d9f798af230"),
                        dialogueId(reward ? "guide_role" : "guide_repeat_role"))
                .delay(5000)
                .autoNext("types");
        builder.node("types")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.cde827711bb3"),
                        dialogueId(reward ? "guide_types" : "guide_repeat_types"))
                .delay(6200)
                .autoNext("counter");
        builder.node("counter")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.5025ae270a17"),
                        dialogueId(reward ? "guide_counter" : "guide_repeat_counter"))
                .delay(5200)
                .autoNext("rock");
        builder.node("rock")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.ec2510c5411d"),
                        dialogueId(reward ? "guide_rock" : "guide_repeat_rock"))
                .delay(4400)
                .autoNext("weakness");
        builder.node("weakness")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.30bc2e1b05a1"),
                        dialogueId(reward ? "guide_weakness" : "guide_repeat_weakness"))
                .delay(5400)
                .autoNext("ready");
        // No delay or autoNext on "ready"; the choices added below attach to this node and are the
        // only way forward.
        builder.node("ready")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.c353bdd75e4b"),
                        dialogueId(reward ? "guide_ready" : "guide_repeat_ready"));
        // giveGuideRewardOnce runs here and again inside finishGuideIntro; its flag check makes
        // the second call a no-op, so the player still gets a single item.
        if (reward) {
            // 首次讲解结束时发放一份淡水
            builder.choice("receive_water", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.receive_water.c67b9bbd48a4"),
                            choice -> choice.addEvents((player, npc) -> giveGuideRewardOnce(player))
                                    .goTo("received_water"));
            builder.node("received_water")
                    .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                    .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.guide_received_water"),
                            dialogueId("guide_received_water"))
                    .choice("continue_after_water",
                            DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.continue_after_water.1fc1afc5c55e"),
                            choice -> choice.addEvents((player, npc) -> finishGuideIntro(player)).close());
        } else {
            // Repeat version ends without touching the quest.
            builder.choice("understood", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.understood.e87612217d89"), choice -> choice.close());
        }
    }

    /**
     * Leader trees. Choosing "begin" in the intro only force-completes talk_leader; the battle
     * itself is queued by onDialogueEnded, which sees battle_leader active once the session
     * closes.
     */
    private static void registerLeaderDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(LEADER_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"));
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_welcome"),
                        dialogueId("leader_welcome"))
                .delay(5600)
                .autoNext("weight");
        intro.node("weight")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_weight"),
                        dialogueId("leader_weight"))
                .choice("why_rock", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.why_rock.983202768acd"), choice -> choice.goTo("why_1"));
        intro.node("why_1")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_why_1"),
                        dialogueId("leader_why_1"))
                .delay(5400)
                .autoNext("why_2");
        intro.node("why_2")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_why_2"),
                        dialogueId("leader_why_2"))
                .delay(6400)
                .autoNext("ore");
        intro.node("ore")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_ore"),
                        dialogueId("leader_ore"))
                .delay(6600)
                .autoNext("trainer");
        intro.node("trainer")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_trainer"),
                        dialogueId("leader_trainer"))
                .delay(6400)
                .autoNext("challenge");
        intro.node("challenge")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_challenge"),
                        dialogueId("leader_challenge"))
                .choice("begin", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.begin.2bcb665ac864"),
                        choice -> choice.addEvents((player, npc) -> acceptLeaderBattle(player)).close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        // During battle_leader the "again" choice queues the battle at once; queueTrainerBattle
        // does nothing outside that phase.
        DialogueTree rematch = DialogueTreeBuilder.create(LEADER_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_rematch"),
                        dialogueId("leader_rematch"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.again.44b62c42848f"),
                        choice -> choice.addEvents((player, npc) -> queueTrainerBattle(player, BattleKind.ROCK_LEADER)).close())
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.later.001e1f39d37c"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(rematch);

        // The loss tree only closes; the player gets a new attempt by talking to the leader again,
        // which gives the rematch tree while battle_leader is active.
        DialogueTree loss = DialogueTreeBuilder.create(LEADER_LOSS_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_loss_1"),
                        dialogueId("leader_loss_1"))
                .delay(5200)
                .autoNext("again")
                .node("again")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_loss_2"),
                        dialogueId("leader_loss_2"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.accept.51d7264137a8"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(loss);

        // "receive" grants the leader rewards (guarded by the rewards flag), and
        // "continue_after_rewards" calls claimLeaderRewards, which ends claim_reward. The money
        // line is built with the same value 1 that giveLeaderRewardsOnce passes to
        // CIVGymMoneyRewards.grant.
        DialogueTree victory = DialogueTreeBuilder.create(LEADER_VICTORY_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_victory_1"),
                        dialogueId("leader_victory_1"))
                .delay(4800)
                .autoNext("badge")
                .node("badge")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_victory_2"),
                        dialogueId("leader_victory_2"))
                .delay(9000)
                .autoNext("tm")
                .node("tm")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_victory_3"),
                        dialogueId("leader_victory_3"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.receive.3d4415e78632"),
                        choice -> choice.addEvents((player, npc) -> giveLeaderRewardsOnce(player))
                                .goTo("received_rewards"))
                .node("received_rewards")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_received_rewards"),
                        dialogueId("leader_received_rewards"))
                .delay(2400)
                .autoNext("money_received")
                .node("money_received")
                .say(CIVGymMoneyRewards.receivedDialogue(1), dialogueId("leader_money_received"))
                .choice("continue_after_rewards",
                        DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.continue_after_rewards.1fc1afc5c55e"),
                        choice -> choice.addEvents((player, npc) -> claimLeaderRewards(player))
                                .close())
                .build();
        ArcQuestAPI.registerDialogueTree(victory);

        // Accepting notifies the optional return objective and teleports; declining just closes
        // and leaves the phase open.
        DialogueTree returnToLapilaz = DialogueTreeBuilder.create(LEADER_RETURN_TO_LAPILAZ_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.leader_return_to_lapilaz"),
                        dialogueId("leader_return_to_lapilaz"))
                .choice("accept_return",
                        DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.accept_return.5fabf04302e7"),
                        choice -> choice.addEvents((player, npc) -> returnToLapilaz(player))
                                .close())
                .choice("decline_return",
                        DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.decline_return.af1baf9bf0fa"),
                        choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(returnToLapilaz);
    }

    /**
     * Research institute scenes alternate between Xiao Yao 6 and Doctor4. Most trees only close,
     * and onDialogueEnded queues the next speaker based on the phase that is active at that
     * moment.
     */
    private static void registerResearchInstituteDialogues() {
        // Plays first when Doctor4 is clicked during report_badge; when it ends, onDialogueEnded
        // queues DOCTOR4_BADGE_REPORT_DIALOGUE.
        DialogueTreeBuilder complaint = DialogueTreeBuilder.create(XIAOYAO6_COMPLAINT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        complaint.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_complaint_1"),
                        dialogueId("xiaoyao6_complaint_1"))
                .delay(5600)
                .autoNext("stingy");
        complaint.node("stingy")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_complaint_2"),
                        dialogueId("xiaoyao6_complaint_2"))
                .choice("listen", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.listen.e934649dd160"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(complaint.build());

        // The "notice" line takes the player's name as an argument. Receiving gives the badge case
        // once; continuing calls finishBadgeReport, which moves the quest from report_badge to
        // rival_intro.
        DialogueTreeBuilder report = DialogueTreeBuilder.create(DOCTOR4_BADGE_REPORT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        report.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_budget_1"),
                        dialogueId("doctor4_budget_1"))
                .delay(3600)
                .autoNext("notice");
        report.node("notice")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_notice",
                                DialogueText.DialogueArg.playerName()),
                        dialogueId("doctor4_notice"))
                .choice("badge", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.badge.8a2d66fa6444"),
                        choice -> choice.goTo("surprised"));
        report.node("surprised")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_surprised"),
                        dialogueId("doctor4_surprised"))
                .delay(4200)
                .autoNext("case");
        report.node("case")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_badge_case"),
                        dialogueId("doctor4_badge_case"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.receive.2952282b6e46"),
                        choice -> choice.addEvents((player, npc) -> giveBadgeCaseOnce(player))
                                .goTo("received_badge_case"));
        report.node("received_badge_case")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_received_badge_case"),
                        dialogueId("doctor4_received_badge_case"))
                .choice("continue_after_badge_case",
                        DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.continue_after_badge_case.1fc1afc5c55e"),
                        choice -> choice.addEvents((player, npc) -> finishBadgeReport(player))
                                .close());
        ArcQuestAPI.registerDialogueTree(report.build());

        // Opens rival_intro; when it closes, the chain moves to Doctor4's reply.
        DialogueTreeBuilder challenge = DialogueTreeBuilder.create(XIAOYAO6_CHALLENGE_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        challenge.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_jealous_1"),
                        dialogueId("xiaoyao6_jealous_1"))
                .choice("listen", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.listen.08524405fc2b"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(challenge.build());

        DialogueTree doctorReply = DialogueTreeBuilder.create(DOCTOR4_RIVAL_REPLY_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_jealous_reply"),
                        dialogueId("doctor4_jealous_reply"))
                .choice("look_xiaoyao", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.look_xiaoyao.6da64fb44d53"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(doctorReply);

        // Three lines with short delays; closing queues Doctor4's protest.
        DialogueTreeBuilder proposal = DialogueTreeBuilder.create(XIAOYAO6_BATTLE_PROPOSAL_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        proposal.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_challenge_1",
                                DialogueText.DialogueArg.playerName()),
                        dialogueId("xiaoyao6_challenge_1"))
                .delay(2600)
                .autoNext("prove");
        proposal.node("prove")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_challenge_2"),
                        dialogueId("xiaoyao6_challenge_2"))
                .delay(5200)
                .autoNext("lab");
        proposal.node("lab")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_challenge_3"),
                        dialogueId("xiaoyao6_challenge_3"))
                .choice("look_doctor", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.look_doctor.60f0023d5c05"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(proposal.build());

        // "accept" force-completes rival_intro, so when the session ends rival_battle is active
        // and onDialogueEnded queues the rival battle.
        DialogueTree protest = DialogueTreeBuilder.create(DOCTOR4_PROTEST_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_no_destroy"),
                        dialogueId("doctor4_no_destroy"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.accept.e8222086a63f"),
                        choice -> choice.addEvents((player, npc) -> acceptRivalBattle(player))
                                .close())
                .build();
        ArcQuestAPI.registerDialogueTree(protest);

        // Rematch during rival_battle queues the battle directly.
        DialogueTree rematch = DialogueTreeBuilder.create(XIAOYAO6_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_rematch"),
                        dialogueId("xiaoyao6_rematch"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.again.3a80c9d45831"),
                        choice -> choice.addEvents((player, npc) -> queueTrainerBattle(player, BattleKind.XIAOYAO6)).close())
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.later.13ed788b3193"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(rematch);

        // Loss tree only closes; rematches come from the rematch tree while rival_battle stays
        // active.
        DialogueTree loss = DialogueTreeBuilder.create(XIAOYAO6_LOSS_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_loss_1"),
                        dialogueId("xiaoyao6_loss_1"))
                .delay(2200)
                .autoNext("encourage")
                .node("encourage")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_loss_2"),
                        dialogueId("xiaoyao6_loss_2"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.again.1a407e985640"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(loss);

        // "goodbye" calls finishRivalVictory, which hides Xiao Yao 6 at the institute and ends
        // rival_result; onDialogueEnded then queues Doctor4's gifts tree.
        DialogueTreeBuilder victory = DialogueTreeBuilder.create(XIAOYAO6_VICTORY_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.4764f20550ca"));
        victory.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_victory_1"),
                        dialogueId("xiaoyao6_victory_1"))
                .delay(4400)
                .autoNext("resolve");
        victory.node("resolve")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_victory_2"),
                        dialogueId("xiaoyao6_victory_2"))
                .delay(5200)
                .autoNext("leave");
        victory.node("leave")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.xiaoyao6_victory_3"),
                        dialogueId("xiaoyao6_victory_3"))
                .choice("goodbye", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.goodbye.84da43d42b06"),
                        choice -> choice.addEvents((player, npc) -> finishRivalVictory(player))
                                .close());
        ArcQuestAPI.registerDialogueTree(victory.build());

        // Gifts chain: four auto-advancing lines, then "receive" grants the shoes and SD card once
        // each, and continuing ends doctor_gifts, which opens upgrade_smartphone.
        DialogueTreeBuilder gifts = DialogueTreeBuilder.create(DOCTOR4_GIFTS_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        gifts.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_after_rival_1"),
                        dialogueId("doctor4_after_rival_1"))
                .delay(4600)
                .autoNext("shoes");
        gifts.node("shoes")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_running_shoes"),
                        dialogueId("doctor4_running_shoes"))
                .delay(5800)
                .autoNext("pokedex");
        gifts.node("pokedex")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_pokedex_request"),
                        dialogueId("doctor4_pokedex_request"))
                .delay(5200)
                .autoNext("upgrade");
        gifts.node("upgrade")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_upgrade_1"),
                        dialogueId("doctor4_upgrade_1"))
                .delay(3200)
                .autoNext("phone_shop");
        gifts.node("phone_shop")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_upgrade_2"),
                        dialogueId("doctor4_upgrade_2"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.receive.4fb731bdc3c7"),
                        choice -> choice.addEvents((player, npc) -> giveTravelGiftsOnce(player))
                                .goTo("received_travel_gifts"));
        gifts.node("received_travel_gifts")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_received_travel_gifts"),
                        dialogueId("doctor4_received_travel_gifts"))
                .choice("continue_after_travel_gifts",
                        DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.continue_after_travel_gifts.1fc1afc5c55e"),
                        choice -> choice.addEvents((player, npc) -> finishTravelGifts(player))
                                .close());
        ArcQuestAPI.registerDialogueTree(gifts.build());

        // Also bound as the professor entity's default tree and started directly by
        // handleDoctor4Interaction during upgrade_smartphone.
        DialogueTree defaultTree = DialogueTreeBuilder.create(DOCTOR4_DEFAULT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.doctor4_default"),
                        dialogueId("doctor4_default"))
                .choice("goodbye", DialogueText.translatable("dialogue.incandescentveritycore.rock_gym.choice.goodbye.c67b9bbd48a4"), choice -> choice.close())
                .build();
        ArcQuestAPI.registerDialogueTree(defaultTree);
    }

    private static void registerChapterQuest() {
        // Requires the chapter 1 quest and lists in the ARCHON category at sort order 20, with a
        // level-16 recommended title.
        QuestBuilder quest = CIVQuestBuilder.create(ROCK_GYM_CHAPTER_QUEST)
                .category(QuestCategory.ARCHON)
                .sortOrder(20)
                .themeColor(ChatFormatting.GOLD)
                .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.rock_gym.title", 16))
                .description(QuestText.translatable("quest.incandescentveritycore.rock_gym.description"))
                .requiresQuest(ResourceLocation.parse(CIVChapter1Setup.CHAPTER_QUEST))
                // 任务在完成手机升级阶段时即视为完成
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase("upgrade_smartphone")

                .phase(PhaseBuilder.create("enter_gyms")
                        .historyImage(historyImage("enter_gyms"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.9dacccf64c49"))
                        .description(QuestText.translatable("quest.incandescentveritycore.rock_gym.43317143dce3"))
                        .objective(ObjectiveBuilder.custom(ENTER_GYMS_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.0e2c738c3848")))
                        .thenGoTo("talk_guide"))

                .phase(CIVGymMinionSetup.connectAfterGuide(PhaseBuilder.create("talk_guide")
                                .historyImage(historyImage("talk_guide"))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.c093f5e0d993"))
                                .description(CIVQuestBuilder.withGymGuideDimensionHint(
                                        QuestText.translatable("quest.incandescentveritycore.rock_gym.bff02b332c11")))
                                .startSplash(ROCK_GYM_CHAPTER_SPLASH)
                                .useQuestSplashPresentation(true)
                        .objective(ObjectiveBuilder.custom(HEAR_GUIDE_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.bff02b332c11")))
                                .grantGuideOnComplete(CIVGuideUnlocks.id("type_matchups"))
                                .grantGuideOnComplete(CIVGuideUnlocks.id("challenge_difficulty"))
                                .markRelatedObject(marker("marker.incandescentveritycore.rock_gym.bec1466051f8", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.rockGymGuide1Gyms)),
                        CIVGymMinionSetup.Gym.ROCK));

        // Appended to the builder before registerQuest so that the remaining phases are chained
        // onto the same builder afterwards.
        CIVGymMinionSetup.addQuestPhases(quest, CIVGymMinionSetup.Gym.ROCK, CIVRockGymChapterSetup::historyImage);
        // The rest of the chain is linear from talk_leader to upgrade_smartphone, except that
        // claim_reward also opens return_to_lapilaz, a phase with one optional objective and no
        // successor.
        ArcQuestAPI.registerQuest(quest

                .phase(CIVGymMinionSetup.gateLeaderPhase(PhaseBuilder.create("talk_leader")
                                .historyImage(historyImage("talk_leader"))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.4abb95989d7a"))
                                .description(QuestText.translatable("quest.incandescentveritycore.rock_gym.6a9134e2fb6c"))
                                .objective(ObjectiveBuilder.custom(ACCEPT_ROCK_CHALLENGE_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.fefb4b96329a")))
                                .thenGoTo("battle_leader")
                                .markRelatedObject(marker("entity.incandescentveritycore.rock_gym_leader", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.rockGymLeader1Gyms)),
                        CIVGymMinionSetup.Gym.ROCK))

                .phase(PhaseBuilder.create("battle_leader")
                        .historyImage(historyImage("battle_leader"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.867627f447fa"))
                        .objective(ObjectiveBuilder.custom(DEFEAT_ROCK_LEADER_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.4a38ebc033d8")))
                        .thenGoTo("claim_reward")
                        .markRelatedObject(marker("entity.incandescentveritycore.rock_gym_leader", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.rockGymLeader1Gyms)))

                .phase(PhaseBuilder.create("claim_reward")
                        .historyImage(historyImage("claim_reward"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.90f576ca822c"))
                        .objective(ObjectiveBuilder.custom(CLAIM_ROCK_REWARD_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.4f4b011ed181")))
                        // 领奖后同时进入可选的返回拉皮拉兹阶段和徽章汇报阶段
                        .thenGoTo("return_to_lapilaz")
                        .thenGoTo("report_badge")
                        .markRelatedObject(marker("entity.incandescentveritycore.rock_gym_leader", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.rockGymLeader1Gyms)))

                .phase(PhaseBuilder.create("return_to_lapilaz")
                        .historyImage(historyImage("return_to_lapilaz"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.6c4af6042287"))
                        .description(QuestText.translatable("quest.incandescentveritycore.rock_gym.b356d214d106"))
                        .objective(ObjectiveBuilder.custom(RETURN_TO_LAPILAZ_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.349941460b0a"))
                                .optional())
                        .markRelatedObject(marker("entity.incandescentveritycore.rock_gym_leader", CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.rockGymLeader1Gyms)))

                .phase(PhaseBuilder.create("report_badge")
                        .historyImage(historyImage("report_badge"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.79c49edaa4a8"))
                        .description(QuestText.translatable("quest.incandescentveritycore.rock_gym.3e4b29a9a2f3"))
                        .objective(ObjectiveBuilder.custom(REPORT_BADGE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.5208034147a3")))
                        .thenGoTo("rival_intro")
                        .markRelatedObject(marker("marker.incandescentveritycore.rock_gym.1c68887aa085", CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.profGarlania4ResearchInstitute)))

                .phase(PhaseBuilder.create("rival_intro")
                        .historyImage(historyImage("rival_intro"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.5476beb72937"))
                        .objective(ObjectiveBuilder.custom(ACCEPT_RIVAL_BATTLE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.0a597243115e")))
                        .thenGoTo("rival_battle")
                        .markRelatedObject(marker("marker.incandescentveritycore.rock_gym.4764f20550ca", CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.xiaoYao5ResearchInstitute)))

                .phase(PhaseBuilder.create("rival_battle")
                        .historyImage(historyImage("rival_battle"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.d54e978af3bf"))
                        .objective(ObjectiveBuilder.custom(DEFEAT_XIAOYAO6_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.462386fd27e0")))
                        .thenGoTo("rival_result")
                        .markRelatedObject(marker("marker.incandescentveritycore.rock_gym.4764f20550ca", CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.xiaoYao5ResearchInstitute)))

                .phase(PhaseBuilder.create("rival_result")
                        .historyImage(historyImage("rival_result"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.a6e3c23b639b"))
                        .objective(ObjectiveBuilder.custom(FINISH_RIVAL_DIALOGUE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.10f3a162b3e0")))
                        .thenGoTo("doctor_gifts")
                        .markRelatedObject(marker("marker.incandescentveritycore.rock_gym.4764f20550ca", CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.xiaoYao5ResearchInstitute)))

                .phase(PhaseBuilder.create("doctor_gifts")
                        .historyImage(historyImage("doctor_gifts"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.3097497ec10a"))
                        .objective(ObjectiveBuilder.custom(RECEIVE_TRAVEL_GIFTS_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.37f193d03cf8")))
                        .thenGoTo("upgrade_smartphone")
                        .markRelatedObject(marker("marker.incandescentveritycore.rock_gym.1c68887aa085", CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.profGarlania4ResearchInstitute)))

                .phase(PhaseBuilder.create("upgrade_smartphone")
                        .historyImage(historyImage("upgrade_smartphone"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.rock_gym.bbb5fb5b060b"))
                        .description(QuestText.translatable("quest.incandescentveritycore.rock_gym.3656bb0163af"))
                        .objective(ObjectiveBuilder.custom(UPGRADE_SMARTPHONE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.rock_gym.c9cf7d99ff67")))
                        .grantGuideOnComplete(CIVGuideUnlocks.id("smartphone_apps"))
                        .markRelatedObject(marker("marker.incandescentveritycore.rock_gym.bc05e8107c53", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.smartphoneMerchantLapilazCity)))

                .reward(CIVQuestRewards.item(CIVItems.FRESH_WATER.get(), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("badgebox", "rock_badge"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("simpletms", "tm_rocksmash"), 1))
                .reward(CIVQuestRewards.item((Item) ModItems.BADGE_BOX_ITEM_RIBBON.get(), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("artifacts", "running_shoes"), 1))
                .reward(CIVQuestRewards.item(CIVItems.WAYSTONE_APP_SD_CARD.get(), 1))
                .build());
    }

    // endregion

    // region Quest lifecycle

    public static void startChapterQuest(ServerPlayer player) {
        // Accepts the quest only if it is neither active nor completed, so repeated calls are
        // harmless. Visibility is refreshed before the checks, and if the player is already in the
        // gyms dimension, the enter_gyms objective is completed straight away.
        acceptIfNeeded(player, ROCK_GYM_CHAPTER_QUEST);
        CIVQuestEntityVisibility.refresh(player);
        if (!CIVQuestTracking.canProgress(player, ROCK_GYM_CHAPTER_QUEST)
                || !CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            return;
        }
        completeEnterGyms(player);
    }

    public static void completeEnterGyms(ServerPlayer player) {
        // The phase guard keeps the custom objective from being sent when the quest is past
        // enter_gyms or not yet accepted.
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "enter_gyms")) {
            return;
        }
        QuestEventManager.notifyCustom(player, ENTER_GYMS_OBJECTIVE);
    }

    public static String getGuideDialogueId(ServerPlayer player) {
        // Priority order: the rewards flag wins over any phase, so once it is set the guide always
        // gives the after-badge tree. Otherwise talk_guide gives the intro, and any other state
        // gives the repeat tree.
        if (CIVPlayerDataManager.receivedRockGymRewards.get(player)) {
            return GUIDE_AFTER_BADGE_DIALOGUE;
        }
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "talk_guide")) {
            return GUIDE_INTRO_DIALOGUE;
        }
        return GUIDE_REPEAT_DIALOGUE;
    }

    public static boolean isRockGymLeader(NPCEntity npc) {
        // Matches by NPC class id, which covers both the chapter's configured leader and the
        // temporary trainer spawned with the same id.
        return StoryTrainerUtils.matchesClass(npc, ROCK_GYM_LEADER_1_NPC_CLASS_ID);
    }

    public static boolean isXiaoYao6Trainer(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, XIAOYAO6_TRAINER_NPC_CLASS_ID);
    }

    /**
     * Used as the filter when searching battle actors, so both chapter battles flow through the
     * same victory and flee handlers.
     */
    public static boolean isChapterTrainer(NPCEntity npc) {
        return isRockGymLeader(npc) || isXiaoYao6Trainer(npc);
    }

    public static String getLeaderDialogueId(ServerPlayer player) {
        // 道馆前置条件未满足时使用道馆系统给出的阻挡对话
        String blockedLeaderDialogue = CIVGymMinionSetup.getLeaderBlockedDialogueId(player, ROCK_GYM_CHAPTER_QUEST);
        // Checked before the chapter's own phases, so a blocked state hides every tree listed
        // below.
        if (blockedLeaderDialogue != null) {
            return blockedLeaderDialogue;
        }
        // Phases are tested in quest order. Once none of them is active, the tumblestone side
        // quest may supply a tree; otherwise the victory tree is returned, and its reward and
        // claim callbacks are then no-ops because of the rewards flag and the claim_reward guard.
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "talk_leader")) {
            return LEADER_INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "battle_leader")) {
            return LEADER_REMATCH_DIALOGUE;
        }
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "claim_reward")) {
            return LEADER_VICTORY_DIALOGUE;
        }
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "return_to_lapilaz")) {
            return LEADER_RETURN_TO_LAPILAZ_DIALOGUE;
        }
        String tumblestoneDialogue = CIVTumblestoneSideQuestSetup.getLeaderDialogueId(player);
        return tumblestoneDialogue != null ? tumblestoneDialogue : LEADER_VICTORY_DIALOGUE;
    }

    public static String getXiaoYao6DialogueId(ServerPlayer player) {
        // Each institute phase has its own tree; outside these phases the shared default
        // conversation id is returned.
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "report_badge")) {
            return XIAOYAO6_COMPLAINT_DIALOGUE;
        }
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_intro")) {
            return XIAOYAO6_CHALLENGE_DIALOGUE;
        }
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_battle")) {
            return XIAOYAO6_REMATCH_DIALOGUE;
        }
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_result")) {
            return XIAOYAO6_VICTORY_DIALOGUE;
        }
        return "incandescentveritycore:npc_default_conversation";
    }

    public static boolean isXiaoYao6DialogueVisible(ServerPlayer player) {
        // True for exactly the four phases that getXiaoYao6DialogueId maps to chapter trees.
        return isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "report_badge")
                || isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_intro")
                || isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_battle")
                || isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_result");
    }

    public static boolean handleDoctor4Interaction(ServerPlayer player, ProfGarlania4Entity doctor) {
        // Returns false only when the chapter quest cannot progress. In every other case it
        // returns true, even when the player is busy or no phase matched and nothing is started.
        if (!isQuestActive(player, ROCK_GYM_CHAPTER_QUEST)) {
            return false;
        }
        // A running or queued scene blocks new clicks, so a second click cannot queue a duplicate.
        if (isBusy(player)) {
            return true;
        }
        // During report_badge a click on Doctor4 first plays Xiao Yao 6's complaint; the report
        // itself follows through onDialogueEnded.
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "report_badge")) {
            queueTargetDialogue(player, DialogueTarget.XIAOYAO6, XIAOYAO6_COMPLAINT_DIALOGUE);
        } else if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "doctor_gifts")) {
            queueDialogue(player, DialogueTarget.DOCTOR4, doctor, DOCTOR4_GIFTS_DIALOGUE);
        } else if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "upgrade_smartphone")) {
            startDialogue(player, doctor, DOCTOR4_DEFAULT_DIALOGUE);
        }
        return true;
    }

    // endregion

    // region Battle

    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        // Only a one-player battle against a chapter trainer is considered; battles with more
        // players are refused here.
        if (!isChapterTrainer(npc) || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        // The trainer must be registered to this player in TRAINER_OWNERS. A missing entry gives
        // null, which never equals the player's UUID, so unowned trainers are refused.
        if (!player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))) {
            return false;
        }
        // Example: a leader trainer owned by the player is allowed only while battle_leader is
        // active; a Xiao Yao 6 trainer only while rival_battle is active.
        return isRockGymLeader(npc)
                ? isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "battle_leader")
                : isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_battle");
    }

    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        // The battle's actors are searched for a chapter trainer; battles without one, or with
        // more than one player, are ignored.
        NPCEntity trainer = findChapterTrainer(event.getBattle().getActors());
        if (trainer == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }

        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        // Flattens every winner's player UUIDs into one stream; the player won if their UUID is
        // among them. Each winner's UUIDs are copied into a list so that they can be streamed.
        boolean playerWon = event.getWinners().stream()
                .flatMap(winner -> {
                    List<UUID> ids = new ArrayList<>();
                    winner.getPlayerUUIDs().forEach(ids::add);
                    return ids.stream();
                })
                .anyMatch(player.getUUID()::equals);

        if (isRockGymLeader(trainer)) {
            finishRockLeaderBattle(player, trainer, playerWon);
        } else {
            finishRivalBattle(player, trainer, playerWon);
        }
        // Temporary trainers owned by the player are discarded after either outcome.
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    public static void handleTrainerBattleFled(BattleFledEvent event) {
        // A flee with no player entity is ignored; otherwise it is handled exactly like a loss
        // against the matching trainer.
        ServerPlayer player = event.getPlayer().getEntity();
        if (player == null) {
            return;
        }
        NPCEntity trainer = findChapterTrainer(event.getBattle().getActors());
        if (trainer == null || !StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        if (isRockGymLeader(trainer)) {
            finishRockLeaderBattle(player, trainer, false);
        } else {
            finishRivalBattle(player, trainer, false);
        }
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
    }

    private static NPCEntity findChapterTrainer(Iterable<?> actors) {
        // Delegates to StoryTrainerUtils with isChapterTrainer as the filter, returning null when
        // no actor matches.
        return StoryTrainerUtils.findNpcTrainer(actors, CIVRockGymChapterSetup::isChapterTrainer);
    }

    private static void finishRockLeaderBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        // Results outside battle_leader are ignored, so a late event after the phase has moved on
        // does not replay dialogue.
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "battle_leader")) {
            return;
        }
        if (won) {
            // Records the first-victory milestone before notifying the objective.
            CIVAllHardClearTracker.recordFirstVictory(player, CIVAllHardClearTracker.Milestone.ROCK_GYM);
            QuestEventManager.notifyCustom(player, DEFEAT_ROCK_LEADER_OBJECTIVE);
            // Checks that the objective actually advanced the quest to claim_reward before
            // granting rewards and queueing the victory scene on the leader's story actor.
            if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "claim_reward")) {
                giveLeaderRewardsOnce(player);
                queueDialogue(player, DialogueTarget.ROCK_LEADER, findStoryBattleActor(player, BattleKind.ROCK_LEADER), LEADER_VICTORY_DIALOGUE);
            }
        } else {
            // The story actor is looked up now; if it is absent, queueDialogue stores an awaiting
            // entry and the tick keeps searching.
            queueDialogue(player, DialogueTarget.ROCK_LEADER, findStoryBattleActor(player, BattleKind.ROCK_LEADER), LEADER_LOSS_DIALOGUE);
        }
    }

    private static void finishRivalBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        // Same shape as the leader handler, but without a reward grant: a win notifies the
        // objective and queues the victory scene only once rival_result is active.
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_battle")) {
            return;
        }
        if (won) {
            QuestEventManager.notifyCustom(player, DEFEAT_XIAOYAO6_OBJECTIVE);
            if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_result")) {
                queueDialogue(player, DialogueTarget.XIAOYAO6, findStoryBattleActor(player, BattleKind.XIAOYAO6), XIAOYAO6_VICTORY_DIALOGUE);
            }
        } else {
            queueDialogue(player, DialogueTarget.XIAOYAO6, findStoryBattleActor(player, BattleKind.XIAOYAO6), XIAOYAO6_LOSS_DIALOGUE);
        }
    }

    // endregion

    // region Dialogue progression

    public static void onDialogueEnded(DialogueEndedEvent event) {
        // Each branch pairs the dialogue that just ended with the phase that must be active after
        // its choice callbacks ran. For example, the protest tree's "accept" completes
        // rival_intro, so when it ends rival_battle is active and the battle is queued. A dialogue
        // closed without the advancing choice matches no branch.
        ServerPlayer player = event.getPlayer();
        String dialogueId = event.getDialogueId();
        if (LEADER_INTRO_DIALOGUE.equals(dialogueId) && isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "battle_leader")) {
            queueTrainerBattle(player, BattleKind.ROCK_LEADER);
        } else if (XIAOYAO6_COMPLAINT_DIALOGUE.equals(dialogueId)
                   && isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "report_badge")) {
            queueTargetDialogue(player, DialogueTarget.DOCTOR4, DOCTOR4_BADGE_REPORT_DIALOGUE);
        } else if (DOCTOR4_BADGE_REPORT_DIALOGUE.equals(dialogueId)
                   && isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_intro")) {
            queueTargetDialogue(player, DialogueTarget.XIAOYAO6, XIAOYAO6_CHALLENGE_DIALOGUE);
        } else if (XIAOYAO6_CHALLENGE_DIALOGUE.equals(dialogueId)
                   && isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_intro")) {
            queueTargetDialogue(player, DialogueTarget.DOCTOR4, DOCTOR4_RIVAL_REPLY_DIALOGUE);
        } else if (DOCTOR4_RIVAL_REPLY_DIALOGUE.equals(dialogueId)
                   && isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_intro")) {
            queueTargetDialogue(player, DialogueTarget.XIAOYAO6, XIAOYAO6_BATTLE_PROPOSAL_DIALOGUE);
        } else if (XIAOYAO6_BATTLE_PROPOSAL_DIALOGUE.equals(dialogueId)
                   && isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_intro")) {
            queueTargetDialogue(player, DialogueTarget.DOCTOR4, DOCTOR4_PROTEST_DIALOGUE);
        } else if (DOCTOR4_PROTEST_DIALOGUE.equals(dialogueId)
                   && isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_battle")) {
            queueTrainerBattle(player, BattleKind.XIAOYAO6);
        } else if (XIAOYAO6_VICTORY_DIALOGUE.equals(dialogueId)
                   && isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "doctor_gifts")) {
            queueTargetDialogue(player, DialogueTarget.DOCTOR4, DOCTOR4_GIFTS_DIALOGUE);
        }
    }

    public static void tickPlayer(ServerPlayer player) {
        // Dialogue is ticked before battle. Both tick methods wait while a session is open, so a
        // queued battle cannot start over a running dialogue.
        tickPendingDialogue(player);
        tickPendingBattle(player);
    }

    public static void cleanupPlayer(UUID playerId) {
        // Drops both queued scenes and discards every temporary trainer owned by the player.
        PENDING_DIALOGUES.remove(playerId);
        PENDING_BATTLES.remove(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }

    // endregion

    // region Rewards and objectives

    private static void finishGuideIntro(ServerPlayer player) {
        // Only the first explanation in talk_guide ends the phase; the water is granted again here
        // through the flag-guarded call in case the receive choice was skipped.
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "talk_guide")) {
            return;
        }
        giveGuideRewardOnce(player);
        QuestProgressHandler.forceCompletePhase(player, ROCK_GYM_CHAPTER_QUEST, "talk_guide");
    }

    private static void giveGuideRewardOnce(ServerPlayer player) {
        // Item first, then the flag; if the inventory is full, giveItem drops the stack instead,
        // so the flag is never set without the item having been handed out.
        if (!CIVPlayerDataManager.receivedRockGymFreshWater.get(player)) {
            giveItem(player, new ItemStack(CIVItems.FRESH_WATER.get()));
            CIVPlayerDataManager.receivedRockGymFreshWater.markTrue(player);
        }
    }

    private static void acceptLeaderBattle(ServerPlayer player) {
        // Only ends talk_leader; the battle is queued after the dialogue closes.
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "talk_leader")) {
            QuestProgressHandler.forceCompletePhase(player, ROCK_GYM_CHAPTER_QUEST, "talk_leader");
        }
    }

    private static void claimLeaderRewards(ServerPlayer player) {
        // Grants (a no-op if already granted), ends claim_reward and then accepts the first-badge
        // side quest, in that order.
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "claim_reward")) {
            return;
        }
        giveLeaderRewardsOnce(player);
        QuestProgressHandler.forceCompletePhase(player, ROCK_GYM_CHAPTER_QUEST, "claim_reward");
        CIVFirstBadgeSideQuestSetup.acceptAfterRockGymVictory(player);
    }

    private static void returnToLapilaz(ServerPlayer player) {
        // The objective is notified before the teleport; outside the phase nothing happens.
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "return_to_lapilaz")) {
            return;
        }
        QuestEventManager.notifyCustom(player, RETURN_TO_LAPILAZ_OBJECTIVE);
        WorldUtils.teleportToLapilazCity(player);
    }

    private static void giveLeaderRewardsOnce(ServerPlayer player) {
        // Because the flag is written only in the runUnlock callback, it stays false until that
        // callback runs, and any call before then grants the badge, TM, pickaxe and money again.
        // reconcilePendingLeaderRewards and the victory and claim paths all pass through here.
        if (CIVPlayerDataManager.receivedRockGymRewards.get(player)) {
            return;
        }
        // Each item is looked up by registry id; a missing id is logged and skipped while the
        // other rewards are still given.
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("badgebox", "rock_badge"));
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("simpletms", "tm_rocksmash"));
        giveDivinePickaxe(player);
        CIVGymMoneyRewards.grant(player, 1);
        // 领奖标记只在等级上限解锁回调里写入
        CIVLevelCapUnlockNotifier.runUnlock(player,
                () -> CIVPlayerDataManager.receivedRockGymRewards.markTrue(player));
    }

    private static void giveDivinePickaxe(ServerPlayer player) {
        // An unregistered id resolves to air, which is logged and skips only the pickaxe.
        Item pickaxe = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("easy_emerald", "emerald_pickaxe"));
        if (pickaxe == Items.AIR) {
            CIVCoreMod.LOGGER.error("[RockGym] Divine Pickaxe item is not registered");
            return;
        }
        ItemStack stack = new ItemStack(pickaxe);
        HolderLookup.RegistryLookup<Enchantment> enchantments = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // Enchantment holders come from the player's registry access, because enchantments are
        // data-driven: Fortune 3, Efficiency 4, Unbreaking 3, then a green translatable name.
        stack.enchant(enchantments.getOrThrow(Enchantments.FORTUNE), 3);
        stack.enchant(enchantments.getOrThrow(Enchantments.EFFICIENCY), 4);
        stack.enchant(enchantments.getOrThrow(Enchantments.UNBREAKING), 3);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable("item.incandescentveritycore.rock_gym_divine_pickaxe")
                        .withStyle(ChatFormatting.GREEN));
        giveItem(player, stack);
    }

    public static void reconcilePendingLeaderRewards(ServerPlayer player) {
        // Grants any leader rewards still owed while claim_reward is active or after the quest is
        // completed; the flag makes it a no-op once they are recorded.
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "claim_reward")
                || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(ROCK_GYM_CHAPTER_QUEST)) {
            giveLeaderRewardsOnce(player);
        }
    }

    private static void finishBadgeReport(ServerPlayer player) {
        // Ends report_badge, which leads to rival_intro; the badge case is given first in case the
        // receive choice was skipped.
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "report_badge")) {
            return;
        }
        giveBadgeCaseOnce(player);
        QuestProgressHandler.forceCompletePhase(player, ROCK_GYM_CHAPTER_QUEST, "report_badge");
    }

    private static void giveBadgeCaseOnce(ServerPlayer player) {
        // Separate flag from the leader rewards, so the case is granted at most once even though
        // two callbacks reach this method.
        if (CIVPlayerDataManager.receivedBadgeCase.get(player)) {
            return;
        }
        giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("badgebox", "badgesbox"));
        CIVPlayerDataManager.receivedBadgeCase.markTrue(player);
    }

    private static void acceptRivalBattle(ServerPlayer player) {
        // Only ends rival_intro; onDialogueEnded queues the battle after the protest dialogue
        // closes.
        if (isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_intro")) {
            QuestProgressHandler.forceCompletePhase(player, ROCK_GYM_CHAPTER_QUEST, "rival_intro");
        }
    }

    private static void finishRivalVictory(ServerPlayer player) {
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_result")) {
            return;
        }
        // Clears the institute display flag for Xiao Yao 6 before the phase moves to doctor_gifts.
        CIVPlayerDataManager.displayXiaoYao6ResearchInstitute.markFalse(player);
        QuestProgressHandler.forceCompletePhase(player, ROCK_GYM_CHAPTER_QUEST, "rival_result");
    }

    private static void finishTravelGifts(ServerPlayer player) {
        // Ends doctor_gifts and opens upgrade_smartphone after a flag-guarded grant.
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "doctor_gifts")) {
            return;
        }
        giveTravelGiftsOnce(player);
        QuestProgressHandler.forceCompletePhase(player, ROCK_GYM_CHAPTER_QUEST, "doctor_gifts");
    }

    public static void completeSmartphoneUpgrade(ServerPlayer player) {
        // The last phase ends through a custom objective, which per the completion policy also
        // completes the quest.
        if (!isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "upgrade_smartphone")) {
            return;
        }
        QuestEventManager.notifyCustom(player, UPGRADE_SMARTPHONE_OBJECTIVE);
    }

    private static void giveTravelGiftsOnce(ServerPlayer player) {
        // Two independent flags; if one item was given earlier, a later call grants only the
        // other.
        if (!CIVPlayerDataManager.receivedRunningShoes.get(player)) {
            giveRegistryItem(player, ResourceLocation.fromNamespaceAndPath("artifacts", "running_shoes"));
            CIVPlayerDataManager.receivedRunningShoes.markTrue(player);
        }
        if (!CIVPlayerDataManager.receivedTravelUpgradePackage.get(player)) {
            giveItem(player, new ItemStack(CIVItems.WAYSTONE_APP_SD_CARD.get()));
            CIVPlayerDataManager.receivedTravelUpgradePackage.markTrue(player);
        }
    }

    // endregion

    // region Battle runtime

    private static void queueTrainerBattle(ServerPlayer player, BattleKind kind) {
        // Queues nothing outside the battle phase for the kind.
        if (!isBattlePhaseActive(player, kind)) {
            return;
        }
        // When the actor is found, the camera focuses now and the entry starts its 28-tick
        // countdown with focused = true.
        Entity actor = findStoryBattleActor(player, kind);
        if (actor == null) {
            // 找不到对战演员时先挂起，之后每 tick 重新查找
            PENDING_BATTLES.put(player.getUUID(), PendingBattle.awaiting(kind));
            return;
        }
        focusEntity(player, actor);
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(kind, actor.getUUID(), CAMERA_DELAY_TICKS, true));
    }

    private static void tickPendingBattle(ServerPlayer player) {
        // Each tick moves the entry through: drop if its phase ended, wait while a dialogue is
        // open, find the actor, focus it, count down, check the level cap, then start. Example: an
        // entry queued with 28 ticks counts down to 1 over 27 ticks and starts the battle on the
        // 28th.
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isBattlePhaseActive(player, pending.kind())) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        // The stored UUID is tried first; it is accepted only if it still resolves to a story
        // actor with the expected role. Otherwise a fresh search is made.
        Entity actor = pending.entityId() == null
                ? null : resolveStoryBattleActor(player, pending.kind(), pending.entityId());
        if (actor == null) {
            actor = findStoryBattleActor(player, pending.kind());
        }
        if (actor == null) {
            // No actor: the entry goes back to unfocused awaiting and the search repeats on the
            // next tick.
            PENDING_BATTLES.replace(playerId, pending, PendingBattle.awaiting(pending.kind()));
            return;
        }
        // If the entry was never focused or the actor has changed, the camera refocuses and the
        // countdown restarts at 28.
        if (!pending.focused() || !actor.getUUID().equals(pending.entityId())) {
            focusEntity(player, actor);
            PENDING_BATTLES.replace(playerId, pending,
                    new PendingBattle(pending.kind(), actor.getUUID(), CAMERA_DELAY_TICKS, true));
            return;
        }
        if (pending.remainingTicks() > 1) {
            // Only reached with remainingTicks above 1, so tickOrRetry decrements here.
            PENDING_BATTLES.replace(playerId, pending, pending.tickOrRetry());
            return;
        }
        // If the team is over the level cap, the entry is dropped with no retry; the player has to
        // start again through the rematch dialogue.
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        // A failed start keeps the entry with 10 ticks and its focus, so the next attempt comes 10
        // ticks later without refocusing.
        if (startTrainerBattle(player, pending.kind())) {
            PENDING_BATTLES.remove(playerId, pending);
        } else {
            PENDING_BATTLES.replace(playerId, pending, pending.retry());
        }
    }

    private static boolean startTrainerBattle(ServerPlayer player, BattleKind kind) {
        // The level-cap check is repeated because startTrainerBattle must refuse on its own terms.
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            return false;
        }
        // An empty party or one with a null member aborts before anything is spawned or hidden.
        List<Pokemon> party = kind == BattleKind.ROCK_LEADER ? CIVGymLeaderTeams.rock() : createRivalParty(player);
        if (party.isEmpty() || party.stream().anyMatch(Objects::isNull)) {
            return false;
        }
        Entity dialogueActor = findStoryBattleActor(player, kind);
        // Story actors are hidden before the trainer is spawned; every later failure path restores
        // them, so the world is never left with the actors missing.
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor)) {
            return false;
        }

        // The temporary trainer is spawned at the story actor's anchor position and yaw and
        // recorded in TRAINER_OWNERS for this player.
        NPCEntity trainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(player,
                kind == BattleKind.ROCK_LEADER ? ROCK_GYM_LEADER_1_NPC_CLASS_ID : XIAOYAO6_TRAINER_NPC_CLASS_ID,
                kind == BattleKind.ROCK_LEADER ? WorldUtils.rockGymLeader1Gyms : WorldUtils.xiaoYao5ResearchInstitute,
                kind == BattleKind.ROCK_LEADER ? WorldUtils.rockGymLeader1GymsYaw : WorldUtils.xiaoYao5ResearchInstituteYaw,
                kind == BattleKind.ROCK_LEADER ? 16 : 16, TRAINER_OWNERS);
        if (trainer == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // Leader path: heal, teleport the player to the fixed battle position, then start a gym
        // battle without advanced gimmicks. On failure the trainer is discarded and the actors are
        // restored.
        if (kind == BattleKind.ROCK_LEADER) {
            healParty(player);
            StoryTrainerUtils.teleportPlayerForBattle(player, ROCK_LEADER_PLAYER_BATTLE_POS, trainer);
            if (!StoryTrainerUtils.startGymLeaderBattle(player, trainer, party, "entity.incandescentveritycore.rock_gym_leader",
                    "Rock Gym Leader", StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS)) {
                StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
                StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
                return false;
            }
            return true;
        }
        // Rival path: the party is configured on the trainer first; a null result is treated as
        // failure and rolled back the same way.
        if (StoryTrainerUtils.configureParty(trainer, party, "research rival Xiao Yao 6") == null) {
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // The rival trainer's battle skill is set to 4 and the player's party is healed before a
        // single battle starts.
        trainer.setSkill(4);
        healParty(player);
        if (!StoryTrainerUtils.startSingleBattle(player, trainer, party,
                "entity.incandescentveritycore.xiao_yao", "research rival Xiao Yao 6")) {
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        return true;
    }

    private static List<Pokemon> createRivalParty(ServerPlayer player) {
        // Delegates to the chapter-one Xiao Yao team, built for this player.
        return CIVXiaoYaoTeams.chapterOne(player);
    }

    private static Pokemon createPokemon(String speciesPath, int level) {
        // Delegates to CIVStoryTrainerTeams.create with a species path and level.
        return CIVStoryTrainerTeams.create(speciesPath, level);
    }

    private static void queueTargetDialogue(ServerPlayer player, DialogueTarget target, String dialogueId) {
        // The target entity is resolved now; null leads to an awaiting entry that the tick keeps
        // searching for.
        queueDialogue(player, target, findDialogueTarget(player, target), dialogueId);
    }

    private static void queueDialogue(ServerPlayer player, DialogueTarget target, Entity entity, String dialogueId) {
        // Any earlier queued dialogue for the player is replaced. With no entity, the entry waits
        // unfocused; with one, the camera focuses now and 28 ticks are counted.
        if (entity == null) {
            PENDING_DIALOGUES.put(player.getUUID(), PendingDialogue.awaiting(target, dialogueId));
            return;
        }
        focusEntity(player, entity);
        PENDING_DIALOGUES.put(player.getUUID(),
                new PendingDialogue(target, entity.getUUID(), dialogueId, CAMERA_DELAY_TICKS, true));
    }

    private static void tickPendingDialogue(ServerPlayer player) {
        // Same staged flow as the battle tick, with two extra stops: the entry is dropped once its
        // dialogue no longer fits the active phase, and the countdown pauses while the target NPC
        // is in a battle.
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isDialogueRelevant(player, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        // The stored UUID is tried first; a failed lookup falls back to a search by target kind in
        // the target's dimension.
        Entity target = pending.entityId() == null ? null : player.serverLevel().getEntity(pending.entityId());
        if (target == null) {
            target = findDialogueTarget(player, pending.target());
        }
        if (target == null) {
            // No target found: the entry resets to unfocused so that the next match is focused
            // before counting down.
            PENDING_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        if (!pending.focused() || !target.getUUID().equals(pending.entityId())) {
            focusEntity(player, target);
            PENDING_DIALOGUES.replace(playerId, pending, pending.focus(target.getUUID()));
            return;
        }
        if (target instanceof NPCEntity npc && !npc.getBattleIds().isEmpty()) {
            // 目标仍在战斗中时暂停倒计时
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }
        // A failed start (missing tree or rejected session) retries 10 ticks later while keeping
        // the focus.
        if (startDialogue(player, target, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        } else {
            PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
        }
    }

    private static boolean isDialogueRelevant(ServerPlayer player, String dialogueId) {
        // Maps each queued dialogue to the phase in which it may still start. Example: the badge
        // report is queued when the complaint ends during report_badge and stays valid only while
        // report_badge is active. Ids not listed here, such as the return or default trees, give
        // false and are dropped.
        if (LEADER_INTRO_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "talk_leader");
        }
        if (LEADER_REMATCH_DIALOGUE.equals(dialogueId) || LEADER_LOSS_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "battle_leader");
        }
        if (LEADER_VICTORY_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "claim_reward");
        }
        if (XIAOYAO6_COMPLAINT_DIALOGUE.equals(dialogueId) || DOCTOR4_BADGE_REPORT_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "report_badge");
        }
        if (XIAOYAO6_CHALLENGE_DIALOGUE.equals(dialogueId)
            || DOCTOR4_RIVAL_REPLY_DIALOGUE.equals(dialogueId)
            || XIAOYAO6_BATTLE_PROPOSAL_DIALOGUE.equals(dialogueId)
            || DOCTOR4_PROTEST_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_intro");
        }
        if (XIAOYAO6_REMATCH_DIALOGUE.equals(dialogueId) || XIAOYAO6_LOSS_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_battle");
        }
        if (XIAOYAO6_VICTORY_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_result");
        }
        if (DOCTOR4_GIFTS_DIALOGUE.equals(dialogueId)) {
            return isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "doctor_gifts");
        }
        return false;
    }

    private static Entity findDialogueTarget(ServerPlayer player, DialogueTarget target) {
        // Returns null when the player is in another dimension, which keeps an entry waiting until
        // the player arrives.
        if (!target.dimension().equals(player.level().dimension())) {
            return null;
        }
        BlockPos pos = target.pos();
        // Box of 24 × 12 × 24 blocks centred on the anchor block; the nearest living entity of the
        // matching class to the centre is chosen.
        AABB area = AABB.ofSize(pos.getCenter(), 24.0D, 12.0D, 24.0D);
        Vec3 center = pos.getCenter();
        return switch (target) {
            case GUIDE -> player.serverLevel().getEntitiesOfClass(RockGymGuide1Entity.class, area, Entity::isAlive).stream()
                    .min(Comparator.comparingDouble(npc -> npc.position().distanceToSqr(center)))
                    .orElse(null);
            // The leader and Xiao Yao 6 are found as story actors by role instead of by box
            // search.
            case ROCK_LEADER -> findStoryBattleActor(player, BattleKind.ROCK_LEADER);
            case DOCTOR4 -> player.serverLevel().getEntitiesOfClass(ProfGarlania4Entity.class, area, Entity::isAlive).stream()
                    .min(Comparator.comparingDouble(npc -> npc.position().distanceToSqr(center)))
                    .orElse(null);
            case XIAOYAO6 -> findStoryBattleActor(player, BattleKind.XIAOYAO6);
        };
    }

    /**
     * Searches within DIALOGUE_ACTOR_SEARCH_RANGE (48) for the actor of the role matching the
     * battle kind.
     */
    private static AbstractStoryDialogueActorEntity findStoryBattleActor(ServerPlayer player, BattleKind kind) {
        // 按剧情角色查找当前负责对话与对战的演员
        return StoryDialogueActorUtils.find(player, kind == BattleKind.ROCK_LEADER
                ? StoryDialogueActorRole.ROCK_LEADER
                : StoryDialogueActorRole.ROCK_XIAO_6, CIVRockGymChapterSetup.DIALOGUE_ACTOR_SEARCH_RANGE);
    }

    private static Entity resolveStoryBattleActor(ServerPlayer player, BattleKind kind, UUID entityId) {
        // Returns null unless the UUID still names a loaded story actor whose role matches the
        // kind, so a reused or replaced entity is not picked up.
        Entity entity = player.serverLevel().getEntity(entityId);
        if (!(entity instanceof AbstractStoryDialogueActorEntity actor)) {
            return null;
        }
        StoryDialogueActorRole expected = kind == BattleKind.ROCK_LEADER
                ? StoryDialogueActorRole.ROCK_LEADER
                : StoryDialogueActorRole.ROCK_XIAO_6;
        return actor.getRole() == expected ? actor : null;
    }
    /**
     * Search radius passed to StoryDialogueActorUtils.find.
     */
    private static final double DIALOGUE_ACTOR_SEARCH_RANGE = 48.0D;

    private static boolean isBattlePhaseActive(ServerPlayer player, BattleKind kind) {
        // Leader battles belong to battle_leader and rival battles to rival_battle; queueing and
        // ticking both stop outside them.
        return kind == BattleKind.ROCK_LEADER
                ? isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "battle_leader")
                : isPhaseActive(player, ROCK_GYM_CHAPTER_QUEST, "rival_battle");
    }

    private static boolean isBusy(ServerPlayer player) {
        // True while a session is open or either map holds an entry for the player.
        return DialogueSessionManager.INSTANCE.isInDialogue(player)
               || PENDING_DIALOGUES.containsKey(player.getUUID())
               || PENDING_BATTLES.containsKey(player.getUUID());
    }

    private static void focusEntity(ServerPlayer player, Entity entity) {
        // Sends the entity's network id, not its UUID, with the value 24 to this player only.
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    private static boolean startDialogue(ServerPlayer player, Entity target, String dialogueId) {
        // Fails when no tree is registered for the id or when the session manager returns null;
        // callers treat false as a reason to retry.
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, target, dialogueId, new DialogueContext()) != null;
    }

    private static void healParty(ServerPlayer player) {
        // Reaches the party through reflection: getParty(ServerPlayer) on the storage object, then
        // heal() on the result. Any reflective failure is logged and the battle continues with the
        // party unhealed.
        try {
            Object storage = Cobblemon.INSTANCE.getStorage();
            Object party = storage.getClass().getMethod("getParty", ServerPlayer.class).invoke(storage, player);
            party.getClass().getMethod("heal").invoke(party);
        } catch (ReflectiveOperationException e) {
            CIVCoreMod.LOGGER.error("[RockGym] Failed to heal {}'s party", player.getName().getString(), e);
        }
    }

    private static void giveRegistryItem(ServerPlayer player, ResourceLocation id) {
        // The registry returns air for an unknown id, which is logged and skipped without
        // throwing.
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[RockGym] Reward item is not registered: {}", id);
            return;
        }
        giveItem(player, new ItemStack(item));
    }

    private static void giveItem(ServerPlayer player, ItemStack stack) {
        // When addItem reports false, the stack is dropped in the world instead of being lost.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    // endregion

    // region Helpers

    private static boolean isQuestActive(ServerPlayer player, String questId) {
        // Same check as CIVQuestTracking.canProgress, not the quest player's own active flag.
        return CIVQuestTracking.canProgress(player, questId);
    }

    private static boolean isPhaseActive(ServerPlayer player, String questId, String phaseId) {
        // Two gates: the quest must be able to progress, and its runtime data must report the
        // phase active; a missing active quest gives false.
        if (!CIVQuestTracking.canProgress(player, questId)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(questId);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    private static void acceptIfNeeded(ServerPlayer player, String questId) {
        // Skips completed quests as well as active ones, so a finished chapter is never
        // re-accepted.
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(questId) && !data.isQuestCompleted(questId)) {
            QuestProgressHandler.acceptQuest(player, questId);
        }
    }

    private static MarkSpec marker(String label, ResourceKey<Level> dimension, BlockPos pos) {
        // Raises the marker two blocks; for example, (-2, 74, -209) is marked at (-2, 76, -209).
        return MarkSpec.of(label, new MarkableObject.DimensionPos(dimension, pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    private static ResourceLocation historyImage(String phaseId) {
        // For example, "talk_leader" becomes
        // textures/quest/history_image/main/chapter2_rock_gym/talk_leader.png in the mod
        // namespace.
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore",
                "textures/quest/history_image/main/chapter2_rock_gym/" + phaseId + ".png");
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * For example, "chapter2_rock_gym" becomes "incandescentveritycore:chapter2_rock_gym".
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    private static String dialogueId(String path) {
        // For example, "guide_welcome" becomes
        // "incandescentveritycore:rock_chapter_guide_welcome"; it tags each line's voice entry.
        return id("rock_chapter_" + path);
    }

    /**
     * Chooses the phase, story actor role, party, NPC class id and spawn anchor for a queued
     * battle.
     */
    private enum BattleKind {
        ROCK_LEADER,
        XIAOYAO6
    }

    /**
     * Each scene target carries the dimension and anchor block that findDialogueTarget checks and
     * searches around.
     */
    private enum DialogueTarget {
        GUIDE(CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.rockGymGuide1Gyms),
        ROCK_LEADER(CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.rockGymLeader1Gyms),
        DOCTOR4(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.profGarlania4ResearchInstitute),
        XIAOYAO6(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, WorldUtils.xiaoYao5ResearchInstitute);

        private final net.minecraft.resources.ResourceKey<Level> dimension;
        private final BlockPos pos;

        DialogueTarget(net.minecraft.resources.ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }

        private net.minecraft.resources.ResourceKey<Level> dimension() {
            return dimension;
        }

        private BlockPos pos() {
            return pos;
        }
    }

    /**
     * entityId is null until a target has been found; focused marks that the camera was sent to
     * that entity; remainingTicks counts down to the start.
     */
    private record PendingDialogue(DialogueTarget target, UUID entityId, String dialogueId,
                                   int remainingTicks, boolean focused) {
        /**
         * Waiting entries use 10 ticks, but the search runs every tick and a found target resets
         * the count to 28.
         */
        private static PendingDialogue awaiting(DialogueTarget target, String dialogueId) {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        private PendingDialogue awaitTarget() {
            return new PendingDialogue(target, null, dialogueId, 10, false);
        }

        /**
         * Stores the found entity and starts the full camera delay.
         */
        private PendingDialogue focus(UUID entityId) {
            return new PendingDialogue(target, entityId, dialogueId, CAMERA_DELAY_TICKS, true);
        }

        /**
         * Keeps everything except one fewer tick.
         */
        private PendingDialogue tick() {
            return new PendingDialogue(target, entityId, dialogueId, remainingTicks - 1, focused);
        }

        /**
         * Resets to 10 ticks without dropping the entity or the focus, so a retry does not refocus
         * the camera.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(target, entityId, dialogueId, 10, focused);
        }
    }

    private record PendingBattle(BattleKind kind, UUID entityId, int remainingTicks, boolean focused) {
        private static PendingBattle awaiting(BattleKind kind) {
            return new PendingBattle(kind, null, 10, false);
        }

        /**
         * Callers only use it while remainingTicks is above 1, so it decrements; the branch that
         * resets to 10 covers any lower value.
         */
        private PendingBattle tickOrRetry() {
            return new PendingBattle(kind, entityId, remainingTicks > 1 ? remainingTicks - 1 : 10, focused);
        }

        /**
         * Same retry rule as the dialogue record: 10 ticks, with the entity and focus kept.
         */
        private PendingBattle retry() {
            return new PendingBattle(kind, entityId, 10, focused);
        }
    }

    // endregion
}
