/*
 * Runs the ice gym chapter for each player. It registers the chapter's dialogue trees and its
 * multi-phase quest, then advances phases in response to dialogue choices, dialogue endings,
 * battle events and per-player ticks. Nearly every step is gated by isPhaseActive, which requires
 * CIVQuestTracking.canProgress and then checks the player's active quest data. Short-lived
 * per-player state sits in concurrent maps keyed by player UUID: queued battles, queued leader
 * dialogues, queued black-market scene lines, deferred Merlin retreats, trainer ownership and the
 * spawned rival actor. tickPlayer must run every tick to drain those queues, and cleanupPlayer
 * clears them for a leaving player.
 */
package com.garlania.civ.quest.chapter5;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.BlackMarketMerlinEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.XiaoYao14BlackMarketEntity;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.entity.merchant.CIVMerchantKind;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter4.CIVGhostGymChapterSetup;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;
import com.garlania.civ.quest.sidequest.CIVSafariZoneSideQuestSetup;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.CIVXiaoYaoTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
 * Ice gym progression.
 */
public final class CIVIceGymChapterSetup {
    public static final String ICE_GYM_LEADER_DISPLAY_NAME = "冰系道馆主：镜璃";
    /**
     * Quest id used for every phase lookup, forced phase completion, progress check and quest
     * acceptance in this class.
     */
    public static final String ICE_GYM_CHAPTER_QUEST = id("chapter5_ice_gym");

    /**
     * NPC class of the temporary leader trainer spawned for the battle; isIceGymLeader matches
     * against it to tell leader battles from rival battles.
     */
    public static final ResourceLocation ICE_GYM_LEADER_1_NPC_CLASS_ID = resource("ice_gym_leader_1_gyms");
    /**
     * NPC class used to spawn the temporary rival trainer and matched by isBlackMarketXiaoYao when
     * battle events arrive.
     */
    public static final ResourceLocation BLACK_MARKET_XIAO_YAO_NPC_CLASS_ID = resource("xiao_yao_14_black_market_lapilaz_city");

    /**
     * Each dialogue id is namespaced by id(), e.g. "incandescentveritycore:ice_gym_guide_intro",
     * and must equal the id its tree is built with, because the selectors and onDialogueEnded
     * compare against these strings.
     */
    public static final String GUIDE_INTRO_DIALOGUE = id("ice_gym_guide_intro");
    public static final String GUIDE_REPEAT_DIALOGUE = id("ice_gym_guide_repeat");
    public static final String LEADER_INTRO_DIALOGUE = id("ice_gym_leader_intro");
    public static final String LEADER_REMATCH_DIALOGUE = id("ice_gym_leader_rematch");
    public static final String LEADER_LOSS_DIALOGUE = id("ice_gym_leader_loss");
    public static final String LEADER_VICTORY_DIALOGUE = id("ice_gym_leader_victory");
    public static final String LEADER_RETURN_TO_LAPILAZ_DIALOGUE = id("ice_gym_leader_return_to_lapilaz");
    public static final String LEADER_AFTER_BADGE_DIALOGUE = id("ice_gym_leader_after_badge");
    public static final String DOCTOR_REPORT_DIALOGUE = id("ice_gym_doctor_report");
    public static final String DOCTOR_DEFAULT_DIALOGUE = id("ice_gym_doctor_default");
    /**
     * Black-market tree ids in the order onDialogueEnded chains them: intro, Merlin opening,
     * merchant reply, Merlin plan, question, ideology, rebuttal, challenge, battle prompt, then
     * victory, aftermath and farewell after the battle.
     */
    public static final String BLACK_MARKET_XIAO_INTRO_DIALOGUE = id("ice_black_market_xiao_intro");
    public static final String BLACK_MARKET_MERLIN_OPENING_DIALOGUE = id("ice_black_market_merlin_opening");
    public static final String BLACK_MARKET_MERCHANT_REPLY_DIALOGUE = id("ice_black_market_merchant_reply");
    public static final String BLACK_MARKET_MERLIN_PLAN_DIALOGUE = id("ice_black_market_merlin_plan");
    public static final String BLACK_MARKET_XIAO_QUESTION_DIALOGUE = id("ice_black_market_xiao_question");
    public static final String BLACK_MARKET_MERLIN_IDEOLOGY_DIALOGUE = id("ice_black_market_merlin_ideology");
    public static final String BLACK_MARKET_XIAO_REBUTTAL_DIALOGUE = id("ice_black_market_xiao_rebuttal");
    public static final String BLACK_MARKET_MERLIN_CHALLENGE_DIALOGUE = id("ice_black_market_merlin_challenge");
    public static final String BLACK_MARKET_XIAO_BATTLE_DIALOGUE = id("ice_black_market_xiao_battle");
    public static final String BLACK_MARKET_XIAO_LOSS_DIALOGUE = id("ice_black_market_xiao_loss");
    public static final String BLACK_MARKET_XIAO_VICTORY_DIALOGUE = id("ice_black_market_xiao_victory");
    public static final String BLACK_MARKET_MERLIN_AFTERMATH_DIALOGUE = id("ice_black_market_merlin_aftermath");
    public static final String BLACK_MARKET_XIAO_FAREWELL_DIALOGUE = id("ice_black_market_xiao_farewell");

    /**
     * Public objective ids: ENTER_GYMS is notified by completeEnterGyms and DEFEAT_LEADER by
     * finishBattle.
     */
    public static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("enter_gyms_for_ice_challenge");
    public static final ResourceLocation DEFEAT_LEADER_OBJECTIVE = resource("defeat_ice_gym_leader");

    /**
     * Each private objective is a custom objective with a count of 1, so a single
     * QuestEventManager.notifyCustom completes it.
     */
    private static final ResourceLocation GUIDE_OBJECTIVE = resource("hear_ice_gym_guide");
    private static final ResourceLocation ACCEPT_OBJECTIVE = resource("accept_ice_gym_challenge");
    private static final ResourceLocation REWARD_OBJECTIVE = resource("claim_ice_gym_reward");
    private static final ResourceLocation RETURN_TO_LAPILAZ_OBJECTIVE = resource("return_to_lapilaz_with_ice_leader");
    private static final ResourceLocation REPORT_OBJECTIVE = resource("report_ice_badge");
    private static final ResourceLocation RECEIVE_BLACK_MARKET_MESSAGE_OBJECTIVE = resource("receive_black_market_message");
    private static final ResourceLocation FIND_BLACK_MARKET_OBJECTIVE = resource("find_black_market");
    private static final ResourceLocation OVERHEAR_BLACK_MARKET_OBJECTIVE = resource("overhear_black_market");
    private static final ResourceLocation DEFEAT_BLACK_MARKET_XIAO_OBJECTIVE = resource("defeat_black_market_xiao");
    private static final ResourceLocation BLACK_MARKET_AFTERMATH_OBJECTIVE = resource("black_market_aftermath");

    /**
     * Splash image shown when the talk_guide phase starts, through startSplash on that phase.
     */
    private static final ResourceLocation CHAPTER_SPLASH = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "textures/quest/splash/ice_gym.png");

    /**
     * At most one queued battle per player; queueBattle overwrites any earlier entry, and tick
     * updates use replace(key, old, new) so a newer request is not clobbered by a stale tick
     * result.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * Leader dialogue waiting for its camera countdown after a battle ends; one entry per player,
     * overwritten by each queueDialogue.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Next black-market scene line per player; scheduling a line replaces whatever line was
     * waiting.
     */
    private static final Map<UUID, PendingSceneDialogue> PENDING_SCENE_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Value is the Merlin entity UUID, or the player's own UUID as a marker when no Merlin entity
     * was known at retreat time.
     */
    private static final Map<UUID, UUID> PENDING_MERLIN_RETREATS = new ConcurrentHashMap<>();
    /**
     * Maps a trainer NPC UUID to the player UUID that owns it; battle start and result handling
     * only act when the owner matches the battling player.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * Temporary rival trainer spawned per player, kept so it can be discarded after the battle, on
     * a failed start or in cleanupPlayer.
     */
    private static final Map<UUID, NPCEntity> TEMPORARY_BLACK_MARKET_ACTORS = new ConcurrentHashMap<>();

    /**
     * Ticks between the camera focus packet and the battle or dialogue start, 1.4 seconds at the
     * standard 20 ticks per second.
     */
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * Spot the player is teleported to before the leader battle starts.
     */
    private static final BlockPos ICE_LEADER_PLAYER_BATTLE_POS = new BlockPos(-155, 71, 172);

    private CIVIceGymChapterSetup() {}

    /**
     * Builds and registers every dialogue tree of the chapter, then the quest, and logs once both
     * are done.
     */
    public static void register() {
        registerGuideDialogues();
        registerLeaderDialogues();
        registerDoctorDialogues();
        registerBlackMarketDialogues();
        registerQuest();
        CIVCoreMod.LOGGER.info("[IceGym] Chapter quest and dialogues registered");
    }

    /**
     * Binds the guide entity type to the intro tree and the doctor entity type to the default
     * tree; getGuideDialogueId and getDoctorDialogueId return the phase-appropriate tree for a
     * given player.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.ICE_GYM_GUIDE_1_GYMS.get(), GUIDE_INTRO_DIALOGUE);
        DialogueRegistry.INSTANCE.bindEntity(CIVEntities.PROF_GARLANIA_5_RESEARCH_INSTITUTE.get(), DOCTOR_DEFAULT_DIALOGUE);
    }

    /**
     * The guide intro plays four timed nodes that advance by delay, then waits for a choice; the
     * repeat tree is one line with a close choice.
     */
    private static void registerGuideDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(GUIDE_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.38afe661eeb2"));

        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.guide_welcome"),
                        dialogueId("guide_welcome"))
                .delay(7200)
                .autoNext("strength");
        intro.node("strength")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.guide_strength"),
                        dialogueId("guide_strength"))
                .delay(7800)
                .autoNext("weakness");
        intro.node("weakness")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.guide_weakness"),
                        dialogueId("guide_weakness"))
                .delay(7800)
                .autoNext("mega");
        intro.node("mega")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.guide_mega"),
                        dialogueId("guide_mega"))
                .delay(7400)
                .autoNext("encourage");
        // The ready choice goes through giveGuideRewardOnce, whose flag check keeps a replayed
        // intro from handing out a second fresh water.
        intro.node("encourage")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.guide_encourage"),
                        dialogueId("guide_encourage"))
                .choice("ready", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.ready.9e0e3bf7c68c"),
                        choice -> choice
                                .addEvents((player, npc) -> giveGuideRewardOnce(player))
                                .goTo("received"));
        // Closing here calls finishGuide, which force-completes talk_guide only while that phase
        // is active, so replays after the phase do not move the quest.
        intro.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.guide_received"),
                        dialogueId("guide_received"))
                .choice("continue", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.continue.1fc1afc5c55e"),
                        choice -> choice
                                .addEvents((player, npc) -> finishGuide(player))
                                .close());
        // Runs after the received node is defined, so the difficulty choice is added to that node;
        // the repeat tree does the same with its start node.
        CIVDifficultyDialogue.addChoiceToCurrentNode(intro);
        CIVDifficultyDialogue.addNodes(intro, "received");
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder repeat = DialogueTreeBuilder.create(GUIDE_REPEAT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.38afe661eeb2"));
        repeat.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.guide_repeat"),
                        dialogueId("guide_repeat"))
                .choice("okay", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.okay.c67b9bbd48a4"),
                        choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(repeat);
        CIVDifficultyDialogue.addNodes(repeat, "start");
        ArcQuestAPI.registerDialogueTree(repeat.build());
    }

    /**
     * The leader intro needs two player choices, then three timed nodes, and its final begin
     * choice calls acceptChallenge, which completes talk_leader and queues the battle.
     */
    private static void registerLeaderDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(LEADER_INTRO_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ice_gym_leader"));
        intro.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_welcome"),
                        dialogueId("leader_welcome"))
                .choice("cold", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.cold.66f605efd01a"),
                        choice -> choice.goTo("heater"));
        intro.node("heater")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_heater"),
                        dialogueId("leader_heater"))
                .choice("also_cold", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.also_cold"),
                        choice -> choice.goTo("warmth"));
        intro.node("warmth")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_warmth"),
                        dialogueId("leader_warmth"))
                .delay(9000)
                .autoNext("ice");
        intro.node("ice")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_ice"),
                        dialogueId("leader_ice"))
                .delay(6800)
                .autoNext("battle_meaning");
        intro.node("battle_meaning")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_meaning"),
                        dialogueId("leader_meaning"))
                .delay(7400)
                .autoNext("challenge");
        // The begin choice is the only place the intro tree reaches acceptChallenge; closing the
        // dialogue any other way leaves talk_leader active.
        intro.node("challenge")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_challenge"),
                        dialogueId("leader_challenge"))
                .choice("begin", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.begin.2bcb665ac864"),
                        choice -> choice
                                .addEvents((player, npc) -> acceptChallenge(player))
                                .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        // Offered while battle_leader is active; the again choice calls queueBattle directly,
        // which ignores the request outside the battle phase.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_REMATCH_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ice_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_rematch"),
                        dialogueId("leader_rematch"))
                .choice("again", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.again.56d99acf49d9"),
                        choice -> choice
                                .addEvents((player, npc) -> queueBattle(player))
                                .close())
                .choice("later", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.later.13ed788b3193"),
                        choice -> choice.close())
                .build());

        // Played after a lost or fled leader battle; retry only closes, and the next talk to the
        // leader returns the rematch tree while battle_leader stays active.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_LOSS_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ice_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_loss"),
                        dialogueId("leader_loss"))
                .choice("retry", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.retry.de5370eb3f7b"),
                        choice -> choice.close())
                .build());

        // Shown during claim_reward: three timed nodes, then receive gives the rewards and finish
        // completes the phase through claimRewards.
        DialogueTreeBuilder victory = DialogueTreeBuilder.create(LEADER_VICTORY_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ice_gym_leader"));
        victory.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_victory"),
                        dialogueId("leader_victory"))
                .delay(6600)
                .autoNext("warm_room");
        victory.node("warm_room")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_warm_room"),
                        dialogueId("leader_warm_room"))
                .delay(7400)
                .autoNext("safari");
        victory.node("safari")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_safari"),
                        dialogueId("leader_safari"))
                .delay(5000)
                .autoNext("safari_explain");
        // giveLeaderRewardsOnce is flag-guarded, and finishBattle may already have called it, so
        // this choice often finds the rewards already given.
        victory.node("safari_explain")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_safari_explain"),
                        dialogueId("leader_safari_explain"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.receive.961ad78529d2"),
                        choice -> choice
                                .addEvents((player, npc) -> giveLeaderRewardsOnce(player))
                                .goTo("received"));
        victory.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_received"),
                        dialogueId("leader_received"))
                .delay(3000)
                .autoNext("money_received");
        // The 4 passed to receivedDialogue must match the 4 passed to CIVGymMoneyRewards.grant in
        // giveLeaderRewardsOnce, or the text and the paid amount disagree.
        victory.node("money_received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(CIVGymMoneyRewards.receivedDialogue(4), dialogueId("leader_money_received"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.finish.1fc1afc5c55e"),
                        choice -> choice
                                .addEvents((player, npc) -> claimRewards(player))
                                .close());
        ArcQuestAPI.registerDialogueTree(victory.build());

        // Accepting completes the optional return objective and teleports the player to Lapilaz
        // City; declining just closes and keeps the offer available.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_RETURN_TO_LAPILAZ_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ice_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_return_to_lapilaz"),
                        dialogueId("leader_return_to_lapilaz"))
                .choice("accept", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.accept.5fabf04302e7"),
                        choice -> choice
                                .addEvents((player, npc) -> returnToLapilaz(player))
                                .close())
                .choice("decline", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.decline.af1baf9bf0fa"),
                        choice -> choice.close())
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(LEADER_AFTER_BADGE_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.ice_gym_leader"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.leader_after"),
                        dialogueId("leader_after"))
                .choice("bye", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.bye.e5f5b4762654"),
                        choice -> choice.close())
                .build());
    }

    /**
     * The report tree plays during report_doctor and ends with finishReport; the default tree is
     * used at all other times.
     */
    private static void registerDoctorDialogues() {
        DialogueTreeBuilder report = DialogueTreeBuilder.create(DOCTOR_REPORT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"));
        report.node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.doctor_welcome",
                                DialogueText.DialogueArg.playerName()),
                        dialogueId("doctor_welcome"))
                .choice("show", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.show.c297c9b7a2e6"),
                        choice -> choice.goTo("ticket"));
        report.node("ticket")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.doctor_ticket"),
                        dialogueId("doctor_ticket"))
                .delay(6400)
                .autoNext("origin");
        report.node("origin")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.doctor_origin"),
                        dialogueId("doctor_origin"))
                .delay(8600)
                .autoNext("gift");
        report.node("gift")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.doctor_gift"),
                        dialogueId("doctor_gift"))
                .delay(5800)
                .autoNext("use");
        // Both receive and finish give the SD card through the same flag, so it is handed out once
        // however the player leaves the dialogue.
        report.node("use")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.doctor_use"),
                        dialogueId("doctor_use"))
                .choice("receive", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.receive.087308c2863d"),
                        choice -> choice
                                .addEvents((player, npc) -> giveDoctorRewardOnce(player))
                                .goTo("received"));
        report.node("received")
                .speaker(DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574"))
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.doctor_received"),
                        dialogueId("doctor_received"))
                .choice("finish", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.finish.eaa6ae173311"),
                        choice -> choice
                                .addEvents((player, npc) -> finishReport(player))
                                .close());
        ArcQuestAPI.registerDialogueTree(report.build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DOCTOR_DEFAULT_DIALOGUE)
                .npc(DialogueText.translatable("dialogue.incandescentveritycore.speaker.1c68887aa085"))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.doctor_default"),
                        dialogueId("doctor_default"))
                .choice("bye", DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.choice.bye.636e9cb6e0ca"),
                        choice -> choice.close())
                .build());
    }

    /**
     * These trees have no close choice except the battle prompt; each ends after its last timed
     * node, and onDialogueEnded keys on the tree id to schedule the next speaker.
     */
    private static void registerBlackMarketDialogues() {
        DialogueTreeBuilder xiaoIntro = DialogueTreeBuilder.create(BLACK_MARKET_XIAO_INTRO_DIALOGUE).npc(xiaoSpeaker());
        // delayFor sizes each wait from the Han character count of a fixed literal rather than
        // from the translated text, so editing a translation does not change the pacing.
        xiaoIntro.node("start")
                .say(blackTr("xiao_intro_1", DialogueText.DialogueArg.playerName()), dialogueId("black_market_xiao_intro_1"))
                .delay(delayFor("你来啦！我就知道你会来的！"))
                .autoNext("stranger");
        xiaoIntro.node("stranger")
                .say(blackTr("xiao_intro_2"), dialogueId("black_market_xiao_intro_2"))
                .delay(delayFor("你看那边……有个打扮很奇怪的人。他和老黑说话时一直神神秘秘的，我们过去听听吧！"));
        ArcQuestAPI.registerDialogueTree(xiaoIntro.build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(BLACK_MARKET_MERLIN_OPENING_DIALOGUE)
                .npc(merlinSpeaker())
                .node("start")
                .say(blackTr("merlin_opening"), dialogueId("black_market_merlin_opening"))
                .delay(delayFor("老黑，黑暗石的下落，打探清楚了吗？"))
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(BLACK_MARKET_MERCHANT_REPLY_DIALOGUE)
                .npc(merchantSpeaker())
                .node("start")
                .say(blackTr("merchant_reply"), dialogueId("black_market_merchant_reply"))
                .delay(delayFor("当然。不然，哪轮得到梅林大人亲自出手呢？"))
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(BLACK_MARKET_MERLIN_PLAN_DIALOGUE)
                .npc(merlinSpeaker())
                .node("start")
                .say(blackTr("merlin_plan"), dialogueId("black_market_merlin_plan"))
                .delay(delayFor("很好……解放所有宝可梦的那一天，就要来了。"))
                .build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(BLACK_MARKET_XIAO_QUESTION_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(blackTr("xiao_question"), dialogueId("black_market_xiao_question"))
                .delay(delayFor("解放所有宝可梦？你在说什么呀？"))
                .build());

        DialogueTreeBuilder ideology = DialogueTreeBuilder.create(BLACK_MARKET_MERLIN_IDEOLOGY_DIALOGUE).npc(merlinSpeaker());
        ideology.node("start")
                .say(blackTr("merlin_ideology_1"), dialogueId("black_market_merlin_ideology_1"))
                .delay(delayFor("嗯？小妹妹，你是否一直都认为，人类与宝可梦是伙伴，是因为彼此需要才走到一起、共同生活的？"))
                .autoNext("truth");
        ideology.node("truth")
                .say(blackTr("merlin_ideology_2"), dialogueId("black_market_merlin_ideology_2"))
                .delay(delayFor("然而……事实果真如此吗？你们有没有想过，也许这只是人类一厢情愿认定的“真相”？"))
                .autoNext("orders");
        ideology.node("orders")
                .say(blackTr("merlin_ideology_3"), dialogueId("black_market_merlin_ideology_3"))
                .delay(delayFor("宝可梦屈从于训练家自私的命令，在工作中被当作“伙伴”随意使唤、呼来喝去……"))
                .autoNext("question");
        ideology.node("question")
                .say(blackTr("merlin_ideology_4"), dialogueId("black_market_merlin_ideology_4"))
                .delay(delayFor("有谁能底气十足地说，我讲的这些话里，没有半点道理？"));
        ArcQuestAPI.registerDialogueTree(ideology.build());

        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(BLACK_MARKET_XIAO_REBUTTAL_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(blackTr("xiao_rebuttal"), dialogueId("black_market_xiao_rebuttal"))
                .delay(delayFor("才不是这样呢！我爸爸就是研究宝可梦的。宝可梦要是真的不舒服，自己就会离开的！"))
                .build());

        DialogueTreeBuilder challenge = DialogueTreeBuilder.create(BLACK_MARKET_MERLIN_CHALLENGE_DIALOGUE).npc(merlinSpeaker());
        challenge.node("start")
                .say(blackTr("merlin_challenge_1"), dialogueId("black_market_merlin_challenge_1"))
                .delay(delayFor("宝可梦与人类不同。它们是蕴含无限可能性的生命，也是值得人类学习的生命。"))
                .autoNext("proof");
        challenge.node("proof")
                .say(blackTr("merlin_challenge_2"), dialogueId("black_market_merlin_challenge_2"))
                .delay(delayFor("如果你不相信，就让你们之间来一场对决吧。宝可梦是否正在痛苦，我一眼就能看出来。"));
        ArcQuestAPI.registerDialogueTree(challenge.build());

        // Ready starts the rival battle; later only completes the overhear objective, so the phase
        // still moves to battle_xiao_black_market and the next talk to the actor returns this tree
        // again.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(BLACK_MARKET_XIAO_BATTLE_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(blackTr("xiao_battle", DialogueText.DialogueArg.playerName()), dialogueId("black_market_xiao_battle"))
                .choice("ready", blackTr("choice.ready"),
                        choice -> choice
                                .addEvents((player, npc) -> startBlackMarketRivalBattle(player))
                                .close())
                .choice("later", blackTr("choice.not_ready"),
                        choice -> choice
                                .addEvents((player, npc) -> prepareBlackMarketRivalBattle(player))
                                .close())
                .build());

        // Played after a lost or fled rival battle; retry just closes, leaving the battle phase
        // active for another attempt.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(BLACK_MARKET_XIAO_LOSS_DIALOGUE)
                .npc(xiaoSpeaker())
                .node("start")
                .say(blackTr("xiao_player_lost"), dialogueId("black_market_xiao_player_lost"))
                .choice("retry", blackTr("choice.retry"), choice -> choice.close())
                .build());

        // Ending this tree makes onDialogueEnded schedule the Merlin aftermath lines.
        DialogueTreeBuilder xiaoVictory = DialogueTreeBuilder.create(BLACK_MARKET_XIAO_VICTORY_DIALOGUE).npc(xiaoSpeaker());
        xiaoVictory.node("start")
                .say(blackTr("xiao_victory_1", DialogueText.DialogueArg.playerName()), dialogueId("black_market_xiao_victory_1"))
                .delay(delayFor("唉，还是没能胜过你啊。"))
                .autoNext("promise");
        xiaoVictory.node("promise")
                .say(blackTr("xiao_victory_2"), dialogueId("black_market_xiao_victory_2"))
                .delay(delayFor("不过可别掉以轻心！我和伙伴们迟早会超过你的！"));
        ArcQuestAPI.registerDialogueTree(xiaoVictory.build());

        // Ending this tree triggers retreatMerlin with the speaking NPC.
        DialogueTreeBuilder merlinAftermath = DialogueTreeBuilder.create(BLACK_MARKET_MERLIN_AFTERMATH_DIALOGUE).npc(merlinSpeaker());
        merlinAftermath.node("start")
                .say(blackTr("merlin_aftermath_1"), dialogueId("black_market_merlin_aftermath_1"))
                .delay(delayFor("精彩……真是精彩的对决！"))
                .autoNext("name");
        merlinAftermath.node("name")
                .say(blackTr("merlin_aftermath_2", DialogueText.DialogueArg.playerName()),
                        dialogueId("black_market_merlin_aftermath_2"))
                .delay(delayFor("你叫，对吧？我从未见过宝可梦与训练家之间，能产生如此耀眼的羁绊。"))
                .autoNext("wish");
        merlinAftermath.node("wish")
                .say(blackTr("merlin_aftermath_3"), dialogueId("black_market_merlin_aftermath_3"))
                .delay(delayFor("如果所有训练家，都能像你们一样与宝可梦和谐共处……那该多好。"))
                .autoNext("leave");
        merlinAftermath.node("leave")
                .say(blackTr("merlin_aftermath_4"), dialogueId("black_market_merlin_aftermath_4"))
                .delay(delayFor("……好了，孩子们。后会有期。"));
        ArcQuestAPI.registerDialogueTree(merlinAftermath.build());

        // Ending the farewell tree calls finishBlackMarketAftermath, which completes the last
        // objective.
        DialogueTreeBuilder farewell = DialogueTreeBuilder.create(BLACK_MARKET_XIAO_FAREWELL_DIALOGUE).npc(xiaoSpeaker());
        farewell.node("start")
                .say(blackTr("xiao_farewell_1"), dialogueId("black_market_xiao_farewell_1"))
                .delay(delayFor("真是个奇怪的人……算了，这里就是我说的神秘商店啦！"))
                .autoNext("goods");
        farewell.node("goods")
                .say(blackTr("xiao_farewell_2"), dialogueId("black_market_xiao_farewell_2"))
                .delay(delayFor("老黑总能弄到一些不得了的宝贝。其实这些东西在主世界探索时也有机会找到，遇上喜欢的就别错过啦！"))
                .autoNext("discount");
        farewell.node("discount")
                .say(blackTr("xiao_farewell_3"), dialogueId("black_market_xiao_farewell_3"))
                .delay(delayFor("老黑！新客户我已经带来了。说好的折扣，可别忘了让他和我享受一样的待遇哦！"))
                .autoNext("goodbye");
        farewell.node("goodbye")
                .say(blackTr("xiao_farewell_4", DialogueText.DialogueArg.playerName()),
                        dialogueId("black_market_xiao_farewell_4"))
                .delay(delayFor("我还要继续去收集图鉴，就先走啦。再见！"));
        ArcQuestAPI.registerDialogueTree(farewell.build());
    }

    /**
     * The quest requires the ghost gym chapter and uses the SPECIFIC_PHASE policy with
     * black_market_aftermath as its target phase; the title includes a recommended level of 36.
     */
    private static void registerQuest() {
        // Phase order: enter_gyms, talk_guide, the gym minion phases, talk_leader, battle_leader,
        // claim_reward, then both return_to_lapilaz and report_doctor, and finally the
        // black-market message, find, overhear, battle and aftermath phases.
        QuestBuilder quest = CIVQuestBuilder.create(ICE_GYM_CHAPTER_QUEST)
                .category(QuestCategory.ARCHON)
                .sortOrder(50)
                .themeColor(ChatFormatting.GOLD)
                .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.ice_gym.title", 36))
                .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.d2d09ff5cbf4"))
                .requiresQuest(CIVGhostGymChapterSetup.GHOST_GYM_CHAPTER_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase("black_market_aftermath")
                .phase(PhaseBuilder.create("enter_gyms")
                        .historyImage(historyImage("enter_gyms"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.efd05e949e0c"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.aae20163023f"))
                        .objective(ObjectiveBuilder.custom(ENTER_GYMS_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.f1cde535a421")))
                        .thenGoTo("talk_guide"))
                .phase(CIVGymMinionSetup.connectAfterGuide(
                        PhaseBuilder.create("talk_guide")
                                .historyImage(historyImage("talk_guide"))
                                .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.d2294d916edf"))
                                .description(CIVQuestBuilder.withGymGuideDimensionHint(QuestText.translatable("quest.incandescentveritycore.ice_gym.6d6d7a1a9117")))
                                .startSplash(CHAPTER_SPLASH)
                                .useQuestSplashPresentation(true)
                                .objective(ObjectiveBuilder.custom(GUIDE_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.bb9ac66f92e2")))
                                .markRelatedObject(marker("marker.incandescentveritycore.ice_gym.3dd9f2020ac5",
                                        CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.iceGymGuide1Gyms)),
                        CIVGymMinionSetup.Gym.ICE));

        // Inserts the minion phases for the ICE gym between talk_guide (wired by
        // connectAfterGuide) and talk_leader (wrapped by gateLeaderPhase).
        CIVGymMinionSetup.addQuestPhases(quest, CIVGymMinionSetup.Gym.ICE, CIVIceGymChapterSetup::historyImage);

        // Each phase's marker points 2 blocks above the stored NPC position through marker(), in
        // the dimension where that NPC stands.
        ArcQuestAPI.registerQuest(quest.phase(
                        CIVGymMinionSetup.gateLeaderPhase(
                                PhaseBuilder.create("talk_leader")
                                        .historyImage(historyImage("talk_leader"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.ff7359a8a66c"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.e0e6e5f13421"))
                                        .objective(ObjectiveBuilder.custom(ACCEPT_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.65bd1ab679fa")))
                                        .thenGoTo("battle_leader")
                                        .markRelatedObject(marker("entity.incandescentveritycore.ice_gym_leader",
                                                CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.iceGymLeader1Gyms)),
                                CIVGymMinionSetup.Gym.ICE))
                .phase(PhaseBuilder.create("battle_leader")
                        .historyImage(historyImage("battle_leader"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.5fe8fab9bb17"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.c172f7af20d4"))
                        .objective(ObjectiveBuilder.custom(DEFEAT_LEADER_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.23ce56d783fd")))
                        .thenGoTo("claim_reward")
                        .markRelatedObject(marker("entity.incandescentveritycore.ice_gym_leader",
                                CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.iceGymLeader1Gyms)))
                .phase(PhaseBuilder.create("claim_reward")
                        .historyImage(historyImage("claim_reward"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.be1352473a26"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.98efa3ceab40"))
                        .objective(ObjectiveBuilder.custom(REWARD_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.b54ff8cff8e4")))
                        .thenGoTo("return_to_lapilaz")
                        .thenGoTo("report_doctor")
                        .markRelatedObject(marker("entity.incandescentveritycore.ice_gym_leader",
                                CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.iceGymLeader1Gyms)))
                .phase(PhaseBuilder.create("return_to_lapilaz")
                        .historyImage(historyImage("return_to_lapilaz"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.6c4af6042287"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.f77d54cf07b1"))
                        .objective(ObjectiveBuilder.custom(RETURN_TO_LAPILAZ_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.a7b4b3539730"))
                                .optional())
                        .markRelatedObject(marker("entity.incandescentveritycore.ice_gym_leader",
                                CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.iceGymLeader1Gyms)))
                .phase(PhaseBuilder.create("report_doctor")
                        .historyImage(historyImage("report_doctor"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.b3385e79748e"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.826c4748bb34"))
                        .objective(ObjectiveBuilder.custom(REPORT_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.288e88692634")))
                        .thenGoTo("receive_black_market_message")
                        .markRelatedObject(marker("marker.incandescentveritycore.ice_gym.1c68887aa085",
                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                WorldUtils.profGarlania5ResearchInstitute)))
                .phase(PhaseBuilder.create("receive_black_market_message")
                        .historyImage(historyImage("receive_black_market_message"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.message.title"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.message.description"))
                        .objective(ObjectiveBuilder.custom(RECEIVE_BLACK_MARKET_MESSAGE_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.message.objective")))
                        .thenGoTo("find_black_market"))
                .phase(PhaseBuilder.create("find_black_market")
                        .historyImage(historyImage("find_black_market"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.find.title"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.find.description"))
                        .objective(ObjectiveBuilder.custom(FIND_BLACK_MARKET_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.find.objective")))
                        .thenGoTo("overhear_black_market")
                        .markRelatedObject(marker("marker.incandescentveritycore.ice_gym.black_market",
                                CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                WorldUtils.blackMarketMerchantLapilazCity)))
                .phase(PhaseBuilder.create("overhear_black_market")
                        .historyImage(historyImage("overhear_black_market"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.scene.title"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.scene.description"))
                        .objective(ObjectiveBuilder.custom(OVERHEAR_BLACK_MARKET_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.scene.objective")))
                        .thenGoTo("battle_xiao_black_market")
                        .markRelatedObject(marker("marker.incandescentveritycore.ice_gym.black_market",
                                CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                WorldUtils.blackMarketMerchantLapilazCity)))
                .phase(PhaseBuilder.create("battle_xiao_black_market")
                        .historyImage(historyImage("battle_xiao_black_market"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.battle.title"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.battle.description"))
                        .objective(ObjectiveBuilder.custom(DEFEAT_BLACK_MARKET_XIAO_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.battle.objective")))
                        .thenGoTo("black_market_aftermath")
                        .markRelatedObject(marker("marker.incandescentveritycore.ice_gym.black_market",
                                CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                WorldUtils.blackMarketMerchantLapilazCity)))
                .phase(PhaseBuilder.create("black_market_aftermath")
                        .historyImage(historyImage("black_market_aftermath"))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.aftermath.title"))
                        .description(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.aftermath.description"))
                        .objective(ObjectiveBuilder.custom(BLACK_MARKET_AFTERMATH_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.ice_gym.black_market.aftermath.objective")))
                        .markRelatedObject(marker("marker.incandescentveritycore.ice_gym.black_market",
                                CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                WorldUtils.blackMarketMerchantLapilazCity)))
                .reward(CIVQuestRewards.item(resource("fresh_water"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("badgebox", "ice_badge"), 1))
                .reward(CIVQuestRewards.item(ResourceLocation.fromNamespaceAndPath("cobblesafari", "ticket_safari"), 1))
                .reward(CIVQuestRewards.item(resource("pc_app_sd_card"), 1))
                .reward(CIVQuestRewards.text("reward.incandescentveritycore.ice_gym.mysterious_shop"))
                .build());
    }

    /**
     * Accepts the quest only when it is neither active nor completed, so repeated calls do not
     * restart it; visibility is refreshed either way.
     */
    public static void startChapterQuest(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestActive(ICE_GYM_CHAPTER_QUEST) && !data.isQuestCompleted(ICE_GYM_CHAPTER_QUEST)) {
            QuestProgressHandler.acceptQuest(player, ICE_GYM_CHAPTER_QUEST);
        }
        CIVQuestEntityVisibility.refresh(player);
        // A player who is already in the gyms dimension would get no entry event, so enter_gyms is
        // completed right away.
        if (CIVQuestTracking.canProgress(player, ICE_GYM_CHAPTER_QUEST)
                && CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            completeEnterGyms(player);
        }
    }

    /**
     * Does nothing outside enter_gyms, so calls after the phase has moved on have no effect.
     */
    public static void completeEnterGyms(ServerPlayer player) {
        if (!isPhaseActive(player, "enter_gyms")) {
            return;
        }
        QuestEventManager.notifyCustom(player, ENTER_GYMS_OBJECTIVE);
    }

    /**
     * The intro tree is returned only while talk_guide is active; every other state gets the short
     * repeat tree.
     */
    public static String getGuideDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "talk_guide") ? GUIDE_INTRO_DIALOGUE : GUIDE_REPEAT_DIALOGUE;
    }

    /**
     * The report tree is returned only during report_doctor.
     */
    public static String getDoctorDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "report_doctor") ? DOCTOR_REPORT_DIALOGUE : DOCTOR_DEFAULT_DIALOGUE;
    }

    /**
     * The aftermath tree is returned only until the retreat flag is set, so Merlin falls back to
     * the generic conversation once he has left.
     */
    public static String getBlackMarketMerlinDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "overhear_black_market")) {
            return BLACK_MARKET_MERLIN_OPENING_DIALOGUE;
        }
        if (isPhaseActive(player, "black_market_aftermath")
                && !CIVPlayerDataManager.iceBlackMarketMerlinRetreated.get(player)) {
            return BLACK_MARKET_MERLIN_AFTERMATH_DIALOGUE;
        }
        return "incandescentveritycore:npc_default_conversation";
    }

    /**
     * In the aftermath phase the retreat flag picks the line: victory before Merlin retreats,
     * farewell after.
     */
    public static String getBlackMarketXiaoDialogueId(ServerPlayer player) {
        if (isPhaseActive(player, "find_black_market") || isPhaseActive(player, "overhear_black_market")) {
            return BLACK_MARKET_XIAO_INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, "battle_xiao_black_market")) {
            return BLACK_MARKET_XIAO_BATTLE_DIALOGUE;
        }
        if (isPhaseActive(player, "black_market_aftermath")) {
            return CIVPlayerDataManager.iceBlackMarketMerlinRetreated.get(player)
                    ? BLACK_MARKET_XIAO_FAREWELL_DIALOGUE
                    : BLACK_MARKET_XIAO_VICTORY_DIALOGUE;
        }
        return "incandescentveritycore:npc_default_conversation";
    }

    /**
     * Returns true to mark the interaction as handled during the find and overhear phases; when a
     * dialogue, scene line or battle is already pending it swallows the click instead of
     * restarting the scene.
     */
    public static boolean handleBlackMarketActorInteraction(ServerPlayer player) {
        if (!isPhaseActive(player, "find_black_market") && !isPhaseActive(player, "overhear_black_market")) {
            return false;
        }
        if (isBlackMarketSceneBusy(player)) {
            return true;
        }
        scheduleSceneDialogue(player, SceneTarget.XIAO_YAO, BLACK_MARKET_XIAO_INTRO_DIALOGUE);
        return true;
    }

    /**
     * Matches by NPC class id through StoryTrainerUtils.matchesClass.
     */
    public static boolean isIceGymLeader(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, ICE_GYM_LEADER_1_NPC_CLASS_ID);
    }

    public static boolean isBlackMarketXiaoYao(NPCEntity npc) {
        return StoryTrainerUtils.matchesClass(npc, BLACK_MARKET_XIAO_YAO_NPC_CLASS_ID);
    }

    /**
     * True for either the leader or the rival trainer class; other NPCs are outside this chapter's
     * battle handling.
     */
    public static boolean isChapterTrainer(NPCEntity npc) {
        return isIceGymLeader(npc) || isBlackMarketXiaoYao(npc);
    }

    /**
     * A blocked id from CIVGymMinionSetup wins over every phase; with no matching phase, including
     * after the chapter or before it starts, the after-badge tree is used.
     */
    public static String getLeaderDialogueId(ServerPlayer player) {
        String blocked = CIVGymMinionSetup.getLeaderBlockedDialogueId(player, ICE_GYM_CHAPTER_QUEST);
        if (blocked != null) {
            return blocked;
        }
        if (isPhaseActive(player, "talk_leader")) {
            return LEADER_INTRO_DIALOGUE;
        }
        if (isPhaseActive(player, "battle_leader")) {
            return LEADER_REMATCH_DIALOGUE;
        }
        if (isPhaseActive(player, "claim_reward")) {
            return LEADER_VICTORY_DIALOGUE;
        }
        if (isPhaseActive(player, "return_to_lapilaz")) {
            return LEADER_RETURN_TO_LAPILAZ_DIALOGUE;
        }
        return LEADER_AFTER_BADGE_DIALOGUE;
    }

    /**
     * True while the spawned rival trainer exists and is alive; the map entry is removed when the
     * battle ends.
     */
    public static boolean isBlackMarketRivalBattleActive(ServerPlayer player) {
        NPCEntity actor = TEMPORARY_BLACK_MARKET_ACTORS.get(player.getUUID());
        return actor != null && actor.isAlive();
    }

    /**
     * Allows a chapter battle only with exactly one player, only when that player owns the trainer
     * in TRAINER_OWNERS, and only during the phase for that trainer kind.
     */
    public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
        if (!isChapterTrainer(npc) || event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))) {
            return false;
        }
        return isIceGymLeader(npc)
                ? isPhaseActive(player, "battle_leader")
                : isPhaseActive(player, "battle_xiao_black_market");
    }

    /**
     * Resolves the owned chapter trainer among the battle actors, then checks that this single
     * player is its owner before applying the result.
     */
    public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
        NPCEntity trainer = findOwnedTrainer(event.getBattle().getActors());
        if (trainer == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        // The player has won when any winning actor lists the player's UUID; the UUIDs are copied
        // into a list through forEach before the contains check.
        boolean won = event.getWinners().stream().anyMatch(actor -> {
            List<UUID> ids = new ArrayList<>();
            actor.getPlayerUUIDs().forEach(ids::add);
            return ids.contains(player.getUUID());
        });
        // Leader battles discard the temporary leader trainer here; rival battles clean up their
        // own actor inside finishBlackMarketRivalBattle.
        if (isIceGymLeader(trainer)) {
            finishBattle(player, trainer, won);
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        } else {
            finishBlackMarketRivalBattle(player, won);
        }
    }

    /**
     * Fleeing is handled as a loss for both trainer kinds.
     */
    public static void handleTrainerBattleFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        NPCEntity trainer = findOwnedTrainer(event.getBattle().getActors());
        if (player == null || trainer == null || !StoryTrainerUtils.isOwnedBy(TRAINER_OWNERS, player, trainer)) {
            return;
        }
        if (isIceGymLeader(trainer)) {
            finishBattle(player, trainer, false);
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        } else {
            finishBlackMarketRivalBattle(player, false);
        }
    }

    /**
     * Returns a chapter trainer only if it has an owner entry; callers still check that the owner
     * is the current player.
     */
    private static NPCEntity findOwnedTrainer(Iterable<?> actors) {
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(actors, CIVIceGymChapterSetup::isChapterTrainer);
        return trainer != null && TRAINER_OWNERS.containsKey(trainer.getUUID()) ? trainer : null;
    }

    /**
     * A win records the first-victory milestone and completes the defeat objective; if that has
     * already moved the quest to claim_reward, rewards are given at once and the victory dialogue
     * is queued at the leader actor.
     */
    private static void finishBattle(ServerPlayer player, NPCEntity trainer, boolean won) {
        if (!isPhaseActive(player, "battle_leader")) {
            return;
        }
        // Does nothing outside battle_leader, so a stray result after the phase has changed cannot
        // award the objective twice.
        if (won) {
            CIVAllHardClearTracker.recordFirstVictory(player, CIVAllHardClearTracker.Milestone.ICE_GYM);
            QuestEventManager.notifyCustom(player, DEFEAT_LEADER_OBJECTIVE);
            if (isPhaseActive(player, "claim_reward")) {
                giveLeaderRewardsOnce(player);
                queueDialogue(player, findIceLeaderActor(player), LEADER_VICTORY_DIALOGUE);
            }
        } else {
            queueDialogue(player, findIceLeaderActor(player), LEADER_LOSS_DIALOGUE);
        }
    }

    /**
     * The temporary actor is removed and hidden dialogue actors restored before the phase check,
     * so they are cleaned up even when the phase has already changed.
     */
    private static void finishBlackMarketRivalBattle(ServerPlayer player, boolean won) {
        cleanupBlackMarketBattleActor(player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        if (!isPhaseActive(player, "battle_xiao_black_market")) {
            return;
        }
        // A loss leaves battle_xiao_black_market active, so the loss line is followed by another
        // chance through the battle tree.
        if (won) {
            QuestEventManager.notifyCustom(player, DEFEAT_BLACK_MARKET_XIAO_OBJECTIVE);
        }
        CIVQuestEntityVisibility.refresh(player);
        scheduleSceneDialogue(player, SceneTarget.XIAO_YAO,
                won ? BLACK_MARKET_XIAO_VICTORY_DIALOGUE : BLACK_MARKET_XIAO_LOSS_DIALOGUE);
    }

    /**
     * The black-market message check runs first, so a phase completed by finishReport is handled
     * on the same tick; the pending queues follow.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickBlackMarketMessage(player);
        tickPendingMerlinRetreat(player);
        tickPendingBattle(player);
        tickPendingDialogue(player);
        tickPendingSceneDialogue(player);
    }

    /**
     * Clears every per-player map entry and discards the spawned rival actor and any owned
     * temporary trainers.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_BATTLES.remove(playerId);
        PENDING_DIALOGUES.remove(playerId);
        PENDING_SCENE_DIALOGUES.remove(playerId);
        PENDING_MERLIN_RETREATS.remove(playerId);
        cleanupBlackMarketBattleActor(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
    }

    /**
     * The flag makes the fresh water a one-time gift; it is set after the item is given or
     * dropped.
     */
    private static void giveGuideRewardOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedIceGymFreshWater.get(player)) {
            return;
        }
        giveItem(player, resource("fresh_water"), 1);
        CIVPlayerDataManager.receivedIceGymFreshWater.markTrue(player);
    }

    private static void finishGuide(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_guide")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, ICE_GYM_CHAPTER_QUEST, "talk_guide");
    }

    /**
     * talk_leader is completed first so battle_leader can become active; queueBattle still accepts
     * the request if the transition has not landed yet.
     */
    private static void acceptChallenge(ServerPlayer player) {
        if (!isPhaseActive(player, "talk_leader")) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, ICE_GYM_CHAPTER_QUEST, "talk_leader");
        queueBattle(player);
    }

    /**
     * Gives the badge, safari ticket and money, then marks the received flag inside the runUnlock
     * callback; the safari merchant unlock is marked directly after that.
     */
    private static void giveLeaderRewardsOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedIceGymRewards.get(player)) {
            return;
        }
        giveItem(player, ResourceLocation.fromNamespaceAndPath("badgebox", "ice_badge"), 1);
        giveItem(player, ResourceLocation.fromNamespaceAndPath("cobblesafari", "ticket_safari"), 1);
        CIVGymMoneyRewards.grant(player, 4);
        CIVLevelCapUnlockNotifier.runUnlock(
                player,
                () -> CIVPlayerDataManager.receivedIceGymRewards.markTrue(player));
        CIVPlayerDataManager.canUseSafariMerchant.markTrue(player);
    }

    /** Gives the leader rewards if the player is in the reward phase or has finished the chapter without them. */
    public static void reconcilePendingLeaderRewards(ServerPlayer player) {
        // Repeated calls do nothing once receivedIceGymRewards is set, because
        // giveLeaderRewardsOnce checks that flag first.
        if (isPhaseActive(player, "claim_reward")
                || ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(ICE_GYM_CHAPTER_QUEST)) {
            giveLeaderRewardsOnce(player);
        }
    }

    /**
     * Gives any rewards not yet received, completes claim_reward and then accepts the safari side
     * quest.
     */
    private static void claimRewards(ServerPlayer player) {
        if (!isPhaseActive(player, "claim_reward")) {
            return;
        }
        giveLeaderRewardsOnce(player);
        QuestProgressHandler.forceCompletePhase(player, ICE_GYM_CHAPTER_QUEST, "claim_reward");
        CIVSafariZoneSideQuestSetup.acceptAfterIceGym(player);
    }

    /**
     * The objective is notified before the teleport; it is optional, so declining never blocks the
     * chapter.
     */
    private static void returnToLapilaz(ServerPlayer player) {
        if (!isPhaseActive(player, "return_to_lapilaz")) {
            return;
        }
        QuestEventManager.notifyCustom(player, RETURN_TO_LAPILAZ_OBJECTIVE);
        WorldUtils.teleportToLapilazCity(player);
    }

    /**
     * One-time SD card gift guarded by its own flag.
     */
    private static void giveDoctorRewardOnce(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedIceGymDoctorReward.get(player)) {
            return;
        }
        giveItem(player, resource("pc_app_sd_card"), 1);
        CIVPlayerDataManager.receivedIceGymDoctorReward.markTrue(player);
    }

    /**
     * The report is completed before tickBlackMarketMessage runs, so the invite goes out in the
     * same action if the next phase is already active.
     */
    private static void finishReport(ServerPlayer player) {
        if (!isPhaseActive(player, "report_doctor")) {
            return;
        }
        giveDoctorRewardOnce(player);
        QuestProgressHandler.forceCompletePhase(player, ICE_GYM_CHAPTER_QUEST, "report_doctor");
        tickBlackMarketMessage(player);
    }

    /**
     * Uses the raw phase check, so it runs even when canProgress is false. The invite is marked
     * sent only when the send succeeds and is retried on later ticks, but the objective is
     * notified on every call whether or not the message went out.
     */
    private static void tickBlackMarketMessage(ServerPlayer player) {
        if (!isRawPhaseActive(player, "receive_black_market_message")) {
            return;
        }
        if (!CIVPlayerDataManager.sentIceGymBlackMarketMessage.get(player)
                && CIVMineChatDialogs.send(player, CIVMineChatDialogs.Sequence.ICE_BLACK_MARKET_INVITE)) {
            CIVPlayerDataManager.sentIceGymBlackMarketMessage.markTrue(player);
        }
        QuestEventManager.notifyCustom(player, RECEIVE_BLACK_MARKET_MESSAGE_OBJECTIVE);
    }

    /**
     * Called when the intro line ends: in the find phase it completes that objective and, in
     * either phase, schedules Merlin's opening line. Both flags are read before the notify, so the
     * phase change does not affect this call.
     */
    private static void beginBlackMarketScene(ServerPlayer player) {
        boolean findingShop = isPhaseActive(player, "find_black_market");
        boolean overhearing = isPhaseActive(player, "overhear_black_market");
        if (findingShop) {
            QuestEventManager.notifyCustom(player, FIND_BLACK_MARKET_OBJECTIVE);
        }
        if (findingShop || overhearing) {
            scheduleSceneDialogue(player, SceneTarget.MERLIN, BLACK_MARKET_MERLIN_OPENING_DIALOGUE);
        }
    }

    /**
     * Completing the overhear objective moves the quest into the rival battle phase.
     */
    private static void prepareBlackMarketRivalBattle(ServerPlayer player) {
        if (isPhaseActive(player, "overhear_black_market")) {
            QuestEventManager.notifyCustom(player, OVERHEAR_BLACK_MARKET_OBJECTIVE);
        }
    }

    /**
     * The overhear objective is completed before queueing, so the battle phase is active or its
     * predecessor still counts as pending when queueBattle checks.
     */
    private static void startBlackMarketRivalBattle(ServerPlayer player) {
        prepareBlackMarketRivalBattle(player);
        queueBattle(player, BattleKind.BLACK_MARKET_RIVAL);
    }

    /**
     * Once the retreat flag is set this does nothing. Before the aftermath phase it records a
     * deferred retreat, storing the player's own UUID when no Merlin entity is given.
     */
    private static void retreatMerlin(ServerPlayer player, Entity merlin) {
        if (CIVPlayerDataManager.iceBlackMarketMerlinRetreated.get(player)) {
            return;
        }
        if (!isPhaseActive(player, "black_market_aftermath")) {
            PENDING_MERLIN_RETREATS.put(player.getUUID(), merlin == null ? player.getUUID() : merlin.getUUID());
            return;
        }
        PENDING_MERLIN_RETREATS.remove(player.getUUID());
        // The smoke and sound go only to this player, and only when a Merlin entity was found.
        if (merlin != null) {
            player.serverLevel().sendParticles(player, ParticleTypes.LARGE_SMOKE, false,
                    merlin.getX(), merlin.getY() + 1.0D, merlin.getZ(), 40, 2.0D, 1.2D, 2.0D, 0.08D);
            player.playNotifySound(SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
        // The flag switches the selectors to the farewell line, and hiding Merlin takes effect on
        // the visibility refresh before Xiao's farewell is scheduled.
        CIVPlayerDataManager.iceBlackMarketMerlinRetreated.markTrue(player);
        CIVPlayerDataManager.displayBlackMarketMerlinLapilazCity.markFalse(player);
        CIVQuestEntityVisibility.refresh(player);
        scheduleSceneDialogue(player, SceneTarget.XIAO_YAO, BLACK_MARKET_XIAO_FAREWELL_DIALOGUE);
    }

    /**
     * Waits until the aftermath phase is active. The player-UUID marker means no entity was
     * recorded; a stale or non-Merlin id falls back to searching near Merlin's configured spot.
     */
    private static void tickPendingMerlinRetreat(ServerPlayer player) {
        UUID playerId = player.getUUID();
        UUID merlinId = PENDING_MERLIN_RETREATS.get(playerId);
        if (merlinId == null && !PENDING_MERLIN_RETREATS.containsKey(playerId)) {
            return;
        }
        if (!isPhaseActive(player, "black_market_aftermath")) {
            return;
        }
        Entity merlin = playerId.equals(merlinId) ? null : player.serverLevel().getEntity(merlinId);
        if (!(merlin instanceof BlackMarketMerlinEntity)) {
            merlin = findSceneTarget(player, SceneTarget.MERLIN);
        }
        retreatMerlin(player, merlin);
    }

    /**
     * Grants the shop guide entry and merchant access, completes the final objective and hides
     * both scene actors for this player.
     */
    private static void finishBlackMarketAftermath(ServerPlayer player) {
        if (!isPhaseActive(player, "black_market_aftermath")) {
            return;
        }
        CIVGuideUnlocks.grant(player, "mysterious_shop");
        CIVPlayerDataManager.canUseBlackMarketMerchant.markTrue(player);
        QuestEventManager.notifyCustom(player, BLACK_MARKET_AFTERMATH_OBJECTIVE);
        CIVPlayerDataManager.displayBlackMarketXiaoYaoLapilazCity.markFalse(player);
        CIVPlayerDataManager.displayBlackMarketMerlinLapilazCity.markFalse(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void queueBattle(ServerPlayer player) {
        queueBattle(player, BattleKind.LEADER);
    }

    /**
     * Rejects requests unless the battle phase, or for a rival battle the overhear phase, is
     * active. With no target nearby it stores an unfocused request that keeps searching; otherwise
     * it focuses the camera and starts the 28-tick countdown.
     */
    private static void queueBattle(ServerPlayer player, BattleKind kind) {
        if (!kind.isPhaseActive(player) && !isBattlePhaseTransitionPending(player, kind)) {
            CIVCoreMod.LOGGER.debug("[IceGym] Ignoring {} battle request outside its phase for {}",
                    kind, player.getName().getString());
            return;
        }
        Entity focusTarget = findBattleFocusTarget(player, kind);
        if (focusTarget == null) {
            // No target nearby yet: keep the request and focus once the NPC is found.
            PENDING_BATTLES.put(player.getUUID(), PendingBattle.awaiting(kind));
            return;
        }
        focus(player, focusTarget);
        PENDING_BATTLES.put(player.getUUID(),
                new PendingBattle(kind, focusTarget.getUUID(), CAMERA_DELAY_TICKS, true));
    }

    /**
     * If the battle phase is not yet active, the request counts down and is dropped when one tick
     * remains. An unfocused request set to 10 ticks expires on its tenth call, and a focused one
     * set to 28 on its twenty-eighth.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!pending.kind().isPhaseActive(player)) {
            // Wait a few ticks for the battle phase to become active, then drop the request.
            if (pending.remainingTicks() <= 1) {
                PENDING_BATTLES.remove(playerId, pending);
                CIVCoreMod.LOGGER.warn("[IceGym] Battle request for {} expired before phase {} became active",
                        player.getName().getString(), pending.kind().phase);
            } else {
                PENDING_BATTLES.replace(playerId, pending, pending.waitForPhase());
            }
            return;
        }
        // Waits without counting down while the player is in a dialogue, so the battle never
        // starts over an open conversation.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }

        // A target that is no longer present resets the request to unfocused, so the camera will
        // refocus once the NPC is found again.
        Entity focusTarget = pending.entityId() == null ? null
                : resolveBattleFocusTarget(player, pending.entityId(), pending.kind());
        if (focusTarget == null) {
            focusTarget = findBattleFocusTarget(player, pending.kind());
        }
        if (focusTarget == null) {
            PENDING_BATTLES.replace(playerId, pending, PendingBattle.awaiting(pending.kind()));
            return;
        }
        // With the same target focused, the battle starts on the call that sees 1 tick left, e.g.
        // 28 at queue time reaches 1 after 27 calls. If the NPC is still in another battle,
        // tickOrRetry resets the count to 10.
        if (pending.focused() && focusTarget.getUUID().equals(pending.entityId())) {
            if (pending.remainingTicks() <= 1
                    && (!(focusTarget instanceof NPCEntity npc) || npc.getBattleIds().isEmpty())) {
                // Over the level cap the request is dropped entirely rather than retried, so the
                // player has to ask again.
                if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
                    PENDING_BATTLES.remove(playerId, pending);
                    return;
                }
                if (startBattle(player, focusTarget, pending.kind())) {
                    PENDING_BATTLES.remove(playerId, pending);
                } else {
                    PENDING_BATTLES.replace(playerId, pending, pending.retry());
                }
            } else {
                PENDING_BATTLES.replace(playerId, pending, pending.tickOrRetry());
            }
        } else {
            // Target missing from focus or changed: refocus and restart the full camera delay.
            focus(player, focusTarget);
            PENDING_BATTLES.replace(playerId, pending,
                    new PendingBattle(pending.kind(), focusTarget.getUUID(), CAMERA_DELAY_TICKS, true));
        }
    }

    /**
     * Hides the talking actor, spawns the trainer, builds the party, reserves ownership, heals the
     * player and starts the battle. Every failure after hiding discards what was spawned and
     * restores the hidden actors, so a retry starts clean.
     */
    private static boolean startBattle(ServerPlayer player, Entity focusTarget, BattleKind kind) {
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            return false;
        }

        Entity dialogueActor = kind == BattleKind.LEADER
                ? findIceLeaderActor(player)
                : findBlackMarketXiaoYao(player);
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor)) {
            return false;
        }

        // The leader trainer is registered in TRAINER_OWNERS by spawnOwnedTemporaryBattleTrainer;
        // the rival is tracked in TEMPORARY_BLACK_MARKET_ACTORS and reserved just below.
        NPCEntity trainer;
        if (kind == BattleKind.LEADER) {
            trainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                    player, ICE_GYM_LEADER_1_NPC_CLASS_ID,
                    WorldUtils.iceGymLeader1Gyms, WorldUtils.iceGymLeader1GymsYaw, 35, TRAINER_OWNERS);
            if (trainer == null) {
                StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
                return false;
            }
        } else {
            trainer = spawnBlackMarketBattleActor(player);
            if (trainer == null) {
                StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
                return false;
            }
        }

        List<Pokemon> party = kind == BattleKind.LEADER
                ? CIVGymLeaderTeams.ice()
                : createBlackMarketRivalParty(player);
        if (party.isEmpty()) {
            CIVCoreMod.LOGGER.error("[IceGym] {} battle has no valid opponent party", kind);
            if (kind == BattleKind.BLACK_MARKET_RIVAL) {
                cleanupBlackMarketBattleActor(player.getUUID());
            } else {
                StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            }
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }

        if (!StoryTrainerUtils.reserveTrainers(TRAINER_OWNERS, player, trainer)) {
            CIVCoreMod.LOGGER.warn("[IceGym] Could not reserve {} trainer for {}",
                    kind, player.getName().getString());
            if (kind == BattleKind.BLACK_MARKET_RIVAL) {
                cleanupBlackMarketBattleActor(player.getUUID());
            } else {
                StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            }
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        // Healing comes after every check that can fail, so a failed start leaves the party
        // untouched.
        healParty(player);
        if (kind == BattleKind.LEADER) {
            StoryTrainerUtils.teleportPlayerForBattle(player, ICE_LEADER_PLAYER_BATTLE_POS,
                    trainer);
            if (StoryTrainerUtils.startGymLeaderBattle(player, trainer, party,
                    "entity.incandescentveritycore.ice_gym_leader",
                    "Ice Gym Leader",
                    StoryTrainerUtils.GymBattleGimmicks.Z_MOVES)) {
                return true;
            }
        } else {
            // A null store means the party could not be set, so this falls through to the shared
            // cleanup.
            NPCPartyStore store = StoryTrainerUtils.configureParty(trainer, party, "Ice chapter black-market Xiao Yao");
            if (store != null) {
                trainer.setSkill(4);
                if (StoryTrainerUtils.startSingleBattle(player, trainer, party,
                        "entity.incandescentveritycore.xiao_yao",
                        "Ice chapter black-market Xiao Yao")) {
                    return true;
                }
            }
        }
        // Reached when the battle call fails; the rival path also refreshes visibility because its
        // spawned actor was removed.
        if (kind == BattleKind.BLACK_MARKET_RIVAL) {
            cleanupBlackMarketBattleActor(player.getUUID());
            CIVQuestEntityVisibility.refresh(player);
        } else {
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        }
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        return false;
    }

    /**
     * Any earlier actor for this player is removed first, so at most one rival trainer per player
     * is tracked.
     */
    private static NPCEntity spawnBlackMarketBattleActor(ServerPlayer player) {
        cleanupBlackMarketBattleActor(player.getUUID());
        NPCClass npcClass = NPCClasses.getByIdentifier(BLACK_MARKET_XIAO_YAO_NPC_CLASS_ID);
        if (npcClass == null) {
            CIVCoreMod.LOGGER.error("[IceGym] Missing black-market Xiao Yao battle NPC class: {}",
                    BLACK_MARKET_XIAO_YAO_NPC_CLASS_ID);
            return null;
        }
        NPCEntity trainer = StoryTrainerUtils.spawnTemporaryBattleTrainer(
                player, npcClass, WorldUtils.blackMarketXiaoYaoLapilazCity,
                WorldUtils.blackMarketXiaoYaoLapilazCityYaw, 36);
        if (trainer != null) {
            TEMPORARY_BLACK_MARKET_ACTORS.put(player.getUUID(), trainer);
        }
        return trainer;
    }

    /**
     * Discards the spawned actor if it is still alive and releases all trainer ownerships held by
     * the player, including any leader entries.
     */
    private static void cleanupBlackMarketBattleActor(UUID playerId) {
        NPCEntity actor = TEMPORARY_BLACK_MARKET_ACTORS.remove(playerId);
        if (actor != null && actor.isAlive()) {
            actor.discard();
        }
        StoryTrainerUtils.releaseTrainers(TRAINER_OWNERS, playerId);
    }

    private static List<Pokemon> createBlackMarketRivalParty(ServerPlayer player) {
        return CIVXiaoYaoTeams.chapterFour(player);
    }

    /**
     * A null actor drops the request silently; otherwise the camera focuses now and the dialogue
     * waits CAMERA_DELAY_TICKS.
     */
    private static void queueDialogue(ServerPlayer player, Entity actor, String dialogueId) {
        if (actor == null) {
            return;
        }
        focus(player, actor);
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(actor.getUUID(), dialogueId,
                CAMERA_DELAY_TICKS));
    }

    /**
     * Dropped if the chapter can no longer progress. The stored id is reused only while it still
     * points at the ice leader actor, otherwise a fresh search is made. A failed start leaves the
     * entry at its last tick, so the start is attempted again on the next call.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!CIVQuestTracking.canProgress(player, ICE_GYM_CHAPTER_QUEST)) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        Entity actor = player.serverLevel().getEntity(pending.entityId());
        if (!(actor instanceof AbstractStoryDialogueActorEntity storyActor)
                || storyActor.getRole() != StoryDialogueActorRole.ICE_LEADER) {
            actor = findIceLeaderActor(player);
        }
        if (actor == null) {
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
        } else if (startDialogue(player, actor, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        }
    }

    /**
     * Each ending schedules the next speaker only while a black-market phase is active. The battle
     * prompt and loss lines are not chained here; the battle continues from the prompt's choices.
     */
    public static void onDialogueEnded(DialogueEndedEvent event) {
        ServerPlayer player = event.getPlayer();
        if (!isBlackMarketSceneActive(player)) {
            return;
        }

        String dialogueId = event.getDialogueId();
        if (BLACK_MARKET_XIAO_INTRO_DIALOGUE.equals(dialogueId)) {
            beginBlackMarketScene(player);
        } else if (BLACK_MARKET_MERLIN_OPENING_DIALOGUE.equals(dialogueId)) {
            scheduleSceneDialogue(player, SceneTarget.MERCHANT, BLACK_MARKET_MERCHANT_REPLY_DIALOGUE);
        } else if (BLACK_MARKET_MERCHANT_REPLY_DIALOGUE.equals(dialogueId)) {
            scheduleSceneDialogue(player, SceneTarget.MERLIN, BLACK_MARKET_MERLIN_PLAN_DIALOGUE);
        } else if (BLACK_MARKET_MERLIN_PLAN_DIALOGUE.equals(dialogueId)) {
            scheduleSceneDialogue(player, SceneTarget.XIAO_YAO, BLACK_MARKET_XIAO_QUESTION_DIALOGUE);
        } else if (BLACK_MARKET_XIAO_QUESTION_DIALOGUE.equals(dialogueId)) {
            scheduleSceneDialogue(player, SceneTarget.MERLIN, BLACK_MARKET_MERLIN_IDEOLOGY_DIALOGUE);
        } else if (BLACK_MARKET_MERLIN_IDEOLOGY_DIALOGUE.equals(dialogueId)) {
            scheduleSceneDialogue(player, SceneTarget.XIAO_YAO, BLACK_MARKET_XIAO_REBUTTAL_DIALOGUE);
        } else if (BLACK_MARKET_XIAO_REBUTTAL_DIALOGUE.equals(dialogueId)) {
            scheduleSceneDialogue(player, SceneTarget.MERLIN, BLACK_MARKET_MERLIN_CHALLENGE_DIALOGUE);
        } else if (BLACK_MARKET_MERLIN_CHALLENGE_DIALOGUE.equals(dialogueId)) {
            scheduleSceneDialogue(player, SceneTarget.XIAO_YAO, BLACK_MARKET_XIAO_BATTLE_DIALOGUE);
        } else if (BLACK_MARKET_XIAO_VICTORY_DIALOGUE.equals(dialogueId)) {
            scheduleSceneDialogue(player, SceneTarget.MERLIN, BLACK_MARKET_MERLIN_AFTERMATH_DIALOGUE);
        } else if (BLACK_MARKET_MERLIN_AFTERMATH_DIALOGUE.equals(dialogueId)) {
            // The NPC from the event is passed on; when it is null, retreatMerlin records the
            // player-UUID marker and the entity is searched for later.
            retreatMerlin(player, event.getNpc());
        } else if (BLACK_MARKET_XIAO_FAREWELL_DIALOGUE.equals(dialogueId)) {
            finishBlackMarketAftermath(player);
        }
    }

    /**
     * With the speaker present the camera focuses now and the line waits 28 ticks; if absent, it
     * waits 2 ticks unfocused and searches again.
     */
    private static void scheduleSceneDialogue(ServerPlayer player, SceneTarget target, String dialogueId) {
        Entity entity = findSceneTarget(player, target);
        if (entity != null) {
            focus(player, entity);
        }
        PENDING_SCENE_DIALOGUES.put(player.getUUID(), new PendingSceneDialogue(
                target, entity == null ? null : entity.getUUID(), dialogueId,
                entity == null ? 2 : CAMERA_DELAY_TICKS, entity != null));
    }

    /**
     * Dropped once no black-market phase is active. A missing target keeps being searched for
     * every tick with no expiry, and an NPC that is in a battle holds the countdown.
     */
    private static void tickPendingSceneDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingSceneDialogue pending = PENDING_SCENE_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!isBlackMarketSceneActive(player)) {
            PENDING_SCENE_DIALOGUES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }

        Entity entity = pending.entityId() == null ? null
                : resolveSceneTarget(player, pending.entityId(), pending.target());
        if (entity == null) {
            entity = findSceneTarget(player, pending.target());
        }
        if (entity == null) {
            PENDING_SCENE_DIALOGUES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        if (pending.focused() && entity.getUUID().equals(pending.entityId())) {
            if (entity instanceof NPCEntity npc && !npc.getBattleIds().isEmpty()) {
                return;
            }
            // A failed start retries after 10 ticks instead of being dropped.
            if (pending.remainingTicks() > 1) {
                PENDING_SCENE_DIALOGUES.replace(playerId, pending, pending.tick());
            } else if (startDialogue(player, entity, pending.dialogueId())) {
                PENDING_SCENE_DIALOGUES.remove(playerId, pending);
            } else {
                PENDING_SCENE_DIALOGUES.replace(playerId, pending, pending.retry());
            }
        } else {
            // A new or changed target gets a fresh focus and the full 28-tick delay through
            // pending.focus.
            focus(player, entity);
            PENDING_SCENE_DIALOGUES.replace(playerId, pending, pending.focus(entity.getUUID()));
        }
    }

    /**
     * The four phases in which scene lines may be scheduled or kept.
     */
    private static boolean isBlackMarketSceneActive(ServerPlayer player) {
        return isPhaseActive(player, "find_black_market")
                || isPhaseActive(player, "overhear_black_market")
                || isPhaseActive(player, "battle_xiao_black_market")
                || isPhaseActive(player, "black_market_aftermath");
    }

    /**
     * Busy means a dialogue is open or a scene line or battle is already queued for the player.
     */
    private static boolean isBlackMarketSceneBusy(ServerPlayer player) {
        UUID playerId = player.getUUID();
        return DialogueSessionManager.INSTANCE.isInDialogue(player)
                || PENDING_SCENE_DIALOGUES.containsKey(playerId)
                || PENDING_BATTLES.containsKey(playerId);
    }

    /**
     * Finds the dialogue actor that has the ICE_LEADER role, passing 48.0 to the shared search
     * helper.
     */
    private static AbstractStoryDialogueActorEntity findIceLeaderActor(ServerPlayer player) {
        return StoryDialogueActorUtils.find(player, StoryDialogueActorRole.ICE_LEADER, 48.0D);
    }

    /**
     * Returns null outside Lapilaz City or when the configured spot equals BlockPos.ZERO.
     * Otherwise it picks the entity of the exact type inside a 24x14x24 box around that block's
     * center that is closest to the center.
     */
    private static XiaoYao14BlackMarketEntity findBlackMarketXiaoYao(ServerPlayer player) {
        if (!CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())
                || BlockPos.ZERO.equals(WorldUtils.blackMarketXiaoYaoLapilazCity)) {
            return null;
        }
        Vec3 center = WorldUtils.blackMarketXiaoYaoLapilazCity.getCenter();
        return player.serverLevel().getEntitiesOfClass(XiaoYao14BlackMarketEntity.class,
                        AABB.ofSize(center, 24.0D, 14.0D, 24.0D),
                        entity -> entity.getType()
                                == CIVEntities.XIAO_YAO_14_BLACK_MARKET_LAPILAZ_CITY.get()).stream()
                .min(Comparator.comparingDouble(npc -> npc.position().distanceToSqr(center)))
                .orElse(null);
    }

    /**
     * Leader battles focus the leader dialogue actor and rival battles focus the black-market
     * actor, not the spawned trainer.
     */
    private static Entity findBattleFocusTarget(ServerPlayer player, BattleKind kind) {
        return kind == BattleKind.LEADER ? findIceLeaderActor(player) : findBlackMarketXiaoYao(player);
    }

    /**
     * Keeps a cached id only if it still resolves to the expected role or class; null makes the
     * caller search again.
     */
    private static Entity resolveBattleFocusTarget(ServerPlayer player, UUID id, BattleKind kind) {
        Entity entity = player.serverLevel().getEntity(id);
        return kind == BattleKind.LEADER
                ? (entity instanceof AbstractStoryDialogueActorEntity actor
                        && actor.getRole() == StoryDialogueActorRole.ICE_LEADER ? actor : null)
                : (entity instanceof XiaoYao14BlackMarketEntity ? entity : null);
    }

    /**
     * All scene targets live in Lapilaz City, so every other dimension yields null.
     */
    private static Entity findSceneTarget(ServerPlayer player, SceneTarget target) {
        if (!CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())) {
            return null;
        }
        return switch (target) {
            case XIAO_YAO -> findBlackMarketXiaoYao(player);
            case MERLIN -> findAt(player, BlackMarketMerlinEntity.class,
                    WorldUtils.blackMarketMerlinLapilazCity, merlin -> merlin.getType()
                            == CIVEntities.BLACK_MARKET_MERLIN_LAPILAZ_CITY.get());
            case MERCHANT -> findAt(player, CIVMerchantEntity.class,
                    WorldUtils.blackMarketMerchantLapilazCity, merchant
                            -> merchant.kind() == CIVMerchantKind.BLACK_MARKET);
        };
    }

    /**
     * Same box search and nearest-to-center choice as findBlackMarketXiaoYao, with a ZERO position
     * treated as unset.
     */
    private static <T extends Entity> T findAt(ServerPlayer player, Class<T> type, BlockPos position,
            Predicate<T> predicate) {
        if (BlockPos.ZERO.equals(position)) {
            return null;
        }
        Vec3 center = position.getCenter();
        return player.serverLevel().getEntitiesOfClass(type,
                        AABB.ofSize(center, 24.0D, 14.0D, 24.0D), predicate).stream()
                .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
                .orElse(null);
    }

    /**
     * Validates a cached id against the expected class, plus the merchant kind for MERCHANT.
     */
    private static Entity resolveSceneTarget(ServerPlayer player, UUID id, SceneTarget target) {
        Entity entity = player.serverLevel().getEntity(id);
        return switch (target) {
            case XIAO_YAO -> entity instanceof XiaoYao14BlackMarketEntity ? entity : null;
            case MERLIN -> entity instanceof BlackMarketMerlinEntity ? entity : null;
            case MERCHANT -> entity instanceof CIVMerchantEntity merchant
                    && merchant.kind() == CIVMerchantKind.BLACK_MARKET ? entity : null;
        };
    }

    /**
     * Sends the camera focus packet with the entity's network id, not its UUID.
     */
    private static void focus(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    /**
     * Returns false when the tree is not registered or the session manager returns no session, so
     * callers keep their pending entry.
     */
    private static boolean startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(
                player, entity, dialogueId, new DialogueContext()) != null;
    }

    /**
     * Looks up the party through reflection on Cobblemon's storage object, calling
     * getParty(ServerPlayer) and then heal(); a failure is logged and the battle still goes ahead.
     */
    private static void healParty(ServerPlayer player) {
        try {
            Object party = Cobblemon.INSTANCE.getStorage().getClass()
                    .getMethod("getParty", ServerPlayer.class)
                    .invoke(Cobblemon.INSTANCE.getStorage(), player);
            party.getClass().getMethod("heal").invoke(party);
        } catch (ReflectiveOperationException exception) {
            CIVCoreMod.LOGGER.error("[IceGym] Failed to heal {}'s party",
                    player.getName().getString(), exception);
        }
    }

    /**
     * An unknown id resolves to air in the item registry, so the reward is logged and skipped.
     * addItem shrinks the stack by what fits, so only the remainder is dropped near the player.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[IceGym] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Public gate used by nearly every step: false whenever the chapter cannot progress, even if
     * the phase is set in the quest data.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, ICE_GYM_CHAPTER_QUEST)) {
            return false;
        }
        return isRawPhaseActive(player, phase);
    }

    /**
     * Reads only the active quest's data; a completed or never-accepted quest has no active entry
     * and yields false.
     */
    private static boolean isRawPhaseActive(ServerPlayer player, String phase) {
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(ICE_GYM_CHAPTER_QUEST);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * Raises the marker 2 blocks above the stored position.
     */
    private static MarkSpec marker(String label, ResourceKey<Level> dimension,
                                   BlockPos pos) {
        return MarkSpec.of(label, new MarkableObject.DimensionPos(
                dimension, pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    /**
     * Prefixes the black-market translation keys, e.g. "choice.ready" becomes
     * "dialogue.incandescentveritycore.ice_gym.black_market.choice.ready".
     */
    private static DialogueText blackTr(String path, DialogueText.DialogueArg... args) {
        return DialogueText.translatable("dialogue.incandescentveritycore.ice_gym.black_market." + path,
                args);
    }

    private static DialogueText xiaoSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.xiao_yao");
    }

    private static DialogueText merlinSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.merlin");
    }

    private static DialogueText merchantSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.merchant_black_market");
    }

    /**
     * Counts only Han code points and gives 200 per character with a floor of 1000: 12 Han
     * characters give 2400, and 3 give 600, raised to 1000. Punctuation and Latin letters add
     * nothing.
     */
    private static int delayFor(String text) {
        long han = text.codePoints()
                .filter(codePoint -> Character.UnicodeScript.of(codePoint)
                        == Character.UnicodeScript.HAN)
                .count();
        return (int) Math.max(1000L, han * 200L);
    }

    /**
     * Builds the history image path from the phase id, e.g. "talk_leader" gives
     * ".../chapter5_ice_gym/talk_leader.png".
     */
    private static ResourceLocation historyImage(String phaseId) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore",
                "textures/quest/history_image/main/chapter5_ice_gym/" + phaseId + ".png");
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Example: "guide_welcome" becomes "incandescentveritycore:ice_chapter_guide_welcome".
     */
    private static String dialogueId(String path) {
        return id("ice_chapter_" + path);
    }

    /**
     * entityId is null until a target is found. remainingTicks counts tick calls, and focused
     * records whether the camera has been sent to entityId.
     */
    private record PendingBattle(BattleKind kind, UUID entityId, int remainingTicks, boolean focused) {
        /**
         * An unfocused request with 10 ticks; it expires after 10 calls if the phase never becomes
         * active.
         */
        private static PendingBattle awaiting(BattleKind kind) {
            return new PendingBattle(kind, null, 10, false);
        }

        /**
         * Counts down, but resets to 10 instead of reaching zero, so a focused request waiting on
         * a busy NPC never expires.
         */
        private PendingBattle tickOrRetry() {
            return new PendingBattle(kind, entityId,
                    remainingTicks > 1 ? remainingTicks - 1 : 10, focused);
        }

        /**
         * Plain countdown used only while waiting for the phase; tickPendingBattle drops the
         * request at 1.
         */
        private PendingBattle waitForPhase() {
            return new PendingBattle(kind, entityId, remainingTicks - 1, focused);
        }

        /**
         * Keeps target and focus but restarts the wait at 10 ticks after a failed start.
         */
        private PendingBattle retry() {
            return new PendingBattle(kind, entityId, 10, focused);
        }
    }

    /**
     * Dialogue queued at an actor UUID; tick only counts down and never resets.
     */
    private record PendingDialogue(UUID entityId, String dialogueId, int remainingTicks) {
        private PendingDialogue tick() {
            return new PendingDialogue(entityId, dialogueId, remainingTicks - 1);
        }
    }

    /**
     * Tracks which scene role must speak, the resolved entity if any, the line, the countdown and
     * whether the camera is on that entity.
     */
    private record PendingSceneDialogue(SceneTarget target, UUID entityId, String dialogueId,
                                        int remainingTicks, boolean focused) {
        /**
         * Clears the entity and waits 2 ticks unfocused before the next search.
         */
        private PendingSceneDialogue awaitTarget() {
            return new PendingSceneDialogue(target, null, dialogueId, 2, false);
        }

        private PendingSceneDialogue focus(UUID id) {
            return new PendingSceneDialogue(target, id, dialogueId, CAMERA_DELAY_TICKS, true);
        }

        private PendingSceneDialogue tick() {
            return new PendingSceneDialogue(target, entityId, dialogueId, remainingTicks - 1, focused);
        }

        private PendingSceneDialogue retry() {
            return new PendingSceneDialogue(target, entityId, dialogueId, 10, focused);
        }
    }

    /**
     * Ties each battle kind to the phase that must be active for it to start.
     */
    private enum BattleKind {
        LEADER("battle_leader"),
        BLACK_MARKET_RIVAL("battle_xiao_black_market");

        private final String phase;

        BattleKind(String phase) {
            this.phase = phase;
        }

        private boolean isPhaseActive(ServerPlayer player) {
            return CIVIceGymChapterSetup.isPhaseActive(player, phase);
        }
    }

    /**
     * Raw checks of the phase before each battle phase, so a request made in the same action that
     * completes that phase is not rejected; && binds tighter than ||, pairing each kind with its
     * own phase.
     */
    private static boolean isBattlePhaseTransitionPending(ServerPlayer player, BattleKind kind) {
        return kind == BattleKind.LEADER && isRawPhaseActive(player, "talk_leader")
                || kind == BattleKind.BLACK_MARKET_RIVAL
                && isRawPhaseActive(player, "overhear_black_market");
    }

    /**
     * Roles used by the scene scheduler to find and validate the speaking entity.
     */
    private enum SceneTarget {
        XIAO_YAO,
        MERLIN,
        MERCHANT
    }
}
