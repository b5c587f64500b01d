/*
 * Runs a Cobblemon story chapter for each player: it builds the dialogue trees and two linked
 * quests, then drives the chapter from a per-player tick and from battle events. A dialogue choice
 * either completes a phase, hands the scene to another actor through queueDialogue, or calls
 * scheduleBattle. A scheduled battle waits in PENDING_BATTLES while the camera focuses and a
 * countdown runs, then startBattle spawns temporary trainers and records an ActiveBattle. The
 * victory and flee handlers route into finishBattle, which cleans up, hands out rewards and queues
 * the next dialogue for tickPendingDialogue to open. Short-lived state sits in static concurrent
 * maps keyed by player UUID and is cleared by cleanupPlayer. Lasting progress sits in
 * CIVPlayerDataManager flags and in a compound tag, and refreshActorVisibility turns both into
 * per-player display flags.
 */
package com.garlania.civ.quest.chapter10;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.mark.Marks;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.level.CIVHallOfFameSavedData;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.rct.CIVLevelCapUnlockNotifier;
import com.garlania.civ.network.HallOfFamePacket;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVGymMoneyRewards;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestDayWaitTimer;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestMarkerResolvers;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.gym.CIVDifficultyDialogue;
import com.garlania.civ.quest.minechat.CIVMineChatDialogs;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.util.StoryDialogueTriggerUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVEliteFourTeams;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueCondition;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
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
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkActivation;
import org.arcadia.arc_quest.questmarker.api.MarkActivations;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerType;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Registers the chapter 10 Elite Four and Champion quest, its follow-up quest and their dialogues.
 * Runtime state lives in static maps keyed by UUID, so entries persist across sessions until
 * removed.
 * <p>
 * Builds and registers the chapter 10 dialogue trees. The public constants are the tree ids that
 * other code uses to open them.
 * <p>
 * Registers the chapter 10 dialogue trees. Each constant is the id a tree is registered under and
 * also the id that other trees queue to hand a scene over, so renaming one changes both ends at
 * once.
 * <p>
 * Elite Four chapter setup: chooses which dialogue an actor speaks, decides which
 * actors are visible to a player, and holds the helpers that start or finish battle
 * and reward steps.
 * <p>
 * Drives the chapter 10 rewards, phase completions and story battles; every step checks that its
 * quest phase is active, and one-time rewards are guarded by per-player flags.
 */
public final class CIVEliteFourChapterSetup {
    /**
     * id() prepends "incandescentveritycore:", so the stored value is
     * "incandescentveritycore:chapter10_elite_four_champion". Every phase check and forced phase
     * completion in this class goes through this quest id, and the follow-up quest names it as its
     * prerequisite.
     */
    public static final String QUEST_ID = id("chapter10_elite_four_champion");
    /**
     * The follow-up quest registered by registerToBeContinuedQuest lists QUEST_ID in
     * requiresQuest, so acceptToBeContinued can only succeed after the chapter quest is done.
     */
    public static final String TO_BE_CONTINUED_QUEST_ID = id("to_be_continued");

    /**
     * Each dialogue id below is the key its tree is registered under in the register*Dialogue
     * methods. getActorDialogueId returns these same strings to pick what an actor says, and
     * queueDialogue and finishBattle use them to hand a scene from one speaker to the next.
     */
    public static final String RESEARCH_DIALOGUE = id("chapter10_research_xiao");
    public static final String HOST_OPENING_DIALOGUE = id("chapter10_host_opening");
    public static final String HOST_SELECTION_DIALOGUE = id("chapter10_host_selection");
    public static final String HOST_COMPLETE_DIALOGUE = id("chapter10_host_complete");
    public static final String RIVAL_INTRO_DIALOGUE = id("chapter10_rival_intro");
    public static final String RIVAL_REMATCH_DIALOGUE = id("chapter10_rival_rematch");
    public static final String RIVAL_LOSS_DIALOGUE = id("chapter10_rival_player_lost");
    public static final String RIVAL_AFTERMATH_DIALOGUE = id("chapter10_rival_aftermath");
    public static final String RECEPTIONIST_DIALOGUE = id("chapter10_receptionist_dragonspiral");
    public static final String END_PROFESSOR_OPENING_DIALOGUE = id("chapter10_end_professor_opening");
    public static final String END_MERLIN_OPENING_DIALOGUE = id("chapter10_end_merlin_opening");
    public static final String END_PROFESSOR_MISSION_DIALOGUE = id("chapter10_end_professor_mission");
    public static final String END_XIAO_REVEAL_DIALOGUE = id("chapter10_end_xiao_reveal");
    public static final String END_PROFESSOR_MISSION_CONTINUE_DIALOGUE = id("chapter10_end_professor_mission_continue");
    public static final String LEGEND_REMATCH_DIALOGUE = id("chapter10_legend_rematch");
    public static final String MERLIN_AFTER_LEGEND_DIALOGUE = id("chapter10_merlin_after_legend");
    public static final String MERLIN_AFTER_LEGEND_XIAO_DIALOGUE = id("chapter10_merlin_after_legend_xiao");
    public static final String MERLIN_REMATCH_DIALOGUE = id("chapter10_merlin_rematch");
    public static final String MERLIN_DEFEATED_DIALOGUE = id("chapter10_merlin_defeated");
    public static final String MERLIN_DEFEATED_XIAO_DIALOGUE = id("chapter10_merlin_defeated_xiao");
    public static final String MERLIN_DEFEATED_FINAL_DIALOGUE = id("chapter10_merlin_defeated_final");
    public static final String END_DEBRIEF_DIALOGUE = id("chapter10_end_debrief");
    public static final String CHAMPION_INTRO_DIALOGUE = id("chapter10_champion_intro");
    public static final String CHAMPION_REMATCH_DIALOGUE = id("chapter10_champion_rematch");
    public static final String CHAMPION_PLAYER_LOST_DIALOGUE = id("chapter10_champion_player_lost");
    public static final String CHAMPION_VICTORY_DIALOGUE = id("chapter10_champion_victory");
    public static final String LOST_CASTLE_GRUNT_DIALOGUE = id("chapter10_lost_castle_grunt");

    /**
     * grantChampionProof looks this id up in the Cobblemon mark registry. If no mark is registered
     * under it, the proof step logs an error and leaves the granted flag unset.
     */
    public static final ResourceLocation CHAMPION_PROOF_MARK = resource("champion_proof");

    /**
     * These are the phase ids of the chapter quest, in the order registerQuest chains them. Most
     * runtime checks below pass a string literal with the same text instead of the constant, so
     * renaming a phase means changing both the constant and every matching literal.
     */
    private static final String RECEIVE_MESSAGE = "receive_message";
    private static final String MEET_RESEARCH_XIAO = "meet_research_xiao";
    private static final String GO_TO_ARENA = "go_to_arena";
    private static final String ELITE_FOUR_CHALLENGE = "elite_four_challenge";
    private static final String ELITE_FOUR_CEREMONY = "elite_four_ceremony";
    private static final String WAIT_CHAMPION_MESSAGE = "wait_champion_message";
    private static final String MEET_OUTSKIRTS_XIAO = "meet_outskirts_xiao";
    private static final String BATTLE_RIVAL = "battle_rival";
    private static final String RIVAL_AFTERMATH = "rival_aftermath";
    private static final String ASK_ASSOCIATION = "ask_association";
    private static final String REACH_DRAGONSPIRAL = "reach_dragonspiral";
    private static final String SHADOW_ELITE_1 = "shadow_elite_1";
    private static final String SHADOW_ELITE_2 = "shadow_elite_2";
    private static final String SHADOW_ELITE_3 = "shadow_elite_3";
    private static final String LEGEND_BATTLE = "legend_battle";
    private static final String MERLIN_BATTLE = "merlin_battle";
    private static final String END_DEBRIEF = "end_debrief";
    private static final String CHALLENGE_CHAMPION = "challenge_champion";
    private static final String HALL_OF_FAME = "hall_of_fame";
    private static final String AWAIT_NEXT_LEGEND = "await_next_legend";

    /**
     * These are custom objective ids, one per phase. QuestEventManager.notifyCustom with one of
     * them advances that phase's objective. Every objective needs one notification except
     * ELITE_OBJECTIVE, which needs four.
     */
    private static final ResourceLocation MESSAGE_OBJECTIVE = resource("chapter10_message");
    private static final ResourceLocation RESEARCH_OBJECTIVE = resource("chapter10_research_xiao");
    private static final ResourceLocation ARENA_OBJECTIVE = resource("chapter10_arena");
    private static final ResourceLocation ELITE_OBJECTIVE = resource("chapter10_elite_four");
    private static final ResourceLocation CEREMONY_OBJECTIVE = resource("chapter10_ceremony");
    private static final ResourceLocation WAIT_OBJECTIVE = resource("chapter10_wait");
    private static final ResourceLocation OUTSKIRTS_OBJECTIVE = resource("chapter10_outskirts");
    private static final ResourceLocation RIVAL_OBJECTIVE = resource("chapter10_rival_battle");
    private static final ResourceLocation AFTERMATH_OBJECTIVE = resource("chapter10_rival_aftermath");
    private static final ResourceLocation ASSOCIATION_OBJECTIVE = resource("chapter10_association");
    private static final ResourceLocation END_OBJECTIVE = resource("chapter10_enter_end");
    private static final ResourceLocation SHADOW_ELITE_1_OBJECTIVE = resource("chapter10_shadow_elite_1");
    private static final ResourceLocation SHADOW_ELITE_2_OBJECTIVE = resource("chapter10_shadow_elite_2");
    private static final ResourceLocation SHADOW_ELITE_3_OBJECTIVE = resource("chapter10_shadow_elite_3");
    private static final ResourceLocation LEGEND_OBJECTIVE = resource("chapter10_legend_battle");
    private static final ResourceLocation MERLIN_OBJECTIVE = resource("chapter10_merlin_battle");
    private static final ResourceLocation DEBRIEF_OBJECTIVE = resource("chapter10_debrief");
    private static final ResourceLocation CHAMPION_OBJECTIVE = resource("chapter10_champion_battle");
    private static final ResourceLocation HALL_OBJECTIVE = resource("chapter10_hall_of_fame");
    /**
     * This is the only objective of the single phase of the follow-up quest.
     */
    private static final ResourceLocation AWAIT_NEXT_LEGEND_OBJECTIVE =
            resource("to_be_continued_await_next_legend");

    /**
     * registerQuest shows this texture as the start splash of the research phase.
     */
    private static final ResourceLocation CHAPTER_SPLASH = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore",
            "textures/quest/splash/elite_four.png"
    );

    /**
     * itemId puts these ids in the "horizoncobblemonitems" namespace. giveItem resolves them
     * through the item registry at the moment of giving, so a missing item is logged and skipped
     * rather than failing at class load.
     */
    private static final ResourceLocation TM_HIDDEN_MACHINE = itemId("tm_hidden_machine");
    private static final ResourceLocation TUTOR_HIDDEN_MACHINE = itemId("tutor_hidden_machine");
    private static final ResourceLocation LEGACY_HIDDEN_MACHINE = itemId("legacy_hidden_machine");
    private static final ResourceLocation EGG_HIDDEN_MACHINE = itemId("egg_hidden_machine");
    /**
     * The light and dark stones come from another mod's namespace. They are given once each, from
     * giveLightStone and finishMerlinScene, and are also listed as quest rewards.
     */
    private static final ResourceLocation LIGHT_STONE = ResourceLocation.fromNamespaceAndPath(
            "legendarymonuments",
            "lightstone"
    );
    private static final ResourceLocation DARK_STONE = ResourceLocation.fromNamespaceAndPath(
            "legendarymonuments",
            "darkstone"
    );
    /**
     * grantRivalPendant gives this item once, guarded by a player flag.
     */
    private static final ResourceLocation RIVAL_PENDANT = ResourceLocation.fromNamespaceAndPath(
            "mega_showdown",
            "likos_pendant"
    );

    /**
     * This is the player data key for the compound tag that holds the chapter's selection state.
     * state(), selectElite and clearSelectedElite use the literal "chapter10_state" with the same
     * text.
     */
    private static final String STATE_KEY = "chapter10_state";
    /**
     * This is the tag entry that holds the selected elite's id. selectedElite parses it back with
     * Elite.fromId.
     */
    private static final String SELECTED_ELITE_KEY = "selected_elite";
    /**
     * Every spawned temporary trainer gets this persistent-data key, holding its owner's UUID.
     * isTemporaryTrainerVisibleTo reads it to show the trainer only to that player. The methods
     * write the literal "civ_chapter10_owner".
     */
    private static final String TEMP_OWNER_TAG = "civ_chapter10_owner";
    /**
     * replaceNearbyLostCastleHostiles checks structure membership with the same literal id, so the
     * two must change together.
     */
    private static final String LOST_CASTLE_STRUCTURE = "tlc:lost_castle";
    /**
     * This is the structure tag the reach-dragonspiral marker resolver falls back to when it finds
     * no lost-castle elite entity.
     */
    private static final TagKey<Structure> LOST_CASTLE_TAG = TagKey.create(
            Registries.STRUCTURE,
            resource("dragonspiral_access")
    );
    /**
     * This is the wait in ticks between sending a camera focus packet and opening a dialogue or
     * starting a battle. At 20 ticks per second it is 1.4 seconds, a little longer than the 24
     * passed in each focus packet.
     */
    private static final int CAMERA_DELAY_TICKS = 28;

    /**
     * All of these maps are static and shared by every player, and they are concurrent maps.
     * Entries remain until explicitly removed.
     * <p>
     * In-memory state keyed by player UUID; concurrent maps so tick and event handlers can use
     * conditional remove and replace.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    /**
     * startBattle puts an entry here before it spawns any trainer, because canStartTrainerBattle
     * refuses the battle without one and isBattleSceneHidden reads it to hide the scene actor.
     * finishBattle and failStart remove it only if it still holds the same record.
     */
    private static final Map<UUID, ActiveBattle> ACTIVE_BATTLES = new ConcurrentHashMap<>();
    /**
     * This maps a player to the elite they just beat, from the win until the victory dialogue's
     * continue choice. While an entry exists, the host stays hidden and that elite stays visible
     * even after the selection is cleared.
     */
    private static final Map<UUID, Elite> ELITE_VICTORY_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Each player has at most one queued dialogue here, so a newer queueDialogue replaces an older
     * one that has not opened yet.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * This holds the trainers spawned for the player's current battle. The list is mutable while
     * startBattle fills it and is replaced by an immutable copy once the battle starts.
     * cleanupTemporaryActors discards whatever is still alive.
     */
    private static final Map<UUID, List<NPCEntity>> TEMPORARY_ACTORS = new ConcurrentHashMap<>();
    /**
     * This map is keyed by trainer entity UUID, not by player, and maps each temporary trainer to
     * the player who owns it. It is filled by StoryTrainerUtils.reserveTrainers and read by the
     * battle event handlers to claim only their own battles.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    /**
     * acceptAfterElectricGym stores 1 here. tickInitialMessage decrements it on the next tick and
     * removes it on the tick after, so the first message goes out two ticks after the quest is
     * accepted.
     */
    private static final Map<UUID, Integer> INITIAL_MESSAGE_DELAY = new ConcurrentHashMap<>();
    /**
     * Holds UUIDs for which an end-scene dialogue has already been attempted.
     * <p>
     * Holds players whose End opening dialogue was already queued during the current approach to
     * the professor.
     */
    private static final Set<UUID> END_SCENE_DIALOGUE_ATTEMPTS = ConcurrentHashMap.newKeySet();

    /**
     * This holds the grunt entity the player chose to fight from the grunt dialogue.
     * LOST_CASTLE_GRUNT.phaseActive requires an entry, findBattleFocusTarget reads it, and
     * startBattle removes it only after the battle has started.
     */
    private static final Map<UUID, UUID> PENDING_GRUNT_TARGETS = new ConcurrentHashMap<>();
    /**
     * This holds a grunt dialogue waiting out its camera delay. tickLostCastleGrunts adds entries,
     * and tickLostCastleGruntDialogue counts them down or drops them when the grunt is no longer
     * in reach.
     */
    private static final Map<UUID, PendingNpcDialogue> PENDING_GRUNT_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Stores a long timestamp per UUID for throttling grunt triggers.
     * <p>
     * Values are the overworld game time at which each player's grunt cooldown ends.
     */
    private static final Map<UUID, Long> GRUNT_TRIGGER_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * This radius is passed to StoryDialogueTriggerUtils.canAutoTrigger for the End professor,
     * after findActor has searched a wider 24-block box.
     */
    private static final double END_SCENE_AUTO_DIALOGUE_RADIUS = 8.0D;

    /**
     * The class only holds static members and is never instantiated.
     */
    private CIVEliteFourChapterSetup() {
    }

    /**
     * Every dialogue tree is registered before the two quests, and all ids used here are static
     * constants, so this step does not depend on any player or world state.
     */
    public static void register() {
        registerResearchDialogue();
        registerHostDialogues();
        registerEliteDialogues();
        registerRivalDialogues();
        registerEndDialogues();
        registerShadowEliteDialogues();
        registerChampionDialogues();
        registerLostCastleGruntDialogue();
        registerLostCastleEliteDialogue();
        registerQuest();
        registerToBeContinuedQuest();
        CIVCoreMod.LOGGER.info("[Chapter10] Elite Four and Champion chapter registered");
    }

    /**
     * Builds 19 phases linked one after another through thenGoTo. The hall phase has no successor,
     * and the quest's SPECIFIC_PHASE completion policy targets HALL_OF_FAME. Most markers are
     * fixed positions two blocks above an actor's spawn point.
     */
    private static void registerQuest() {
        PhaseBuilder receive = phase(RECEIVE_MESSAGE, MESSAGE_OBJECTIVE)
                .thenGoTo(MEET_RESEARCH_XIAO);

        // Only this phase shows the chapter splash, using the quest splash presentation.
        PhaseBuilder research = phase(MEET_RESEARCH_XIAO, RESEARCH_OBJECTIVE)
                .startSplash(CHAPTER_SPLASH)
                .useQuestSplashPresentation(true)
                .markRelatedObject(researchMarker("research_xiao", WorldUtils.xiaoYao5ResearchInstitute))
                .thenGoTo(GO_TO_ARENA);

        PhaseBuilder arena = phase(GO_TO_ARENA, ARENA_OBJECTIVE)
                .markRelatedObject(lapilazMarker("host", WorldUtils.eliteFourHostLapilazCity))
                .thenGoTo(ELITE_FOUR_CHALLENGE);

        // The objective count of 4 matches the four Elite values. syncEliteFourProgress raises
        // progress to the number of elites whose defeated flag is set. Each trainer marker is
        // active only while that elite is selected, and the host marker only while none is
        // selected, so exactly one of these five is live at a time.
        PhaseBuilder elite = phase(ELITE_FOUR_CHALLENGE, ELITE_OBJECTIVE, 4)
                .markRelatedObject(eliteFourTrainerMarker(Elite.STEEL))
                .markRelatedObject(eliteFourTrainerMarker(Elite.DRAGON))
                .markRelatedObject(eliteFourTrainerMarker(Elite.PSYCHIC))
                .markRelatedObject(eliteFourTrainerMarker(Elite.FLYING))
                .markRelatedObject(eliteFourHostMarker())
                .thenGoTo(ELITE_FOUR_CEREMONY);

        // The ceremony phase ends through startChampionWait, from the host's completion dialogue.
        PhaseBuilder ceremony = phase(ELITE_FOUR_CEREMONY, CEREMONY_OBJECTIVE)
                .markRelatedObject(lapilazMarker("host", WorldUtils.eliteFourHostLapilazCity))
                .thenGoTo(WAIT_CHAMPION_MESSAGE);

        // tickChampionWait completes this phase once the day timer started in startChampionWait is
        // ready, or at once when time locks are skipped in config.
        PhaseBuilder wait = phase(WAIT_CHAMPION_MESSAGE, WAIT_OBJECTIVE)
                .thenGoTo(MEET_OUTSKIRTS_XIAO);

        PhaseBuilder outskirts = phase(MEET_OUTSKIRTS_XIAO, OUTSKIRTS_OBJECTIVE)
                .markRelatedObject(lapilazMarker("outskirts_xiao", WorldUtils.chapter10OutskirtsXiaoYaoLapilazCity))
                .thenGoTo(BATTLE_RIVAL);

        // startRivalBattlePhase enters this phase, and finishBattle notifies RIVAL_OBJECTIVE after
        // a win while the phase is still active.
        PhaseBuilder rival = phase(BATTLE_RIVAL, RIVAL_OBJECTIVE)
                .markRelatedObject(lapilazMarker("outskirts_xiao", WorldUtils.chapter10OutskirtsXiaoYaoLapilazCity))
                .thenGoTo(RIVAL_AFTERMATH);

        PhaseBuilder aftermath = phase(RIVAL_AFTERMATH, AFTERMATH_OBJECTIVE)
                .markRelatedObject(lapilazMarker("outskirts_xiao", WorldUtils.chapter10OutskirtsXiaoYaoLapilazCity))
                .thenGoTo(ASK_ASSOCIATION);

        // The marker comes from the trainer association side quest, so both quests point at the
        // same receptionist.
        PhaseBuilder association = phase(ASK_ASSOCIATION, ASSOCIATION_OBJECTIVE)
                .markRelatedObject(CIVTrainerAssociationSideQuestSetup.receptionistMarker())
                .thenGoTo(REACH_DRAGONSPIRAL);

        // The marker resolver looks for the lost-castle elite entity first and otherwise for the
        // tagged structure. handleChangedDimension completes this phase when the player enters the
        // End.
        PhaseBuilder reachEnd = phase(REACH_DRAGONSPIRAL, END_OBJECTIVE)
                .markRelatedObject(new MarkSpec(
                        "marker.incandescentveritycore.chapter10.lost_castle",
                        CIVQuestMarkerResolvers.entityOrStructure(
                                List.of(resource("chapter_10_lost_castle_elite")),
                                128,
                                LOST_CASTLE_TAG,
                                100,
                                null,
                                true
                        ),
                        MarkActivations.always(),
                        MarkActivations.never(),
                        QuestMarkerType.LOCATION,
                        20,
                        40000,
                        200,
                        true,
                        false,
                        Map.of()
                ))
                .thenGoTo(SHADOW_ELITE_1);

        // The three shadow elite phases run in order. Each one's objective is notified by
        // finishShadowEliteVictory after that elite's victory dialogue.
        PhaseBuilder shadowElite1 = phase(SHADOW_ELITE_1, SHADOW_ELITE_1_OBJECTIVE)
                .markRelatedObject(endMarker("shadow_elite_1", WorldUtils.dragonspiralShadowElite1End))
                .thenGoTo(SHADOW_ELITE_2);

        PhaseBuilder shadowElite2 = phase(SHADOW_ELITE_2, SHADOW_ELITE_2_OBJECTIVE)
                .markRelatedObject(endMarker("shadow_elite_2", WorldUtils.dragonspiralShadowElite2End))
                .thenGoTo(SHADOW_ELITE_3);

        PhaseBuilder shadowElite3 = phase(SHADOW_ELITE_3, SHADOW_ELITE_3_OBJECTIVE)
                .markRelatedObject(endMarker("shadow_elite_3", WorldUtils.dragonspiralShadowElite3End))
                .thenGoTo(LEGEND_BATTLE);

        // The legend and Merlin phases share the Merlin marker, because the legend battle is
        // staged at Merlin's scene actor as well.
        PhaseBuilder legend = phase(LEGEND_BATTLE, LEGEND_OBJECTIVE)
                .markRelatedObject(endMarker("merlin", WorldUtils.dragonspiralMerlinEnd))
                .thenGoTo(MERLIN_BATTLE);

        PhaseBuilder merlin = phase(MERLIN_BATTLE, MERLIN_OBJECTIVE)
                .markRelatedObject(endMarker("merlin", WorldUtils.dragonspiralMerlinEnd))
                .thenGoTo(END_DEBRIEF);

        // The debrief phase is entered when the Merlin battle objective is notified, and it ends
        // through finishEndDebrief.
        PhaseBuilder debrief = phase(END_DEBRIEF, DEBRIEF_OBJECTIVE)
                .markRelatedObject(endMarker("professor", WorldUtils.dragonspiralProfessorEnd))
                .thenGoTo(CHALLENGE_CHAMPION);

        PhaseBuilder champion = phase(CHALLENGE_CHAMPION, CHAMPION_OBJECTIVE)
                .markRelatedObject(lapilazMarker("champion", WorldUtils.leagueChampionLapilazCity))
                .thenGoTo(HALL_OF_FAME);

        PhaseBuilder hall = phase(HALL_OF_FAME, HALL_OBJECTIVE)
                .markRelatedObject(lapilazMarker("champion", WorldUtils.leagueChampionLapilazCity));

        // The quest needs the electric gym chapter quest first. Several listed item rewards match
        // items this class also gives during the chapter: the HM items, the ender eyes, and both
        // stones.
        ArcQuestAPI.registerQuest(
                CIVQuestBuilder.create(QUEST_ID)
                        .category(QuestCategory.ARCHON)
                        .sortOrder(100)
                        .themeColor(ChatFormatting.GOLD)
                        .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.chapter10.title", 75))
                        .description(QuestText.translatable("quest.incandescentveritycore.chapter10.description"))
                        .requiresQuest(CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST)
                        .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                        .completionTargetPhase(HALL_OF_FAME)
                        .reward(CIVQuestRewards.item(TM_HIDDEN_MACHINE, 1))
                        .reward(CIVQuestRewards.item(TUTOR_HIDDEN_MACHINE, 2))
                        .reward(CIVQuestRewards.item(LEGACY_HIDDEN_MACHINE, 1))
                        .reward(CIVQuestRewards.item(EGG_HIDDEN_MACHINE, 1))
                        .reward(CIVQuestRewards.item(ResourceLocation.withDefaultNamespace("ender_eye"), 12))
                        .reward(CIVQuestRewards.item(LIGHT_STONE, 1))
                        .reward(CIVQuestRewards.item(DARK_STONE, 1))
                        .reward(CIVQuestRewards.text("reward.incandescentveritycore.chapter10.elite_money"))
                        .reward(CIVQuestRewards.text("reward.incandescentveritycore.chapter10.champion_proof"))
                        .phase(receive)
                        .phase(research)
                        .phase(arena)
                        .phase(elite)
                        .phase(ceremony)
                        .phase(wait)
                        .phase(outskirts)
                        .phase(rival)
                        .phase(aftermath)
                        .phase(association)
                        .phase(reachEnd)
                        .phase(shadowElite1)
                        .phase(shadowElite2)
                        .phase(shadowElite3)
                        .phase(legend)
                        .phase(merlin)
                        .phase(debrief)
                        .phase(champion)
                        .phase(hall)
                        .build()
        );
    }

    /**
     * The follow-up quest has a single phase that is also its completion target. It needs QUEST_ID
     * to be completed first.
     */
    private static void registerToBeContinuedQuest() {
        ArcQuestAPI.registerQuest(
                CIVQuestBuilder.create(TO_BE_CONTINUED_QUEST_ID)
                        .category(QuestCategory.ARCHON)
                        .sortOrder(110)
                        .themeColor(ChatFormatting.LIGHT_PURPLE)
                        .displayName(QuestText.translatable("quest.incandescentveritycore.to_be_continued.title"))
                        .description(QuestText.translatable("quest.incandescentveritycore.to_be_continued.description"))
                        .requiresQuest(QUEST_ID)
                        .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                        .completionTargetPhase(AWAIT_NEXT_LEGEND)
                        .phase(PhaseBuilder.create(AWAIT_NEXT_LEGEND)
                                .displayName(QuestText.translatable("quest.incandescentveritycore.to_be_continued.phase"))
                                .description(QuestText.translatable("quest.incandescentveritycore.to_be_continued.phase_description"))
                                .historyImage(resource("textures/quest/history_image/main/to_be_continued/await_next_legend.png"))
                                .objective(ObjectiveBuilder.custom(AWAIT_NEXT_LEGEND_OBJECTIVE, 1)
                                        .display(QuestText.translatable("quest.incandescentveritycore.to_be_continued.objective")))
                        )
                        .build()
        );
    }

    /**
     * Returns false once the follow-up quest is completed. Otherwise it returns true if the quest
     * is already active or if it can be accepted now.
     */
    public static boolean acceptToBeContinued(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (quests.isQuestCompleted(TO_BE_CONTINUED_QUEST_ID)) {
            return false;
        }
        // Because of the short-circuit, acceptQuest is called only when the quest is not already
        // active, so a repeat call does not try to accept it twice.
        return quests.isQuestActive(TO_BE_CONTINUED_QUEST_ID)
                || QuestProgressHandler.acceptQuest(player, TO_BE_CONTINUED_QUEST_ID);
    }

    /**
     * Records are immutable. tick on the pending records returns a copy with the delay reduced by
     * one, so callers must store the returned value.
     * <p>
     * The trainer id is stored alongside the kind for the battle the player is in.
     * <p>
     * trainerId may be null and is checked before lookup in the grunt case.
     */
    private record ActiveBattle(BattleKind kind, UUID trainerId) {
    }

    /**
     * Immutable; tick returns a copy with one less tick.
     * <p>
     * Immutable; tick() returns a new instance so the conditional replace can compare against the
     * old one.
     */
    private record PendingDialogue(Chapter10ActorRole role, String dialogueId, int delayTicks) {
        /**
         * The delay is not clamped, so repeated ticks keep going below zero. Callers decide when a
         * delay counts as expired. For example, a delay of 2 becomes 1, then 0, then -1.
         * <p>
         * Like PendingBattle, this returns a new record, and delayTicks is not clamped at zero.
         */
        PendingDialogue tick() {
            return new PendingDialogue(role, dialogueId, delayTicks - 1);
        }
    }

    /**
     * This holds a pending grunt dialogue. The npcId is the grunt entity's UUID.
     * tickLostCastleGruntDialogue replaces the record with tick() until delayTicks is no longer
     * above 0, then opens the dialogue.
     */
    private record PendingNpcDialogue(UUID npcId, int delayTicks) {
        /**
         * Each call returns a new record, so the caller's conditional replace only succeeds if the
         * map still holds the old one.
         */
        PendingNpcDialogue tick() {
            return new PendingNpcDialogue(npcId, delayTicks - 1);
        }
    }

    /**
     * Builds a linear tree for the research phase. The gift choice hands out the intro HM, and the
     * last choice completes meet_research_xiao. Each node's second say argument comes from say(),
     * and fixed delays of 2400 are used on narrator nodes.
     */
    private static void registerResearchDialogue() {
        // Every node that does not set its own speaker uses this one.
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(RESEARCH_DIALOGUE).npc(xiao());
        tree.node("start")
                .say(tr("research_1", DialogueText.DialogueArg.playerName()),
                        say("research_1"))
                .choice("message", tr("choice.doctor_message"), choice -> choice.goTo("messages"));
        tree.node("messages")
                .say(tr("research_2"), say("research_2"))
                .delay(delayFor("\u4ed6\u5e73\u65f6\u603b\u4f1a\u53d1\u6765\u4e00\u5927\u4e32\u5520\u5520\u53e8\u53e8\u7684\u6d88\u606f\uff0c\u6240\u4ee5\u6211\u628a\u901a\u77e5\u6682\u65f6\u5c4f\u853d\u4e86\u3002\u7b49\u4e00\u4e0b\uff0c\u6211\u770b\u770b\u2026\u2026"))
                .autoNext("found");
        tree.node("found")
                .say(tr("research_3"), say("research_3"))
                .choice("fine", tr("choice.doctor_fine"), choice -> choice.goTo("badges"))
                .choice("unreliable", tr("choice.doctor_unreliable"), choice -> choice.goTo("badges"))
                .choice("adult", tr("choice.doctor_adult"), choice -> choice.goTo("badges"));
        tree.node("badges")
                .say(tr("research_4"), say("research_4"))
                .delay(delayFor("\u8bf4\u5f97\u4e5f\u662f\u2026\u2026\u5bf9\u4e86\uff01\u6211\u4e5f\u5f97\u5230\u5168\u90e8\u516b\u679a\u5fbd\u7ae0\u4e86\uff01\u73b0\u5728\u6211\u4eec\u7ec8\u4e8e\u7ad9\u5728\u540c\u4e00\u8d77\u70b9\u5566\u3002"))
                .autoNext("bet");
        tree.node("bet")
                .say(tr("research_5"), say("research_5"))
                .choice("challenge", tr("choice.bring_it_on"), choice -> choice.goTo("gift"));
        tree.node("gift")
                .say(tr("research_6"), say("research_6"))
                .choice("receive", tr("choice.receive"), choice -> choice
                        .addEvents((player, npc) -> giveIntroHiddenMachine(player))
                        .goTo("received"));
        tree.node("received")
                .speaker(narrator())
                .say(tr("research_reward"), say("research_reward"))
                .delay(2400)
                .autoNext("wait");
        tree.node("wait")
                .speaker(xiao())
                .say(tr("research_7"), say("research_7"))
                .choice("where", tr("choice.where_elite_four"), choice -> choice.goTo("location"));
        tree.node("location")
                .say(tr("research_8"), say("research_8"))
                .delay(delayFor("\u5657\uff0c\u539f\u6765\u4f60\u4e0d\u77e5\u9053\u554a\uff1f\u56db\u5929\u738b\u4f1a\u5728\u7409\u7483\u5e02\u6700\u5927\u7684\u7ade\u6280\u573a\u91cc\u7b49\u5019\u6311\u6218\u8005\u3002\u522b\u5fd8\u4e86\u6211\u4eec\u7684\u7ea6\u5b9a\u54e6\uff01"))
                .choice("depart", tr("choice.depart"), choice -> choice
                        .addEvents((player, npc) -> completePhase(player, "meet_research_xiao"))
                        .close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * The grunt tree has one node. Its battle choice passes the entity the player is talking to
     * into scheduleLostCastleGruntBattle, which records that grunt as the battle target.
     */
    private static void registerLostCastleGruntDialogue() {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(LOST_CASTLE_GRUNT_DIALOGUE)
                .npc(DialogueText.translatable(
                        "entity.incandescentveritycore.shadow_grunt"));
        tree.node("start")
                .say(tr("lost_castle_grunt_challenge"),
                        say("lost_castle_grunt_challenge"))
                .choice("battle", tr("choice.battle"), choice -> choice
                        .addEvents(CIVEliteFourChapterSetup::scheduleLostCastleGruntBattle)
                        .close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * Registers four one-node trees, one per lost-castle elite role. Their ids come from
     * lostCastleEliteDialogueId, and the only choice closes the dialogue without touching quest
     * state.
     */
    private static void registerLostCastleEliteDialogue() {
        for (Chapter10ActorRole role : List.of(
                Chapter10ActorRole.LOST_CASTLE_STEEL,
                Chapter10ActorRole.LOST_CASTLE_DRAGON,
                Chapter10ActorRole.LOST_CASTLE_PSYCHIC,
                Chapter10ActorRole.LOST_CASTLE_FLYING)) {
            DialogueTreeBuilder tree = DialogueTreeBuilder.create(lostCastleEliteDialogueId(role))
                    .npc(DialogueText.translatable(
                            role.translationKey()));
            tree.node("start")
                    .say(tr("lost_castle_elite_support",
                            DialogueText.DialogueArg.playerName()),
                            say("lost_castle_elite_support"))
                    .choice("close", DialogueText.translatable(
                            "dialogue.incandescentveritycore.choice.close"),
                            choice -> choice.close());
            ArcQuestAPI.registerDialogueTree(tree.build());
        }
    }

    /**
     * Builds three host trees. The opening tree runs a chain of timed nodes and then moves into
     * the same "select" node that the selection tree starts at, so a player entering the arena
     * goes straight on to picking an elite.
     */
    private static void registerHostDialogues() {
        DialogueTreeBuilder opening = DialogueTreeBuilder.create(HOST_OPENING_DIALOGUE)
                .npc(host())
                .startNode("welcome");
        opening.node("welcome")
                .say(tr("host_open_1"), say("host_open_1"))
                .delay(delayFor("\u89c2\u4f17\u670b\u53cb\u4eec\uff0c\u8bf7\u5c4f\u4f4f\u547c\u5438\u2014\u2014\u6b22\u8fce\u6765\u5230\u7409\u7483\u5e02\u7ade\u6280\u573a\uff01"))
                .autoNext("arena");
        opening.node("arena")
                .say(tr("host_open_2"), say("host_open_2"))
                .delay(delayFor("\u8fd9\u91cc\u6ca1\u6709\u7e41\u590d\u5962\u534e\u7684\u88c5\u9970\uff0c\u5374\u6c89\u6dc0\u7740\u5168\u5730\u533a\u6700\u7eaf\u7cb9\u3001\u6700\u70bd\u70ed\u7684\u5bf9\u6218\u4e4b\u9b42\uff01"))
                .autoNext("throne");
        opening.node("throne")
                .say(tr("host_open_3"), say("host_open_3"))
                .delay(delayFor("\u56db\u5929\u738b\u7684\u5e2d\u4f4d\u59cb\u7ec8\u5728\u5f3a\u8005\u4e4b\u95f4\u8f6e\u6362\uff0c\u7ade\u4e89\u65e0\u6bd4\u60e8\u70c8\u3002\u53ef\u662f\u8054\u76df\u51a0\u519b\u7684\u738b\u5ea7\uff0c\u5df2\u7ecf\u6c89\u5bc2\u4e86\u592a\u4e45\uff01"))
                .autoNext("guardians");
        opening.node("guardians")
                .say(tr("host_open_4"), say("host_open_4"))
                .delay(delayFor("\u4eca\u5929\uff0c\u6a2a\u4e98\u5728\u6311\u6218\u8005\u4e0e\u51a0\u519b\u68a6\u60f3\u4e4b\u95f4\u7684\uff0c\u6b63\u662f\u5f53\u671f\u6700\u5177\u7edf\u6cbb\u529b\u7684\u56db\u4f4d\u9876\u70b9\u5b88\u95e8\u4eba\uff01"))
                .autoNext("dragon");
        opening.node("dragon")
                .say(tr("host_open_dragon"), say("host_open_dragon"))
                .delay(delayFor("\u9f99\u7cfb\u5929\u738b\u963f\u5361\u8fea\u4e9a\uff01\u4ed6\u7edf\u7387\u6700\u53e4\u8001\u3001\u6700\u72c2\u66b4\u7684\u9f99\u4e4b\u519b\u56e2\uff0c\u4ee5\u9f99\u5a01\u78be\u788e\u65e0\u6570\u6311\u6218\u8005\u7684\u96c4\u5fc3\uff01"))
                .autoNext("steel");
        opening.node("steel")
                .say(tr("host_open_steel"), say("host_open_steel"))
                .delay(delayFor("\u94a2\u7cfb\u5929\u738b\u8352\u68a6\uff01\u5979\u6c89\u7a33\u5982\u5927\u5730\u3001\u51b7\u51bd\u5982\u6dec\u706b\u91cd\u94a2\uff0c\u6784\u7b51\u7740\u4ee4\u4eba\u7edd\u671b\u7684\u7edd\u5bf9\u9632\u5fa1\uff01"))
                .autoNext("psychic");
        opening.node("psychic")
                .say(tr("host_open_psychic"), say("host_open_psychic"))
                .delay(delayFor("\u8d85\u80fd\u529b\u7cfb\u5929\u738b\u4f69\u62c9\u745e\u65af\uff01\u4ed6\u6d1e\u5bdf\u661f\u6d77\u4e0e\u56e0\u679c\uff0c\u5bf9\u624b\u7684\u6bcf\u4e00\u6b65\u90fd\u4eff\u4f5b\u65e9\u5df2\u88ab\u770b\u7a7f\uff01"))
                .autoNext("flying");
        opening.node("flying")
                .say(tr("host_open_flying"), say("host_open_flying"))
                .delay(delayFor("\u98de\u884c\u7cfb\u5929\u738b\u6851\u767d\uff01\u5979\u4e0e\u75be\u98ce\u540c\u547c\u5438\uff0c\u4ee5\u6beb\u65e0\u6b7b\u89d2\u7684\u7a7a\u4e2d\u653b\u52bf\u8ba9\u654c\u4eba\u65e0\u5904\u9041\u5f62\uff01"))
                .autoNext("challenger");
        opening.node("challenger")
                .say(tr("host_open_5", DialogueText.DialogueArg.playerName()),
                        say("host_open_5"))
                .delay(delayFor("\u800c\u4eca\u5929\uff0c\u6311\u6218\u8005\u51ed\u501f\u4fe1\u5ff5\u3001\u667a\u6167\u4e0e\u4f19\u4f34\u95f4\u575a\u4e0d\u53ef\u6467\u7684\u7f81\u7eca\uff0c\u7ec8\u4e8e\u7ad9\u4e0a\u4e86\u8fd9\u5ea7\u7ec8\u6781\u821e\u53f0\uff01"))
                .autoNext("roar");
        opening.node("roar")
                .say(tr("host_open_6", DialogueText.DialogueArg.playerName()),
                        say("host_open_6"))
                .delay(delayFor("\u8ba9\u6211\u4eec\u7528\u6700\u70ed\u70c8\u7684\u6b22\u547c\uff0c\u6b22\u8fce\u6311\u6218\u8005\uff01\u7a76\u7adf\u662f\u65e7\u65e5\u4f20\u5947\u7ee7\u7eed\u9547\u5b88\uff0c\u8fd8\u662f\u8000\u773c\u65b0\u661f\u7834\u6653\u767b\u9876\uff1f"))
                .autoNext("start");
        opening.node("start")
                .say(tr("host_open_7", DialogueText.DialogueArg.playerName()),
                        say("host_open_7"))
                .delay(delayFor("\u6311\u6218\u8005\u5bf9\u9635\u672c\u5730\u533a\u56db\u5929\u738b\u2014\u2014\u5dc5\u5cf0\u6311\u6218\u8d5b\uff0c\u73b0\u5728\u5f00\u59cb\uff01"))
                .choice("continue", tr("choice.continue"), choice -> choice
                        .addEvents((player, npc) -> completePhase(player, "go_to_arena"))
                        .goTo("select"));
        // addEliteChoices and CIVDifficultyDialogue both write into the "select" node of this
        // tree, so it carries both the elite choices and the difficulty choices.
        addEliteChoices(opening, "select");
        CIVDifficultyDialogue.addNodes(opening, "select");
        ArcQuestAPI.registerDialogueTree(opening.build());

        // The selection tree starts directly at "select". getActorDialogueId gives this tree to
        // the host for the rest of the challenge phase.
        DialogueTreeBuilder selection = DialogueTreeBuilder.create(HOST_SELECTION_DIALOGUE)
                .npc(host())
                .startNode("select");
        addEliteChoices(selection, "select");
        CIVDifficultyDialogue.addNodes(selection, "select");
        ArcQuestAPI.registerDialogueTree(selection.build());

        // The completion tree is returned for the host during elite_four_ceremony, and its last
        // choice starts the champion wait.
        DialogueTreeBuilder complete = DialogueTreeBuilder.create(HOST_COMPLETE_DIALOGUE)
                .npc(host())
                .startNode("start");
        complete.node("start")
                .say(tr("host_complete_1"), say("host_complete_1"))
                .delay(delayFor("\u70b8\u88c2\u5168\u573a\uff01\u56db\u5ea7\u5c79\u7acb\u591a\u5e74\u7684\u5dc5\u5cf0\u5173\u5361\uff0c\u6b64\u65f6\u6b64\u523b\u5c3d\u6570\u88ab\u7a81\u7834\uff01"))
                .autoNext("review");
        complete.node("review")
                .say(tr("host_complete_2", DialogueText.DialogueArg.playerName()),
                        say("host_complete_2"))
                .delay(delayFor("\u9f99\u5a01\u3001\u7cbe\u94a2\u3001\u5e7b\u68a6\u4e0e\u75be\u98ce\uff0c\u90fd\u6ca1\u80fd\u963b\u6321\u8fd9\u4f4d\u8bad\u7ec3\u5e08\u524d\u8fdb\u3002\u6bcf\u573a\u80dc\u5229\u90fd\u6765\u81ea\u4e0e\u5b9d\u53ef\u68a6\u5e76\u80a9\u594b\u6218\u7684\u7f81\u7eca\uff01"))
                .autoNext("congratulations");
        complete.node("congratulations")
                .say(tr("host_complete_3", DialogueText.DialogueArg.playerName()),
                        say("host_complete_3"))
                .delay(delayFor("\u606d\u559c\u5168\u80dc\u901a\u8fc7\u56db\u5929\u738b\u8bd5\u70bc\uff01\u63a5\u4e0b\u6765\uff0c\u4f60\u5c06\u6709\u8d44\u683c\u6311\u6218\u8054\u76df\u51a0\u519b\uff0c\u5e76\u628a\u540d\u5b57\u5199\u5165\u540d\u4eba\u5802\uff01"))
                .choice("where", tr("choice.where_champion"), choice -> choice.goTo("unknown"));
        complete.node("unknown")
                .say(tr("host_complete_4"), say("host_complete_4"))
                .delay(delayFor("\u5f88\u9057\u61be\uff0c\u672c\u5c4a\u51a0\u519b\u795e\u51fa\u9b3c\u6ca1\uff0c\u5e76\u975e\u968f\u53eb\u968f\u5230\u3002\u8054\u76df\u4f1a\u5c3d\u5feb\u4e0e\u51a0\u519b\u53d6\u5f97\u8054\u7cfb\uff0c\u5e76\u5b89\u6392\u6700\u7ec8\u5bf9\u51b3\u3002"))
                .choice("okay", tr("choice.okay"), choice -> choice
                        .addEvents((player, npc) -> startChampionWait(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(complete.build());
    }

    /**
     * Builds the select node with one conditional choice per elite. A choice shows only in the
     * challenge phase, when no undefeated elite is already selected, and when that elite is not
     * yet beaten. For example, after steel is beaten and its selection cleared, three choices
     * remain.
     */
    private static void addEliteChoices(DialogueTreeBuilder tree, String node) {
        tree.node(node)
                .say(tr("host_select", DialogueText.DialogueArg.playerName()),
                        say("host_select"));
        for (Elite elite : Elite.values()) {
            tree.choiceIf(
                    "select_" + elite.id(),
                    DialogueCondition.CustomCondition.create((player, npc) -> isPhaseActive(player, "elite_four_challenge")
                            && canSelectAnotherElite(player)
                            && !elite.defeated().get(player)),
                    tr("choice.elite_" + elite.id()),
                    choice -> choice
                            .addEvents((player, npc) -> selectElite(player, elite))
                            .close());
        }
        // The "later" choice is unconditional, so the node keeps a way out even when every elite
        // choice is hidden.
        tree.choice("later", tr("choice.prepare"), choice -> choice.close());
        CIVDifficultyDialogue.addChoiceToCurrentNode(tree);
    }

    /**
     * For each elite it registers four trees: intro, rematch, loss and victory. eliteDialogue
     * picks between intro and victory from the defeated flag, and finishBattle queues the loss or
     * victory tree after a battle.
     */
    private static void registerEliteDialogues() {
        for (Elite elite : Elite.values()) {
            DialogueTreeBuilder intro = DialogueTreeBuilder.create(elite.introDialogue())
                    .npc(elite.speaker());
            intro.node("start")
                    .say(tr("elite_" + elite.id() + "_intro_1"),
                            say("elite_" + elite.id() + "_intro_1"))
                    .delay(delayFor(elite.introDelayText()));
            // The flying elite gets an extra question node whose answer also calls scheduleBattle,
            // giving a second path into the same battle.
            if (elite == Elite.FLYING) {
                intro.choice("question", tr("choice.flying_gym_question"), choice -> choice.goTo("answer"));
                intro.node("answer")
                        .say(tr("elite_flying_intro_2"), say("elite_flying_intro_2"))
                        .choice("family", tr("choice.sangbai_family"), choice -> choice
                                .addEvents((player, npc) -> scheduleBattle(player, elite.battleKind()))
                                .close());
            }
            // The battle and abandon choices are added at tree level after the node chain. Both
            // the battle choice and the flying answer call scheduleBattle, which does nothing if a
            // battle is already pending or running.
            intro.choice("battle", tr("choice.battle"), choice -> choice
                            .addEvents((player, npc) -> scheduleBattle(player, elite.battleKind()))
                            .close())
                    .choice("abandon", tr("choice.abandon_elite"), choice -> choice.goTo("abandon"));
            // The abandon node shows the elite's loss text key but uses an "_abandon" path as its
            // second say argument.
            intro.node("abandon")
                    .say(tr("elite_" + elite.id() + "_player_lost"),
                            say("elite_" + elite.id() + "_abandon"))
                    .choice("leave", tr("choice.leave"), choice -> choice
                            .addEvents((player, npc) -> abandonElite(player, elite))
                            .close());
            ArcQuestAPI.registerDialogueTree(intro.build());

            DialogueTreeBuilder rematch = DialogueTreeBuilder.create(elite.rematchDialogue())
                    .npc(elite.speaker());
            rematch.node("start")
                    .say(tr("elite_" + elite.id() + "_rematch"),
                            say("elite_" + elite.id() + "_rematch"))
                    .choice("battle", tr("choice.battle"), choice -> choice
                            .addEvents((player, npc) -> scheduleBattle(player, elite.battleKind()))
                            .close())
                    .choice("abandon", tr("choice.abandon_elite"), choice -> choice.goTo("abandon"));
            rematch.node("abandon")
                    .say(tr("elite_" + elite.id() + "_player_lost"),
                            say("elite_" + elite.id() + "_abandon"))
                    .choice("leave", tr("choice.leave"), choice -> choice
                            .addEvents((player, npc) -> abandonElite(player, elite))
                            .close());
            ArcQuestAPI.registerDialogueTree(rematch.build());

            // After a loss the retry choice only closes the tree. The elite stays selected and
            // undefeated, so eliteDialogue opens the intro tree again on the next interaction.
            DialogueTreeBuilder loss = DialogueTreeBuilder.create(elite.lossDialogue())
                    .npc(elite.speaker());
            loss.node("start")
                    .say(tr("elite_" + elite.id() + "_player_lost"),
                            say("elite_" + elite.id() + "_player_lost"))
                    .choice("retry", tr("choice.retry"), choice -> choice.close());
            ArcQuestAPI.registerDialogueTree(loss.build());

            // The victory tree's continue choice calls finishEliteVictory, which clears the
            // selection and the victory entry so the host reappears.
            DialogueTreeBuilder victory = DialogueTreeBuilder.create(elite.victoryDialogue())
                    .npc(elite.speaker());
            victory.node("start")
                    .say(tr("elite_" + elite.id() + "_defeated"),
                            say("elite_" + elite.id() + "_defeated"))
                    .delay(delayFor(elite.defeatedDelayText()))
                    .autoNext("reward");
            victory.node("reward")
                    .speaker(narrator())
                    .say(tr("elite_reward_" + elite.id(), DialogueText.DialogueArg.playerName()),
                            say("elite_" + elite.id() + "_reward"))
                    .choice("continue", tr("choice.continue"), choice -> choice
                            .addEvents((player, npc) -> finishEliteVictory(player, elite))
                            .close());
            ArcQuestAPI.registerDialogueTree(victory.build());
        }
    }

    /**
     * Registers the rival intro, rematch prompt, loss, aftermath and receptionist trees. The
     * aftermath hands out the pendant, sends the league alert chat and completes rival_aftermath.
     */
    private static void registerRivalDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(RIVAL_INTRO_DIALOGUE).npc(xiao());
        intro.node("start").say(tr("rival_meet_1", DialogueText.DialogueArg.playerName()), say("rival_meet_1"))
                .choice("won", tr("choice.defeated_all"), c -> c.goTo("praise"));
        intro.node("praise").say(tr("rival_meet_2"), say("rival_meet_2")).delay(delayFor("真不愧是你。我才击败一位天王，而且感觉她还手下留情了……")).autoNext("bet");
        intro.node("bet").say(tr("rival_meet_3"), say("rival_meet_3")).choice("think", tr("choice.think_request"), c -> c.goTo("battle"));
        // startRivalBattlePhase completes meet_outskirts_xiao before it schedules the battle. This
        // order matters because RIVAL.phaseActive requires battle_rival to be active.
        intro.node("battle").say(tr("rival_meet_4"), say("rival_meet_4")).choice("accept", tr("choice.accept_battle"), c -> c.addEvents((p, n) -> startRivalBattlePhase(p)).close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        // The rematch prompt schedules RIVAL again, and scheduleBattle ignores it outside
        // battle_rival.
        registerBattlePrompt(RIVAL_REMATCH_DIALOGUE, xiao(), "rival_rematch", BattleKind.RIVAL);
        registerSimple(RIVAL_LOSS_DIALOGUE, xiao(), "rival_player_lost", "retry");

        DialogueTreeBuilder aftermath = DialogueTreeBuilder.create(RIVAL_AFTERMATH_DIALOGUE).npc(xiao());
        aftermath.node("start").say(tr("rival_after_1"), say("rival_after_1")).delay(delayFor("看来还是赢不了你……好吧，我承认赌约是我输了。你想让我答应什么条件？")).autoNext("answer");
        aftermath.node("answer").speaker(xiao()).say(tr("rival_after_2"), say("rival_after_2")).delay(delayFor("哼，可别打什么坏心思。什么都不给你也不好，那……这是我前两天去主世界冒险获得的吊坠，就送给你啦！")).autoNext("reward");
        // grantRivalPendant is guarded only by its own flag, not by a phase, so a replayed
        // aftermath tree does not give a second pendant.
        aftermath.node("reward").speaker(narrator()).say(tr("rival_reward"), say("rival_reward")).delay(2400).choice("continue", tr("choice.continue"), c -> c.addEvents((p, n) -> grantRivalPendant(p)).goTo("champion"));
        aftermath.node("champion").say(tr("rival_after_3"), say("rival_after_3")).choice("relay", tr("choice.relay_host"), c -> c.goTo("wait"));
        // sendMineChat sends the league alert at most once per player through
        // sentChapter10LeagueAlert.
        aftermath.node("wait").say(tr("rival_after_4", DialogueText.DialogueArg.playerName()), say("rival_after_4")).choice("of_course", tr("choice.of_course"), c -> c.addEvents((p, n) -> sendMineChat(p, CIVMineChatDialogs.Sequence.CHAPTER10_LEAGUE_ALERT)).goTo("phone"));
        aftermath.node("phone").speaker(narrator()).say(tr("rival_phone"), say("rival_phone")).delay(2000).autoNext("league_1");
        aftermath.node("league_1").speaker(league()).say(tr("league_alert_1", DialogueText.DialogueArg.playerName()), say("league_alert_1")).delay(delayFor("宝可梦联盟最高紧急通告：全域突发特级事态，暗影队的终极计划已经指向传说秘境龙螺旋之塔！")).autoNext("league_2");
        aftermath.node("league_2").speaker(league()).say(tr("league_alert_2"), say("league_alert_2")).delay(delayFor("联盟冠军已启动最高级应急召集令，征召所有通过天王试炼的强者立刻赶赴前线。")).autoNext("league_3");
        aftermath.node("league_3").speaker(league()).say(tr("league_alert_3"), say("league_alert_3")).delay(delayFor("请即刻整装待命，前往龙螺旋之塔阻止暗影队，守护联盟与宝可梦的和平！")).autoNext("curious");
        aftermath.node("curious").speaker(xiao()).say(tr("rival_after_5"), say("rival_after_5")).choice("league", tr("choice.from_league"), c -> c.goTo("show"));
        // finishRivalAftermath completes the phase and hides the outskirts actor right away.
        aftermath.node("show").say(tr("rival_after_6"), say("rival_after_6")).delay(delayFor("情况竟然这么紧急……我陪你一起去！可是龙螺旋之塔究竟在哪里？去训练师协会问问吧！")).choice("go", tr("choice.go"), c -> c.addEvents((p, n) -> finishRivalAftermath(p)).close());
        ArcQuestAPI.registerDialogueTree(aftermath.build());

        // The receptionist tree is offered through getReceptionistDialogueId only while
        // ask_association is active.
        DialogueTreeBuilder receptionist = DialogueTreeBuilder.create(RECEPTIONIST_DIALOGUE).npc(DialogueText.translatable("entity.incandescentveritycore.trainer_association_receptionist"));
        receptionist.node("welcome").say(tr("association_1"), say("association_1")).choice("ask", tr("choice.ask_dragonspiral"), c -> c.goTo("location"));
        receptionist.node("location").say(tr("association_2", DialogueText.DialogueArg.playerName()), say("association_2")).delay(delayFor("龙螺旋之塔是存在于终末之地的古老遗迹。传说只有得到认可的训练师，才能在那里唤醒传说中的宝可梦。")).autoNext("blocked");
        // giveEnderEyes checks the phase and a flag, so the 12 eyes are given once.
        receptionist.node("blocked").say(tr("association_3"), say("association_3")).delay(delayFor("最近不少训练师报告，通往终末之地的传送门似乎遭到暗影队封锁。请前去调查，这些道具应该能帮上忙。")).choice("receive", tr("choice.receive"), c -> c.addEvents((p, n) -> giveEnderEyes(p)).goTo("received"));
        receptionist.node("received").speaker(narrator()).say(tr("association_reward"), say("association_reward")).delay(2400).autoNext("depart");
        // Completing ask_association moves the quest to reach_dragonspiral, which turns on the
        // lost-castle actors and grunt handling.
        receptionist.node("depart").speaker(xiao()).say(tr("association_xiao"), say("association_xiao")).choice("go", tr("choice.go"), c -> c.addEvents((p, n) -> completePhase(p, "ask_association")).close());
        ArcQuestAPI.registerDialogueTree(receptionist.build());
    }

    // Each scene hands over to the next speaker by queueing that actor's dialogue when a choice is taken.
    private static void registerEndDialogues() {
        DialogueTreeBuilder professor = DialogueTreeBuilder.create(END_PROFESSOR_OPENING_DIALOGUE)
                .npc(professor());
        professor.node("start")
                .say(tr("end_professor_1"), say("end_professor_1"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.MERLIN, END_MERLIN_OPENING_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(professor.build());

        DialogueTreeBuilder merlin = DialogueTreeBuilder.create(END_MERLIN_OPENING_DIALOGUE)
                .npc(merlin());
        merlin.node("start")
                .say(tr("end_merlin_1"), say("end_merlin_1"))
                .delay(delayFor("一切都结束了！宝可梦再也不会受到伤害，也不会再受到束缚。这一切都要感谢我的朋友捷克罗姆！"))
                .autoNext("champion");
        merlin.node("champion")
                .say(tr("end_merlin_2"), say("end_merlin_2"))
                .delay(delayFor("冠军先生，你实在太过亲切。几年前我们因信念不合而分道扬镳，你也已经很久没有认真战斗了吧？"))
                .autoNext("stone");
        merlin.node("stone")
                .say(tr("end_merlin_3"), say("end_merlin_3"))
                .delay(delayFor("直到今天，光明石也没能认可你。我与你已经赌上信念全力较量，而胜利者是我。所以，不必再说了。"))
                .autoNext("arrival");
        merlin.node("arrival")
                .say(tr("end_merlin_4"), say("end_merlin_4"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_PROFESSOR, END_PROFESSOR_MISSION_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(merlin.build());

        DialogueTreeBuilder mission = DialogueTreeBuilder.create(END_PROFESSOR_MISSION_DIALOGUE)
                .npc(professor());
        // The mission tree declares "danger" first and sets no start node.
        mission.node("danger")
                .say(tr("end_professor_2", DialogueText.DialogueArg.playerName()), say("end_professor_2"))
                .choice("champion", tr("choice.champion_sent"),
                        choice -> choice.goTo("truth"));
        mission.node("truth")
                .say(tr("end_professor_3"), say("end_professor_3"))
                .delay(delayFor("联盟说有新的训练师击败了四天王，我便申请让这位训练师来支援。没想到，来的人会是你们……"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_XIAO, END_XIAO_REVEAL_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(mission.build());

        DialogueTreeBuilder xiaoReveal = DialogueTreeBuilder.create(END_XIAO_REVEAL_DIALOGUE)
                .npc(xiao());
        xiaoReveal.node("start")
                .say(tr("end_xiao_1"), say("end_xiao_1"))
                .delay(delayFor("爸爸！你竟然就是联盟冠军？还有梅林——原来你就是暗影队的老大！"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_PROFESSOR, END_PROFESSOR_MISSION_CONTINUE_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(xiaoReveal.build());

        DialogueTreeBuilder missionContinue = DialogueTreeBuilder.create(END_PROFESSOR_MISSION_CONTINUE_DIALOGUE)
                .npc(professor());
        missionContinue.node("situation")
                .say(tr("end_professor_4"), say("end_professor_4"))
                .delay(delayFor("梅林得到了捷克罗姆的力量，我和天王们都不是他的对手。如果不阻止他，人与宝可梦的世界都会被摧毁。"))
                .autoNext("trust");
        missionContinue.node("trust")
                .say(tr("end_professor_5", DialogueText.DialogueArg.playerName()), say("end_professor_5"))
                .delay(delayFor("我见证了你一路成长，也看见了你与宝可梦之间强大的羁绊。我相信，光明石一定会认可你！"))
                .choice("receive", tr("choice.receive"),
                        choice -> choice.addEvents((player, npc) -> giveLightStone(player)).goTo("received"));
        missionContinue.node("received")
                .speaker(narrator())
                .say(tr("light_stone_received"), say("light_stone_received"))
                .delay(2400)
                .autoNext("reaction");
        missionContinue.node("reaction")
                .speaker(professor())
                .say(tr("end_professor_6", DialogueText.DialogueArg.playerName()), say("end_professor_6"))
                .choice("battle", tr("choice.answer_call"),
                        choice -> choice.addEvents((player, npc) -> scheduleBattle(player, BattleKind.LEGEND)).close());
        ArcQuestAPI.registerDialogueTree(missionContinue.build());

        registerBattlePrompt(LEGEND_REMATCH_DIALOGUE, professor(), "legend_rematch", BattleKind.LEGEND);

        DialogueTreeBuilder afterLegend = DialogueTreeBuilder.create(MERLIN_AFTER_LEGEND_DIALOGUE)
                .npc(merlin());
        afterLegend.node("start")
                .say(tr("merlin_after_legend_1"), say("merlin_after_legend_1"))
                .delay(delayFor("竟然能与宝可梦建立如此强大的羁绊……这怎么可能！既然如此，就由我亲自出手！"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_XIAO, MERLIN_AFTER_LEGEND_XIAO_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(afterLegend.build());

        DialogueTreeBuilder afterLegendXiao = DialogueTreeBuilder.create(MERLIN_AFTER_LEGEND_XIAO_DIALOGUE)
                .npc(xiao());
        afterLegendXiao.node("start")
                .say(tr("merlin_after_legend_xiao", DialogueText.DialogueArg.playerName()), say("merlin_after_legend_xiao"))
                .choice("battle", tr("choice.battle_together"),
                        choice -> choice.addEvents((player, npc) -> scheduleBattle(player, BattleKind.MERLIN)).close());
        ArcQuestAPI.registerDialogueTree(afterLegendXiao.build());

        registerBattlePrompt(MERLIN_REMATCH_DIALOGUE, merlin(), "merlin_rematch", BattleKind.MERLIN);

        DialogueTreeBuilder defeated = DialogueTreeBuilder.create(MERLIN_DEFEATED_DIALOGUE)
                .npc(merlin());
        defeated.node("start")
                .say(tr("merlin_defeated_1"), say("merlin_defeated_1"))
                .delay(delayFor("我竟然输了……看来我还需要更强大的力量，才能征服你们。"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.END_XIAO, MERLIN_DEFEATED_XIAO_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(defeated.build());

        DialogueTreeBuilder defeatedXiao = DialogueTreeBuilder.create(MERLIN_DEFEATED_XIAO_DIALOGUE)
                .npc(xiao());
        defeatedXiao.node("start")
                .say(tr("merlin_defeated_xiao"), say("merlin_defeated_xiao"))
                .delay(delayFor("你错了！对大多数人来说，宝可梦一直是人类的朋友。真正破坏彼此感情的，是暗影队的洗脑与控制！"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> queueDialogue(player, Chapter10ActorRole.MERLIN, MERLIN_DEFEATED_FINAL_DIALOGUE)).close());
        ArcQuestAPI.registerDialogueTree(defeatedXiao.build());

        DialogueTreeBuilder defeatedFinal = DialogueTreeBuilder.create(MERLIN_DEFEATED_FINAL_DIALOGUE)
                .npc(merlin());
        defeatedFinal.node("start")
                .say(tr("merlin_defeated_2", DialogueText.DialogueArg.playerName()), say("merlin_defeated_2"))
                .delay(delayFor("你让我亲眼见证了人与宝可梦之间的羁绊。黑暗石交给你，我会去寻找自己的答案。但别小看暗影队的势力。后会有期！"))
                .choice("continue", tr("choice.continue"),
                        choice -> choice.addEvents((player, npc) -> finishMerlinScene(player)).close());
        ArcQuestAPI.registerDialogueTree(defeatedFinal.build());

        registerDebriefDialogue();
    }

    /**
     * For each shadow elite it registers an intro, a loss and a victory tree. The battle is
     * scheduled from the intro, and the phase objective is only notified when the victory tree's
     * continue choice runs finishShadowEliteVictory.
     */
    private static void registerShadowEliteDialogues() {
        for (ShadowElite elite : ShadowElite.values()) {
            DialogueTreeBuilder intro = DialogueTreeBuilder.create(elite.dialogueId())
                    .npc(elite.speaker());
            intro.node("start")
                    .say(tr(elite.introPath()), say(elite.introPath()))
                    .delay(delayFor(elite.introDelayText()))
                    .choice("battle", tr("choice.battle"),
                            choice -> choice.addEvents((player, npc) -> scheduleBattle(player, elite.battleKind())).close())
                    .choice("later", tr("choice.later"),
                            choice -> choice.close());
            ArcQuestAPI.registerDialogueTree(intro.build());

            DialogueTreeBuilder loss = DialogueTreeBuilder.create(elite.lossDialogueId())
                    .npc(elite.speaker());
            loss.node("start")
                    .say(tr(elite.lossPath()), say(elite.lossPath()))
                    .choice("retry", tr("choice.retry"),
                            choice -> choice.close());
            ArcQuestAPI.registerDialogueTree(loss.build());

            DialogueTreeBuilder victory = DialogueTreeBuilder.create(elite.victoryDialogueId())
                    .npc(elite.speaker());
            victory.node("start")
                    .say(tr(elite.victoryPath()), say(elite.victoryPath()))
                    .delay(delayFor(elite.victoryDelayText()))
                    .choice("continue", tr("choice.continue"),
                            choice -> choice.addEvents((player, npc) -> finishShadowEliteVictory(player, elite)).close());
            ArcQuestAPI.registerDialogueTree(victory.build());
        }
    }

    /**
     * The debrief tree is a hub. Every topic branch loops back to "start", and only the "leave"
     * branch calls finishEndDebrief, which completes the phase and teleports the player.
     */
    private static void registerDebriefDialogue() {
        DialogueTreeBuilder debrief = DialogueTreeBuilder.create(END_DEBRIEF_DIALOGUE)
                .npc(professor());
        debrief.node("start")
                .say(tr("debrief_start", DialogueText.DialogueArg.playerName()), say("debrief_start"))
                .choice("stones", tr("choice.about_stones"), choice -> choice.goTo("stones"))
                .choice("shadow", tr("choice.about_shadow_team"), choice -> choice.goTo("shadow"))
                .choice("origin", tr("choice.stone_origin"), choice -> choice.goTo("origin"))
                .choice("champion", tr("choice.about_champion"), choice -> choice.goTo("champion"))
                .choice("done", tr("choice.no_more_questions"), choice -> choice.goTo("leave"));
        debrief.node("stones")
                .say(tr("debrief_stones"), say("debrief_stones"))
                .delay(delayFor("很久以前，一只强大巨龙分裂成追求真实的莱希拉姆与追求理想的捷克罗姆。它们化作石头，等待被认可的英雄。"))
                .choice("back", tr("choice.back"), choice -> choice.goTo("start"));
        debrief.node("shadow")
                .say(tr("debrief_shadow"), say("debrief_shadow"))
                .delay(delayFor("梅林是暗影队首领。起初他们宣扬人与宝可梦平等，我也曾为了研究与其合作。后来我发现他们的行为与理念背道而驰。"))
                .choice("back", tr("choice.back"), choice -> choice.goTo("start"));
        debrief.node("origin")
                .say(tr("debrief_origin"), say("debrief_origin"))
                .delay(delayFor("光明石曾在七宝市博物馆展出。梅林得到黑暗石后前往龙螺旋之塔，我才匆忙召集天王并赶来阻止他。"))
                .choice("cities", tr("choice.other_cities"), choice -> choice.goTo("budget"))
                .choice("back", tr("choice.back"), choice -> choice.goTo("start"));
        debrief.node("budget")
                .say(tr("debrief_budget"), say("debrief_budget"))
                .delay(delayFor("啊哈哈，因为经费有限，作者目前只订购了这一张城市地图。新的城市和道馆，就留到《方可梦：炽白真形》2.0再见吧！"))
                .choice("deadly", tr("choice.official_roast"), choice -> choice.goTo("start"));
        debrief.node("champion")
                .say(tr("debrief_champion"), say("debrief_champion"))
                .delay(delayFor("冠军是工作，宝可梦研究才是生活！暗影队暂时不会再有大动作。之后，我会在琉璃市竞技场等待你的正式挑战。"))
                .choice("champion_job", tr("choice.as_champion"), choice -> choice.goTo("excuse"))
                .choice("pooch", tr("choice.chased_by_poochyena"), choice -> choice.goTo("excuse"))
                .choice("rescue", tr("choice.needed_rescue"), choice -> choice.goTo("excuse"));
        debrief.node("excuse")
                .say(tr("debrief_excuse"), say("debrief_excuse"))
                .choice("back", tr("choice.back"), choice -> choice.goTo("start"));
        debrief.node("leave")
                .say(tr("debrief_leave"), say("debrief_leave"))
                .choice("return", tr("choice.return"),
                        choice -> choice.addEvents((player, npc) -> finishEndDebrief(player)).close());
        ArcQuestAPI.registerDialogueTree(debrief.build());
    }

    /**
     * Opens a grunt dialogue once its countdown ends. It waits while the player is in a dialogue
     * or battle, and drops the pending entry if the grunt is gone, not a grunt, more than 10
     * blocks away (squared distance over 100), more than 5 blocks off in eye height, or out of
     * sight.
     */
    private static void tickLostCastleGruntDialogue(ServerPlayer player) {
        PendingNpcDialogue pending = PENDING_GRUNT_DIALOGUES.get(player.getUUID());
        if (pending == null || DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        Entity entity = player.serverLevel().getEntity(pending.npcId());
        if (!(entity instanceof AbstractStoryDialogueActorEntity grunt) || !isLostCastleGrunt(grunt)
                || player.distanceToSqr(grunt) > 100.0
                || Math.abs(player.getEyeY() - grunt.getEyeY()) > 5.0 || !player.hasLineOfSight(grunt)) {
            PENDING_GRUNT_DIALOGUES.remove(player.getUUID(), pending);
            return;
        }
        // The delay starts at CAMERA_DELAY_TICKS (28). The count goes down once per tick, and the
        // dialogue opens on the first tick that finds it at 0 or below.
        if (pending.delayTicks() > 0) {
            PENDING_GRUNT_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        // If the dialogue fails to open, the pending entry stays, so the same grunt is tried again
        // on the next tick.
        if (startDialogue(player, grunt, LOST_CASTLE_GRUNT_DIALOGUE)) {
            PENDING_GRUNT_DIALOGUES.remove(player.getUUID(), pending);
            // The cooldown is stored as an overworld game time 200 ticks ahead, which is 10
            // seconds at 20 ticks per second. Using the overworld clock keeps values comparable
            // whichever level the player is in.
            GRUNT_TRIGGER_COOLDOWNS.put(player.getUUID(), player.server.overworld().getGameTime() + 200L);
        }
    }

    /**
     * Registers the champion intro, rematch, loss and victory trees. Intro and rematch let the
     * player pick singles or doubles, and the victory tree gives the gift Pokémon and finishes the
     * hall of fame step.
     */
    private static void registerChampionDialogues() {
        DialogueTreeBuilder intro = DialogueTreeBuilder.create(CHAMPION_INTRO_DIALOGUE).npc(champion());
        intro.node("start")
                .say(tr("champion_intro_1", DialogueText.DialogueArg.playerName()), say("champion_intro_1"))
                .delay(delayFor("我一直在等你。我亲眼见证了你的成长，也看见你证明力量与温柔能够共存。"))
                .autoNext("bond");
        intro.node("bond")
                .say(tr("champion_intro_2"), say("champion_intro_2"))
                .choice("singles", tr("choice.single_battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleChampionBattle(player, BattleFormat.GEN_9_SINGLES))
                        .close())
                .choice("doubles", tr("choice.double_battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleChampionBattle(player, BattleFormat.GEN_9_DOUBLES))
                        .close());
        ArcQuestAPI.registerDialogueTree(intro.build());

        DialogueTreeBuilder rematch = DialogueTreeBuilder.create(CHAMPION_REMATCH_DIALOGUE).npc(champion());
        rematch.node("start")
                .say(tr("champion_rematch"), say("champion_rematch"))
                .choice("singles", tr("choice.single_battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleChampionBattle(player, BattleFormat.GEN_9_SINGLES))
                        .close())
                .choice("doubles", tr("choice.double_battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleChampionBattle(player, BattleFormat.GEN_9_DOUBLES))
                        .close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(rematch.build());

        registerSimple(CHAMPION_PLAYER_LOST_DIALOGUE, champion(), "champion_player_lost", "retry");

        DialogueTreeBuilder victory = DialogueTreeBuilder.create(CHAMPION_VICTORY_DIALOGUE).npc(champion());
        victory.node("start")
                .say(tr("champion_victory_1"), say("champion_victory_1"))
                .delay(delayFor("哈哈哈！漂亮！很久没有这么痛快地战斗过了。真正的强大并非支配，而是相互理解与信任。"))
                .autoNext("gift");
        victory.node("gift")
                .say(tr("champion_victory_2"), say("champion_victory_2"))
                .delay(delayFor("属性空这孩子跟了我很久，现在，我将他送给你，作为你登入名人堂的礼物！"))
                .choice("receive", tr("choice.receive"), choice -> choice
                        .addEvents((player, npc) -> grantChampionTypeNull(player))
                        .goTo("gift_received"));
        victory.node("gift_received")
                .speaker(narrator())
                .say(tr("champion_victory_reward"), say("champion_victory_reward"))
                .delay(delayFor("（属性空加入了队伍！）"))
                .autoNext("hall");
        victory.node("hall")
                .say(tr("champion_victory_3"), say("champion_victory_3"))
                .delay(delayFor("你完全有资格成为新的冠军。现在伸出手吧，让我们把你与伙伴们的名字，一起录入名人堂！"))
                .choice("record", tr("choice.enter_hall_of_fame"), choice -> choice
                        .addEvents((player, npc) -> completeHallOfFame(player))
                        .close());
        ArcQuestAPI.registerDialogueTree(victory.build());
    }

    /**
     * Builds a one-node prompt with a battle choice and a later choice. Used for the rival, legend
     * and Merlin rematches.
     */
    private static void registerBattlePrompt(String id, DialogueText speaker, String textPath, BattleKind kind) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(speaker);
        tree.node("start")
                .say(tr(textPath), say(textPath))
                .choice("battle", tr("choice.battle"), choice -> choice
                        .addEvents((player, npc) -> scheduleBattle(player, kind))
                        .close())
                .choice("later", tr("choice.later"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * choicePath is appended to "choice." for the only choice's label. For example, "retry" gives
     * the key "dialogue.incandescentveritycore.chapter10.choice.retry".
     */
    private static void registerSimple(String id, DialogueText speaker, String textPath, String choicePath) {
        DialogueTreeBuilder tree = DialogueTreeBuilder.create(id).npc(speaker);
        tree.node("start")
                .say(tr(textPath), say(textPath))
                .choice("close", tr("choice." + choicePath), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(tree.build());
    }

    /**
     * Returns false if the chapter is done and true if it is already running. Otherwise it tries
     * to accept the quest and, on success, schedules the first chat message through
     * INITIAL_MESSAGE_DELAY.
     */
    public static boolean acceptAfterElectricGym(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (quests.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        if (quests.isQuestActive(QUEST_ID)) {
            return true;
        }
        boolean accepted = QuestProgressHandler.acceptQuest(player, QUEST_ID);
        if (accepted) {
            // A delay of 1 means the first tick lowers it to 0 and the second tick removes it and
            // sends the research invite.
            INITIAL_MESSAGE_DELAY.put(player.getUUID(), 1);
        }
        return accepted;
    }

    /**
     * Returns null outside meet_research_xiao, leaving the research actor to the caller's other
     * logic.
     */
    public static String getResearchXiaoDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "meet_research_xiao") ? RESEARCH_DIALOGUE : null;
    }

    public static String getReceptionistDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "ask_association") ? RECEPTIONIST_DIALOGUE : null;
    }

    /**
     * Runs every tick. Elite progress is synced every 20 ticks. tickLostCastleGruntDialogue runs
     * before tickLostCastleGrunts, so a grunt found this tick starts its countdown on the next
     * one. Dialogue queues are handled before battle queues.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player.tickCount % 20 == 0) {
            syncEliteFourProgress(player);
        }
        tickInitialMessage(player);
        tickChampionWait(player);
        tickLostCastleGruntDialogue(player);
        tickLostCastleGrunts(player);
        tickPendingDialogue(player);
        tickPendingBattle(player);
        enforceArenaAccess(player);
        tryAutoStartEndScene(player);
    }

    /**
     * Every 20 ticks, in the overworld during reach_dragonspiral, it first turns nearby castle
     * hostiles into grunts. Then, if the player is free and not on cooldown, it picks the nearest
     * living grunt within an 8-block box, at most 5 blocks off in eye height and in line of sight.
     */
    private static void tickLostCastleGrunts(ServerPlayer player) {
        if (player.tickCount % 20 != 0 || !Level.OVERWORLD.equals(player.level().dimension())
                || !isPhaseActive(player, "reach_dragonspiral")) {
            return;
        }
        // The hostile swap runs before the busy checks, so grunts keep replacing hostiles even
        // while the player is in a dialogue or battle.
        replaceNearbyLostCastleHostiles(player);
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_GRUNT_DIALOGUES.containsKey(player.getUUID())
                || PENDING_GRUNT_TARGETS.containsKey(player.getUUID())) {
            return;
        }
        long now = player.server.overworld().getGameTime();
        // A player with no stored cooldown gets 0L, so they are never blocked by default.
        if (GRUNT_TRIGGER_COOLDOWNS.getOrDefault(player.getUUID(), 0L) > now) {
            return;
        }
        // Nearest visible grunt at roughly the player's height
        AbstractStoryDialogueActorEntity grunt = player.serverLevel().getEntitiesOfClass(
                        AbstractStoryDialogueActorEntity.class,
                        player.getBoundingBox().inflate(8.0),
                        CIVEliteFourChapterSetup::isLostCastleGrunt)
                .stream()
                .filter(Entity::isAlive)
                .filter(entity -> Math.abs(player.getEyeY() - entity.getEyeY()) <= 5.0)
                .filter(player::hasLineOfSight)
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (grunt == null) {
            return;
        }
        // The camera focus is sent now, and the dialogue itself opens after the 28-tick countdown
        // in tickLostCastleGruntDialogue.
        focus(player, grunt);
        PENDING_GRUNT_DIALOGUES.put(player.getUUID(), new PendingNpcDialogue(grunt.getUUID(), CAMERA_DELAY_TICKS));
    }

    // Swaps the structure's vanilla illager/witch spawns for story grunts
    private static void replaceNearbyLostCastleHostiles(ServerPlayer player) {
        // Collects living pillagers, vindicators, evokers and witches within 48 blocks that lie
        // inside the lost castle structure. Each one is replaced in place by a grunt.
        List<Entity> hostiles = player.serverLevel().getEntities(player,
                player.getBoundingBox().inflate(48.0),
                entity -> entity.isAlive() && isLostCastleTemplateHostile(entity)
                        && WorldUtils.isInStructure(player.serverLevel(), entity.position(),
                        "tlc:lost_castle"));
        for (Entity hostile : hostiles) {
            // create can return null, and in that case this hostile is left as it is.
            AbstractStoryDialogueActorEntity grunt = CIVEntities.STORY_DIALOGUE_ACTOR.get().create(player.serverLevel());
            if (grunt == null) {
                continue;
            }
            // The grunt takes the hostile's block position in configure and its exact position and
            // yaw in moveTo, with pitch set to 0.
            grunt.configure(StoryDialogueActorRole.LOST_CASTLE_GRUNT, hostile.blockPosition());
            grunt.moveTo(hostile.getX(), hostile.getY(), hostile.getZ(), hostile.getYRot(), 0);
            if (!player.serverLevel().addFreshEntity(grunt)) {
                continue;
            }
            // The hostile is discarded only after the grunt was added, so a failed add leaves the
            // original mob in the world.
            hostile.discard();
        }
    }

    private static boolean isLostCastleTemplateHostile(Entity entity) {
        return entity.getType() == EntityType.PILLAGER
                || entity.getType() == EntityType.VINDICATOR
                || entity.getType() == EntityType.EVOKER
                || entity.getType() == EntityType.WITCH;
    }

    /**
     * A null entity counts as not a grunt, so the callers' instanceof checks can pass their result
     * straight in.
     */
    public static boolean isLostCastleGrunt(AbstractStoryDialogueActorEntity entity) {
        return entity != null && entity.getRole() == StoryDialogueActorRole.LOST_CASTLE_GRUNT;
    }

    /**
     * Returns null outside reach_dragonspiral, so grunts outside that phase get no tree from this
     * class.
     */
    public static String getLostCastleGruntDialogueId(ServerPlayer player) {
        return isPhaseActive(player, "reach_dragonspiral") ? LOST_CASTLE_GRUNT_DIALOGUE : null;
    }

    /**
     * The grunt target is recorded before scheduleBattle is called, because
     * LOST_CASTLE_GRUNT.phaseActive and findBattleFocusTarget both read PENDING_GRUNT_TARGETS.
     * Calls from any other entity or phase are ignored.
     */
    private static void scheduleLostCastleGruntBattle(ServerPlayer player, Entity npc) {
        if (npc instanceof AbstractStoryDialogueActorEntity grunt && isLostCastleGrunt(grunt)
                && isPhaseActive(player, "reach_dragonspiral")) {
            PENDING_GRUNT_TARGETS.put(player.getUUID(), grunt.getUUID());
            scheduleBattle(player, BattleKind.LOST_CASTLE_GRUNT);
        }
    }

    /**
     * After the delay described at INITIAL_MESSAGE_DELAY, this checks the raw phase, which skips
     * the CIVQuestTracking check. It sends the research invite at most once and then completes
     * receive_message.
     */
    private static void tickInitialMessage(ServerPlayer player) {
        Integer ticks = INITIAL_MESSAGE_DELAY.get(player.getUUID());
        if (ticks != null && ticks > 0) {
            INITIAL_MESSAGE_DELAY.put(player.getUUID(), ticks - 1);
            return;
        }
        if (ticks != null) {
            INITIAL_MESSAGE_DELAY.remove(player.getUUID());
        }
        if (!isRawPhaseActive(player, "receive_message")) {
            return;
        }
        if (!CIVPlayerDataManager.sentChapter10ResearchInvite.get(player)
                && sendMineChat(player, CIVMineChatDialogs.Sequence.CHAPTER10_RESEARCH_INVITE)) {
            CIVPlayerDataManager.sentChapter10ResearchInvite.markTrue(player);
        }
        // The phase is completed whether or not the invite chat was sent. The flag is set only
        // when sending succeeded.
        completeRawPhase(player, "receive_message");
    }

    /**
     * Also uses the raw phase check. The skip-all-time-locks config ends the wait at once, and
     * otherwise the day-wait timer decides.
     */
    private static void tickChampionWait(ServerPlayer player) {
        if (!isRawPhaseActive(player, "wait_champion_message")) {
            return;
        }
        if (CIVConfig.isSkipAllTimeLocksEnabled()) {
            completeChampionWait(player);
            return;
        }
        if (!CIVQuestDayWaitTimer.isReady(player,
                CIVPlayerDataManager.chapter10ChampionMessageReadyGameTime,
                CIVPlayerDataManager.chapter10ChampionMessageReadyDayTime)) {
            return;
        }
        completeChampionWait(player);
    }

    /**
     * Clears the stored timer values, sends the outskirts invite once, then completes
     * wait_champion_message so the next phase is meet_outskirts_xiao.
     */
    private static void completeChampionWait(ServerPlayer player) {
        CIVQuestDayWaitTimer.clear(player,
                CIVPlayerDataManager.chapter10ChampionMessageReadyGameTime,
                CIVPlayerDataManager.chapter10ChampionMessageReadyDayTime);
        if (!CIVPlayerDataManager.sentChapter10OutskirtsInvite.get(player)
                && sendMineChat(player, CIVMineChatDialogs.Sequence.CHAPTER10_OUTSKIRTS_INVITE)) {
            CIVPlayerDataManager.sentChapter10OutskirtsInvite.markTrue(player);
        }
        completeRawPhase(player, "wait_champion_message");
    }

    /**
     * Only the league alert is guarded inside this method, by sentChapter10LeagueAlert, which is
     * set only after a successful send. Other sequences are sent as asked, and the callers guard
     * them with their own flags.
     */
    private static boolean sendMineChat(ServerPlayer player, CIVMineChatDialogs.Sequence sequence) {
        if (sequence == CIVMineChatDialogs.Sequence.CHAPTER10_LEAGUE_ALERT) {
            if (CIVPlayerDataManager.sentChapter10LeagueAlert.get(player)) {
                return false;
            }
            if (!CIVMineChatDialogs.send(player, sequence)) {
                return false;
            }
            CIVPlayerDataManager.sentChapter10LeagueAlert.markTrue(player);
            return true;
        }
        return CIVMineChatDialogs.send(player, sequence);
    }

    /**
     * Every 20 ticks in Lapilaz City, for players not in creative or spectator, this keeps players
     * out of the arena until receivedElectricGymRewards is set. Anyone within 35 blocks of the
     * arena center is moved to the exit.
     */
    private static void enforceArenaAccess(ServerPlayer player) {
        if (player.tickCount % 20 != 0 || !CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())
                || player.isCreative() || player.isSpectator()
                || CIVPlayerDataManager.receivedElectricGymRewards.get(player)) {
            return;
        }
        // distSqr compares squared block distances with 35 × 35 = 1225. For example, a player 30
        // blocks east of the center gives 900, which is inside, so they are teleported.
        if (player.blockPosition().distSqr(WorldUtils.eliteFourArenaCenterLapilazCity) > 35.0 * 35.0) {
            return;
        }
        BlockPos exit = WorldUtils.eliteFourArenaExitLapilazCity;
        // Adding 0.5 to X and Z puts the player in the middle of the exit block, and the player
        // keeps the same facing.
        player.teleportTo(player.serverLevel(), exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.chapter10.arena_locked"), true);
    }

    /**
     * Entering the End during reach_dragonspiral completes the phase and moves the quest to
     * shadow_elite_1.
     */
    public static void handleChangedDimension(ServerPlayer player, ResourceKey<Level> to) {
        if (Level.END.equals(to) && isPhaseActive(player, "reach_dragonspiral")) {
            completePhase(player, "reach_dragonspiral");
        }
    }

    /**
     * Opens the professor's End opening scene automatically once per approach. This applies only
     * in legend_battle, in the End, before the light stone is given, and when the professor can be
     * auto-triggered within 8 blocks.
     */
    private static void tryAutoStartEndScene(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!isPhaseActive(player, "legend_battle") || !Level.END.equals(player.level().dimension())
                || CIVPlayerDataManager.receivedChapter10LightStone.get(player)) {
            // Clearing the attempt lets the scene trigger again on a later approach. Only this
            // dialogue id is cancelled, so other queued scenes are kept.
            END_SCENE_DIALOGUE_ATTEMPTS.remove(playerId);
            cancelPendingDialogue(player, END_PROFESSOR_OPENING_DIALOGUE);
            return;
        }
        if (player.tickCount % 20 != 0) {
            return;
        }
        AbstractChapter10ActorEntity professor = findActor(player, Chapter10ActorRole.END_PROFESSOR, 24.0);
        if (!StoryDialogueTriggerUtils.canAutoTrigger(player, professor, END_SCENE_AUTO_DIALOGUE_RADIUS)) {
            END_SCENE_DIALOGUE_ATTEMPTS.remove(playerId);
            cancelPendingDialogue(player, END_PROFESSOR_OPENING_DIALOGUE);
            return;
        }
        // Any queued dialogue blocks the auto-start, so a handover already waiting is never
        // replaced by the opening scene.
        if (PENDING_DIALOGUES.containsKey(playerId) || DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        // Set.add returns false when the player is already recorded, so the scene is queued only
        // once until one of the reset paths above removes the entry.
        if (!END_SCENE_DIALOGUE_ATTEMPTS.add(playerId)) {
            return;
        }
        focus(player, professor);
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(Chapter10ActorRole.END_PROFESSOR,
                END_PROFESSOR_OPENING_DIALOGUE, CAMERA_DELAY_TICKS));
    }

    /**
     * Chooses an actor's tree from the player's current phase. Most roles fall back to the default
     * conversation id outside their phases. The lost-castle elites return null instead, and the
     * End Xiao always gets the default because her scene lines only arrive through queueDialogue.
     */
    public static String getActorDialogueId(ServerPlayer player, Chapter10ActorRole role) {
        return switch (role) {
            case HOST -> CIVEliteFourChapterSetup.isPhaseActive(player, "go_to_arena")
                    ? HOST_OPENING_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_challenge")
                    ? HOST_SELECTION_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_ceremony")
                    ? HOST_COMPLETE_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
            case STEEL, DRAGON, PSYCHIC, FLYING -> eliteDialogue(player, CIVEliteFourChapterSetup.Elite.fromRole(role));
            case LOST_CASTLE_STEEL, LOST_CASTLE_DRAGON, LOST_CASTLE_PSYCHIC, LOST_CASTLE_FLYING -> getLostCastleEliteDialogueId(player, role);
            case OUTSKIRTS_XIAO -> CIVEliteFourChapterSetup.isPhaseActive(player, "meet_outskirts_xiao")
                    ? RIVAL_INTRO_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "battle_rival")
                    ? RIVAL_REMATCH_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "rival_aftermath")
                    ? RIVAL_AFTERMATH_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
            // The debrief check comes first. During legend_battle the light stone flag decides
            // between the rematch prompt and the opening scene.
            case END_PROFESSOR -> CIVEliteFourChapterSetup.isPhaseActive(player, "end_debrief")
                    ? END_DEBRIEF_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "legend_battle")
                    ? CIVPlayerDataManager.receivedChapter10LightStone.get(player) ? LEGEND_REMATCH_DIALOGUE : END_PROFESSOR_OPENING_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
            case END_XIAO -> "incandescentveritycore:npc_default_conversation";
            case MERLIN -> CIVEliteFourChapterSetup.isPhaseActive(player, "merlin_battle")
                    ? MERLIN_REMATCH_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "legend_battle") && !CIVPlayerDataManager.receivedChapter10LightStone.get(player)
                    ? END_MERLIN_OPENING_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
            case SHADOW_ELITE_1, SHADOW_ELITE_2, SHADOW_ELITE_3 -> CIVEliteFourChapterSetup.shadowEliteDialogue(player, CIVEliteFourChapterSetup.ShadowElite.fromRole(role));
            case CHAMPION -> CIVEliteFourChapterSetup.isPhaseActive(player, "challenge_champion")
                    ? CHAMPION_INTRO_DIALOGUE
                    : CIVEliteFourChapterSetup.isPhaseActive(player, "hall_of_fame")
                    ? CHAMPION_VICTORY_DIALOGUE
                    : "incandescentveritycore:npc_default_conversation";
        };
    }

    /**
     * Returns the default id unless the challenge phase is active and this elite is the selected
     * one. A beaten selected elite returns its victory tree. Since finishEliteVictory clears the
     * selection, that only happens between the win and the continue choice.
     */
    private static String eliteDialogue(ServerPlayer player, CIVEliteFourChapterSetup.Elite elite) {
        if (elite == null || !CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_challenge") || elite != CIVEliteFourChapterSetup.selectedElite(player)) {
            return "incandescentveritycore:npc_default_conversation";
        } else {
            return elite.defeated().get(player) ? elite.victoryDialogue() : elite.introDialogue();
        }
    }

    private static String getLostCastleEliteDialogueId(ServerPlayer player, Chapter10ActorRole role) {
        return CIVEliteFourChapterSetup.isPhaseActive(player, "reach_dragonspiral") ? lostCastleEliteDialogueId(role) : null;
    }

    /**
     * Builds "incandescentveritycore:chapter10_lost_castle_" followed by the role's id, the same
     * id the lost-castle elite trees were registered under.
     */
    private static String lostCastleEliteDialogueId(Chapter10ActorRole role) {
        return CIVEliteFourChapterSetup.id("chapter10_lost_castle_" + role.id());
    }

    /**
     * Visibility needs a non-null actor and player, the overworld, and reach_dragonspiral. It does
     * not look at which of the four roles the actor has.
     */
    public static boolean isLostCastleEliteVisibleTo(AbstractChapter10ActorEntity actor, ServerPlayer player) {
        return actor != null
                && player != null
                && Level.OVERWORLD.equals(player.level().dimension())
                && CIVEliteFourChapterSetup.isPhaseActive(player, "reach_dragonspiral");
    }

    /**
     * Inside the elite's own phase, the defeated flag selects the victory tree and otherwise the
     * intro. Outside it, the default conversation is returned.
     */
    private static String shadowEliteDialogue(ServerPlayer player, CIVEliteFourChapterSetup.ShadowElite elite) {
        if (elite != null && CIVEliteFourChapterSetup.isPhaseActive(player, elite.phase())) {
            return elite.defeated().get(player) ? elite.victoryDialogueId() : elite.dialogueId();
        } else {
            return "incandescentveritycore:npc_default_conversation";
        }
    }

    /**
     * A host seen by a server player uses the live phase check in isHostDialogueVisibleNow. Every
     * other case reads the stored display flag, which refreshActorVisibility keeps current.
     */
    public static boolean isActorVisibleTo(AbstractChapter10ActorEntity actor, Player player) {
        if (actor.getRole() == Chapter10ActorRole.HOST && player instanceof ServerPlayer serverPlayer && CIVEliteFourChapterSetup.isHostDialogueVisibleNow(serverPlayer)) {
            return true;
        }
        return CIVEliteFourChapterSetup.visibilityFor(actor.getRole()).get(player);
    }

    /**
     * A pending elite victory dialogue hides the host during the three host phases, so only the
     * beaten elite's scene is shown.
     */
    private static boolean isHostDialogueVisibleNow(ServerPlayer player) {
        if (ELITE_VICTORY_DIALOGUES.containsKey(player.getUUID())) {
            return false;
        }
        return CIVEliteFourChapterSetup.isPhaseActive(player, "go_to_arena")
                || CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_challenge")
                || CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_ceremony");
    }

    /**
     * Recomputes every chapter display flag from quest state, the stored selection, ACTIVE_BATTLES
     * and ELITE_VICTORY_DIALOGUES. It uses raw phase checks, gated on the quest being active.
     */
    public static void refreshActorVisibility(ServerPlayer player) {
        boolean active = ArcQuestPlayerManager.getOrCreate(player).isQuestActive(CIVEliteFourChapterSetup.QUEST_ID);
        // When the quest is not active the selection is treated as null, so no elite flag can be
        // set through the selection term.
        CIVEliteFourChapterSetup.Elite selected = active ? CIVEliteFourChapterSetup.selectedElite(player) : null;
        boolean canSelectNextElite = active && CIVEliteFourChapterSetup.canSelectAnotherElite(player);
        boolean researchPhase = active && CIVEliteFourChapterSetup.isRawPhaseActive(player, "meet_research_xiao");
        CIVEliteFourChapterSetup.set(
                CIVPlayerDataManager.displayXiaoYao6ResearchInstitute,
                researchPhase || CIVRockGymChapterSetup.isXiaoYao6DialogueVisible(player),
                player
        );
        // Because && binds tighter than ||, the host shows in go_to_arena, in elite_four_ceremony,
        // or in elite_four_challenge only while another elite may be picked. The whole result is
        // false while a victory dialogue is pending.
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10HostLapilazCity,
                active && (CIVEliteFourChapterSetup.isRawPhaseActive(player, "go_to_arena")
                                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_ceremony")
                                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && canSelectNextElite)
                        && !ELITE_VICTORY_DIALOGUES.containsKey(player.getUUID()),
                player
        );
        // Because && binds tighter than ||, the trailing isEliteVictoryDialogueFor term alone
        // keeps the steel elite visible while its victory dialogue is pending, even after the
        // selection is cleared. The same layout holds for the three lines below.
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayEliteFourSteelLapilazCity,
                active && selected == CIVEliteFourChapterSetup.Elite.STEEL && CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.STEEL) || CIVEliteFourChapterSetup.isEliteVictoryDialogueFor(player, CIVEliteFourChapterSetup.Elite.STEEL),
                player
        );
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayEliteFourDragonLapilazCity,
                active && selected == CIVEliteFourChapterSetup.Elite.DRAGON && CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.DRAGON) || CIVEliteFourChapterSetup.isEliteVictoryDialogueFor(player, CIVEliteFourChapterSetup.Elite.DRAGON),
                player
        );
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayEliteFourPsychicLapilazCity,
                active && selected == CIVEliteFourChapterSetup.Elite.PSYCHIC && CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.PSYCHIC) || CIVEliteFourChapterSetup.isEliteVictoryDialogueFor(player, CIVEliteFourChapterSetup.Elite.PSYCHIC),
                player
        );
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayEliteFourFlyingLapilazCity,
                active && selected == CIVEliteFourChapterSetup.Elite.FLYING && CIVEliteFourChapterSetup.isRawPhaseActive(player, "elite_four_challenge") && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.FLYING) || CIVEliteFourChapterSetup.isEliteVictoryDialogueFor(player, CIVEliteFourChapterSetup.Elite.FLYING),
                player
        );
        // All four lost-castle elites share one flag value and are visible for the whole
        // reach_dragonspiral phase.
        boolean lostCastle = active && CIVEliteFourChapterSetup.isRawPhaseActive(player, "reach_dragonspiral");
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10LostCastleSteel, lostCastle, player);
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10LostCastleDragon, lostCastle, player);
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10LostCastlePsychic, lostCastle, player);
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10LostCastleFlying, lostCastle, player);
        // The outskirts Xiao is shown across the three rival phases and hidden while a RIVAL
        // battle is active.
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10OutskirtsXiaoYao,
                active && (CIVEliteFourChapterSetup.isRawPhaseActive(player, "meet_outskirts_xiao")
                                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "battle_rival")
                                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "rival_aftermath"))
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.OUTSKIRTS_XIAO),
                player
        );
        // The End cast shares the window from legend_battle through end_debrief. The lines below
        // then narrow it for each actor.
        boolean inEndStory = active
                && (CIVEliteFourChapterSetup.isRawPhaseActive(player, "legend_battle")
                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "merlin_battle")
                || CIVEliteFourChapterSetup.isRawPhaseActive(player, "end_debrief"));
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10EndProfessor, inEndStory, player);
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10EndXiaoYao, inEndStory && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.END_XIAO), player);
        // Merlin disappears for good once defeatedChapter10Merlin is set by finishMerlinScene, and
        // also while a LEGEND or MERLIN battle hides him.
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10EndMerlin,
                inEndStory
                        && !CIVPlayerDataManager.defeatedChapter10Merlin.get(player)
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.MERLIN),
                player
        );
        // Zekrom is hidden from merlin_battle onward, after Merlin's defeat, and during LEGEND or
        // MERLIN battles.
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10EndZekrom,
                inEndStory
                        && !CIVPlayerDataManager.defeatedChapter10Merlin.get(player)
                        && !CIVEliteFourChapterSetup.isRawPhaseActive(player, "merlin_battle")
                        && !CIVEliteFourChapterSetup.isChapter10ZekromHiddenForBattle(player),
                player
        );
        // Each shadow elite is visible only in its own phase, so beating one and moving on removes
        // it from view.
        CIVEliteFourChapterSetup.set(CIVPlayerDataManager.displayChapter10ShadowElite1,
                active
                        && CIVEliteFourChapterSetup.isRawPhaseActive(player, "shadow_elite_1")
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.SHADOW_ELITE_1),
                player
        );
        CIVEliteFourChapterSetup.set(
                CIVPlayerDataManager.displayChapter10ShadowElite2,
                active
                        && CIVEliteFourChapterSetup.isRawPhaseActive(player, "shadow_elite_2")
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.SHADOW_ELITE_2),
                player
        );
        CIVEliteFourChapterSetup.set(
                CIVPlayerDataManager.displayChapter10ShadowElite3,
                active
                        && CIVEliteFourChapterSetup.isRawPhaseActive(player, "shadow_elite_3")
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.SHADOW_ELITE_3),
                player
        );
        // The champion stays visible through both champion phases, except during the champion
        // battle.
        CIVEliteFourChapterSetup.set(
                CIVPlayerDataManager.displayChapter10ChampionLapilazCity,
                active
                        && (CIVEliteFourChapterSetup.isRawPhaseActive(player, "challenge_champion") || CIVEliteFourChapterSetup.isRawPhaseActive(player, "hall_of_fame"))
                        && !CIVEliteFourChapterSetup.isBattleSceneHidden(player, Chapter10ActorRole.CHAMPION),
                player
        );
    }

    /**
     * Tells whether the player's current battle stands in for this actor. LEGEND hides Merlin
     * because that battle is staged at his position. MERLIN hides both Merlin and the End Xiao. A
     * grunt battle hides no chapter actor, because grunts are a different entity class.
     */
    private static boolean isBattleSceneHidden(ServerPlayer player, Chapter10ActorRole role) {
        CIVEliteFourChapterSetup.ActiveBattle activeBattle = ACTIVE_BATTLES.get(player.getUUID());
        if (activeBattle == null) {
            return false;
        }
        return switch (activeBattle.kind()) {
            case STEEL, DRAGON, PSYCHIC, FLYING -> activeBattle.kind().elite().role() == role;
            case RIVAL -> role == Chapter10ActorRole.OUTSKIRTS_XIAO;
            case LEGEND -> role == Chapter10ActorRole.MERLIN;
            // fromBattleKind cannot return null for these three kinds, since each ShadowElite maps
            // to one of them.
            case SHADOW_ELITE_1, SHADOW_ELITE_2, SHADOW_ELITE_3 -> CIVEliteFourChapterSetup.ShadowElite.fromBattleKind(activeBattle.kind()).role() == role;
            case MERLIN -> role == Chapter10ActorRole.MERLIN || role == Chapter10ActorRole.END_XIAO;
            case CHAMPION -> role == Chapter10ActorRole.CHAMPION;
            case LOST_CASTLE_GRUNT -> false;
        };
    }

    private static boolean isChapter10ZekromHiddenForBattle(ServerPlayer player) {
        CIVEliteFourChapterSetup.ActiveBattle activeBattle = ACTIVE_BATTLES.get(player.getUUID());
        return activeBattle != null
                && (activeBattle.kind() == CIVEliteFourChapterSetup.BattleKind.LEGEND
                || activeBattle.kind() == CIVEliteFourChapterSetup.BattleKind.MERLIN);
    }

    /**
     * The switch covers every Chapter10ActorRole without a default, so adding a role breaks
     * compilation until it gets a flag here.
     */
    private static CIVPlayerDataManager.BoolData visibilityFor(Chapter10ActorRole role) {
        return switch (role) {
            case HOST -> CIVPlayerDataManager.displayChapter10HostLapilazCity;
            case STEEL -> CIVPlayerDataManager.displayEliteFourSteelLapilazCity;
            case DRAGON -> CIVPlayerDataManager.displayEliteFourDragonLapilazCity;
            case PSYCHIC -> CIVPlayerDataManager.displayEliteFourPsychicLapilazCity;
            case FLYING -> CIVPlayerDataManager.displayEliteFourFlyingLapilazCity;
            case LOST_CASTLE_STEEL -> CIVPlayerDataManager.displayChapter10LostCastleSteel;
            case LOST_CASTLE_DRAGON -> CIVPlayerDataManager.displayChapter10LostCastleDragon;
            case LOST_CASTLE_PSYCHIC -> CIVPlayerDataManager.displayChapter10LostCastlePsychic;
            case LOST_CASTLE_FLYING -> CIVPlayerDataManager.displayChapter10LostCastleFlying;
            case OUTSKIRTS_XIAO -> CIVPlayerDataManager.displayChapter10OutskirtsXiaoYao;
            case END_PROFESSOR -> CIVPlayerDataManager.displayChapter10EndProfessor;
            case END_XIAO -> CIVPlayerDataManager.displayChapter10EndXiaoYao;
            case MERLIN -> CIVPlayerDataManager.displayChapter10EndMerlin;
            case SHADOW_ELITE_1 -> CIVPlayerDataManager.displayChapter10ShadowElite1;
            case SHADOW_ELITE_2 -> CIVPlayerDataManager.displayChapter10ShadowElite2;
            case SHADOW_ELITE_3 -> CIVPlayerDataManager.displayChapter10ShadowElite3;
            case CHAMPION -> CIVPlayerDataManager.displayChapter10ChampionLapilazCity;
        };
    }

    /**
     * Writes only on change, so unchanged flags are not stored again on every refresh.
     */
    private static void set(CIVPlayerDataManager.BoolData data, boolean value, ServerPlayer player) {
        if (data.get(player) != value) {
            data.put(player, value);
        }
    }

    /**
     * Ignores the request outside the challenge phase and for elites already beaten. Otherwise it
     * writes the elite's id into the state tag, stores the tag back, and refreshes visibility so
     * the host hides and the elite appears.
     */
    private static void selectElite(ServerPlayer player, CIVEliteFourChapterSetup.Elite elite) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_challenge") || elite.defeated().get(player)) {
            return;
        }
        // state() returns a new tag when none is stored. Writing it back with putCompoundData is
        // what saves a first selection.
        CompoundTag state = CIVEliteFourChapterSetup.state(player);
        state.putString("selected_elite", elite.id());
        CIVPlayerDataManager.putCompoundData(player, "chapter10_state", state);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Acts only when this elite is the one selected, so a stale abandon choice cannot clear
     * another elite's selection.
     */
    private static void abandonElite(ServerPlayer player, CIVEliteFourChapterSetup.Elite elite) {
        if (CIVEliteFourChapterSetup.selectedElite(player) != elite) {
            return;
        }
        CIVEliteFourChapterSetup.clearSelectedElite(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * A missing entry matches no elite id, so the result is null, which the callers treat as no
     * selection.
     */
    private static CIVEliteFourChapterSetup.Elite selectedElite(ServerPlayer player) {
        return CIVEliteFourChapterSetup.Elite.fromId(CIVEliteFourChapterSetup.state(player).getString("selected_elite"));
    }

    /**
     * Another elite may be picked when none is selected or the selected one is already beaten.
     */
    private static boolean canSelectAnotherElite(ServerPlayer player) {
        CIVEliteFourChapterSetup.Elite selected = CIVEliteFourChapterSetup.selectedElite(player);
        return selected == null || selected.defeated().get(player);
    }

    /**
     * With no entry the map returns null, which never equals a real Elite, so the result is false.
     */
    private static boolean isEliteVictoryDialogueFor(ServerPlayer player, CIVEliteFourChapterSetup.Elite elite) {
        return elite == ELITE_VICTORY_DIALOGUES.get(player.getUUID());
    }

    /**
     * Returns the stored tag when present and a fresh empty one otherwise. Callers that change it
     * must write it back.
     */
    private static CompoundTag state(ServerPlayer player) {
        return CIVPlayerDataManager.containsData(player, "chapter10_state")
                ? CIVPlayerDataManager.getCompoundData(player, "chapter10_state")
                : new CompoundTag();
    }

    /**
     * Removes only the selection entry and leaves any other keys in the state tag.
     */
    private static void clearSelectedElite(ServerPlayer player) {
        CompoundTag state = CIVEliteFourChapterSetup.state(player);
        state.remove("selected_elite");
        CIVPlayerDataManager.putCompoundData(player, "chapter10_state", state);
    }

    /**
     * Gives one HM item and unlocks the hidden machine guide, at most once per player because of
     * the flag.
     */
    private static void giveIntroHiddenMachine(ServerPlayer player) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "meet_research_xiao")) {
            return;
        }
        if (!CIVPlayerDataManager.receivedChapter10IntroHm.get(player)) {
            CIVEliteFourChapterSetup.giveItem(player, CIVEliteFourChapterSetup.TM_HIDDEN_MACHINE, 1);
            CIVPlayerDataManager.receivedChapter10IntroHm.markTrue(player);
            CIVGuideUnlocks.grant(player, "hidden_machines");
        }
    }

    /**
     * Marks the Elite Four as beaten inside the level cap unlock notifier, starts the day-wait
     * timer that tickChampionWait polls, then completes the ceremony. A second call finds the
     * phase inactive and returns.
     */
    private static void startChampionWait(ServerPlayer player) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "elite_four_ceremony")) {
            return;
        }
        CIVLevelCapUnlockNotifier.runUnlock(player, () -> CIVPlayerDataManager.defeatedEliteFour.markTrue(player));
        CIVQuestDayWaitTimer.start(
                player,
                CIVPlayerDataManager.chapter10ChampionMessageReadyGameTime,
                CIVPlayerDataManager.chapter10ChampionMessageReadyDayTime
        );
        CIVEliteFourChapterSetup.completePhase(player, "elite_four_ceremony");
    }

    /**
     * Completes the meeting phase first so that battle_rival is active when scheduleBattle checks
     * RIVAL.phaseActive.
     */
    private static void startRivalBattlePhase(ServerPlayer player) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "meet_outskirts_xiao")) {
            return;
        }
        CIVEliteFourChapterSetup.completePhase(player, "meet_outskirts_xiao");
        CIVEliteFourChapterSetup.scheduleBattle(player, CIVEliteFourChapterSetup.BattleKind.RIVAL);
    }

    /**
     * Sets the display flag false directly as well as refreshing. With rival_aftermath completed,
     * the refresh also computes false.
     */
    private static void finishRivalAftermath(ServerPlayer player) {
        if (!CIVEliteFourChapterSetup.isPhaseActive(player, "rival_aftermath")) {
            return;
        }
        CIVEliteFourChapterSetup.completePhase(player, "rival_aftermath");
        CIVPlayerDataManager.displayChapter10OutskirtsXiaoYao.markFalse(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Not tied to any phase. The flag alone keeps this to one pendant.
     */
    private static void grantRivalPendant(ServerPlayer player) {
        if (!CIVPlayerDataManager.receivedChapter10RivalPendant.get(player)) {
            CIVEliteFourChapterSetup.giveItem(player, CIVEliteFourChapterSetup.RIVAL_PENDANT, 1);
            CIVPlayerDataManager.receivedChapter10RivalPendant.markTrue(player);
        }
    }

    /**
     * Creates a level 80 Pokémon from the story team helper and adds it to the party. The flag is
     * set only on success, so a later call tries again after a failure, which is logged.
     */
    private static void grantChampionTypeNull(ServerPlayer player) {
        if (CIVPlayerDataManager.receivedChapter10TypeNull.get(player)) {
            return;
        }
        Pokemon typeNull = CIVStoryTrainerTeams.create("typenull", 80);
        if (typeNull != null && addPokemonToPlayerStorage(player, typeNull)) {
            CIVPlayerDataManager.receivedChapter10TypeNull.markTrue(player);
            return;
        }
        CIVCoreMod.LOGGER.error("[Chapter10] Failed to add Type: Null to {}'s party", player.getName().getString());
    }

    /**
     * Looks up getParty(ServerPlayer) on the storage object and add(Pokemon) on the result at
     * runtime, and returns what add returns. Missing methods and exceptions thrown inside the
     * invoked methods both arrive as ReflectiveOperationException and give false.
     */
    private static boolean addPokemonToPlayerStorage(ServerPlayer player, Pokemon pokemon) {
        try {
            // The party store is reached reflectively
            Object party = Cobblemon.INSTANCE.getStorage().getClass()
                    .getMethod("getParty", ServerPlayer.class).invoke(Cobblemon.INSTANCE.getStorage(), player);
            return (Boolean) party.getClass().getMethod("add", Pokemon.class).invoke(party, pokemon);
        } catch (ReflectiveOperationException exception) {
            CIVCoreMod.LOGGER.error("[Chapter10] Failed to add a story Pokémon to {}'s party", player.getName().getString(), exception);
            return false;
        }
    }

    /**
     * Gives 12 ender eyes once, and only during ask_association.
     */
    private static void giveEnderEyes(ServerPlayer player) {
        if (!isPhaseActive(player, "ask_association")) {
            return;
        }
        if (!CIVPlayerDataManager.receivedChapter10EnderEyes.get(player)) {
            giveItem(player, ResourceLocation.withDefaultNamespace("ender_eye"), 12);
            CIVPlayerDataManager.receivedChapter10EnderEyes.markTrue(player);
        }
    }

    /**
     * Gives the light stone once during legend_battle. Its flag also switches the professor's
     * dialogue to the rematch prompt.
     */
    private static void giveLightStone(ServerPlayer player) {
        if (!isPhaseActive(player, "legend_battle")) {
            return;
        }
        if (!CIVPlayerDataManager.receivedChapter10LightStone.get(player)) {
            giveItem(player, LIGHT_STONE, 1);
            CIVPlayerDataManager.receivedChapter10LightStone.markTrue(player);
        }
    }

    /**
     * Runs in end_debrief after the Merlin victory chain. It gives the dark stone once, puffs
     * smoke at Merlin if he is within 48 blocks, marks him defeated so refreshActorVisibility
     * hides him and Zekrom, and queues the professor's debrief.
     */
    private static void finishMerlinScene(ServerPlayer player) {
        if (!isPhaseActive(player, "end_debrief")) {
            return;
        }
        if (!CIVPlayerDataManager.receivedChapter10DarkStone.get(player)) {
            giveItem(player, DARK_STONE, 1);
            CIVPlayerDataManager.receivedChapter10DarkStone.markTrue(player);
        }
        AbstractChapter10ActorEntity merlin = findActor(player, Chapter10ActorRole.MERLIN, 48.0D);
        if (merlin != null) {
            player.serverLevel().sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    merlin.getX(), merlin.getY() + 1.0D, merlin.getZ(), 48, 0.6D, 0.9D, 0.6D, 0.025D);
        }
        CIVPlayerDataManager.defeatedChapter10Merlin.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
        queueDialogue(player, Chapter10ActorRole.END_PROFESSOR, END_DEBRIEF_DIALOGUE);
    }

    /**
     * Completing end_debrief moves the quest to challenge_champion before the player is teleported
     * to the research institute.
     */
    private static void finishEndDebrief(ServerPlayer player) {
        if (!isPhaseActive(player, "end_debrief")) {
            return;
        }
        completePhase(player, "end_debrief");
        WorldUtils.teleportToResearchInstitute(player);
    }

    /**
     * The champion proof is granted in every case. Only players who did not pick the baby
     * difficulty are written to the server hall of fame record. For the others, the snapshot taken
     * at victory is cleared and a message is sent. The party packet goes out before the phase is
     * completed.
     */
    private static void completeHallOfFame(ServerPlayer player) {
        if (!isPhaseActive(player, "hall_of_fame")) {
            return;
        }
        boolean eligibleForServerRecord = !CIVPlayerDataManager.selectedBabyDifficulty.get(player);
        if (!eligibleForServerRecord) {
            player.sendSystemMessage(Component.translatable("message.incandescentveritycore.hall_of_fame.baby_blocked"));
        }
        grantChampionProof(player);
        if (eligibleForServerRecord) {
            CIVHallOfFameSavedData.get(player.server).recordChampion(player);
        } else {
            CIVHallOfFameSavedData.clearChampionVictorySnapshot(player);
        }
        PacketDistributor.sendToPlayer(player, HallOfFamePacket.fromParty(player));
        completePhase(player, "hall_of_fame");
    }

    /**
     * Adds the mark to every party Pokémon and makes it their active mark. The flag is set after
     * the loop, so a missing mark leaves it false and a later call can try again.
     */
    private static void grantChampionProof(ServerPlayer player) {
        if (CIVPlayerDataManager.grantedChampionProof.get(player)) {
            return;
        }
        Mark mark = Marks.getByIdentifier(CHAMPION_PROOF_MARK);
        if (mark == null) {
            CIVCoreMod.LOGGER.error("[Chapter10] Champion proof mark is unavailable: {}", CHAMPION_PROOF_MARK);
            return;
        }
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            pokemon.exchangeMark(mark, true);
            pokemon.setActiveMark(mark);
        }
        CIVPlayerDataManager.grantedChampionProof.markTrue(player);
    }

    /**
     * Removes the victory entry only if it still points at this elite. While the challenge is
     * running and the elite is beaten, it clears the selection and syncs progress, which can
     * complete the phase on the fourth win.
     */
    private static void finishEliteVictory(ServerPlayer player, Elite elite) {
        ELITE_VICTORY_DIALOGUES.remove(player.getUUID(), elite);
        if (isPhaseActive(player, "elite_four_challenge") && elite.defeated().get(player)) {
            clearSelectedElite(player);
            syncEliteFourProgress(player);
            CIVQuestEntityVisibility.refresh(player);
            return;
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Raises the challenge objective to the number of beaten elites and never lowers it. For
     * example, three defeated flags against a progress of 1 adds 2. Once it reaches 4, the quest
     * can move on to the ceremony.
     */
    private static void syncEliteFourProgress(ServerPlayer player) {
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        if (runtime == null || !runtime.isPhaseActive("elite_four_challenge")) {
            return;
        }
        int defeatedCount = 0;
        for (Elite elite : Elite.values()) {
            if (elite.defeated().get(player)) defeatedCount++;
        }
        int current = runtime.getObjectiveProgress("elite_four_challenge", 0);
        if (defeatedCount <= current) {
            return;
        }
        QuestProgressHandler.incrementObjective(player, QUEST_ID, "elite_four_challenge", 0, defeatedCount - current);
        // The phase cache is invalidated after the increment so later phase checks see a completed
        // objective.
        runtime.invalidatePhaseCache();
        QuestProgressHandler.syncToClient(player, QUEST_ID);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Does nothing outside the elite's own phase. Inside it, it sets the defeated flag and
     * notifies the objective that completes the phase.
     */
    private static void finishShadowEliteVictory(ServerPlayer player, ShadowElite elite) {
        if (!isPhaseActive(player, elite.phase())) {
            return;
        }
        elite.defeated().markTrue(player);
        QuestEventManager.notifyCustom(player, elite.objective());
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Non-champion battles carry a null format, and startBattle ignores the format for every kind
     * except CHAMPION.
     */
    private static void scheduleBattle(ServerPlayer player, BattleKind kind) {
        scheduleBattle(player, kind, null);
    }

    private static void scheduleChampionBattle(ServerPlayer player, BattleFormat format) {
        scheduleBattle(player, BattleKind.CHAMPION, format);
    }

    /**
     * Rejects kinds whose phase is inactive and players who already have a pending, active or
     * running battle. With a focus target it sends the focus and waits 28 ticks. Without one it
     * stores an unfocused request that keeps looking for a target every 10 ticks.
     */
    private static void scheduleBattle(ServerPlayer player, BattleKind kind, BattleFormat requestedFormat) {
        if (!kind.phaseActive(player)) {
            CIVCoreMod.LOGGER.warn("[Chapter10] Ignoring {} battle request outside its phase for {}",
                    kind, player.getName().getString());
            return;
        }
        UUID playerId = player.getUUID();
        if (PENDING_BATTLES.containsKey(playerId) || ACTIVE_BATTLES.containsKey(playerId)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        Entity focusTarget = findBattleFocusTarget(player, kind);
        if (focusTarget == null) {
            PENDING_BATTLES.put(playerId, PendingBattle.awaiting(kind, requestedFormat));
            return;
        }
        focus(player, focusTarget);
        PENDING_BATTLES.put(playerId, PendingBattle.focused(kind, requestedFormat, focusTarget.getUUID()));
    }

    /**
     * Moves a pending battle along once per tick: drop it if its phase ended, wait while the
     * player is busy, find or refocus the target, count down, check the team, and start. Each step
     * replaces the record conditionally, so a concurrent change is not overwritten.
     */
    private static void tickPendingBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattle pending = PENDING_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        // A request whose phase is over is dropped, for example a rival battle queued just before
        // the rival phase was completed.
        if (!pending.kind().phaseActive(player)) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        // The stored entity is tried first. If it is gone or no longer a valid target, a fresh
        // search by role, or by recorded grunt, picks a new one.
        Entity focusTarget = resolveBattleFocusTarget(player, pending.focusEntityId(), pending.kind());
        if (focusTarget == null) {
            focusTarget = findBattleFocusTarget(player, pending.kind());
        }
        if (focusTarget == null) {
            // With no target, the request returns to an unfocused 10-tick wait and keeps its
            // failure count.
            PENDING_BATTLES.replace(playerId, pending, pending.awaitTarget());
            return;
        }
        // A new or changed target gets a fresh focus and a full 28-tick countdown, so the camera
        // always settles on the entity that will actually fight.
        if (!pending.focused() || !focusTarget.getUUID().equals(pending.focusEntityId())) {
            focus(player, focusTarget);
            PENDING_BATTLES.replace(playerId, pending, pending.focus(focusTarget.getUUID()));
            return;
        }
        // Counting stops at 1. For example, a countdown of 28 is lowered 27 times, and the start
        // is attempted on the following tick.
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(playerId, pending, pending.tick());
            return;
        }
        // LEGEND is started with loaned Pokémon through startLoanBattle, so the player's own team
        // is not checked. For every other kind an ineligible team drops the request.
        if (pending.kind() != BattleKind.LEGEND
                && !StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        if (startBattle(player, pending.kind(), pending.requestedFormat())) {
            PENDING_BATTLES.remove(playerId, pending);
            return;
        }
        // A failed start waits 20 ticks before the next try. Failures 1, 5, 10 and so on are
        // logged.
        PendingBattle retry = pending.retry();
        PENDING_BATTLES.replace(playerId, pending, retry);
        // Log the first failure and then every fifth one
        if (retry.failedAttempts() == 1 || retry.failedAttempts() % 5 == 0) {
            CIVCoreMod.LOGGER.warn("[Chapter10] {} battle start failed for {} (attempt {}); retrying",
                    pending.kind(), player.getName().getString(), retry.failedAttempts());
        }
    }

    /**
     * Grunt battles use the grunt recorded in PENDING_GRUNT_TARGETS. Every other kind searches a
     * 96-block box for the nearest actor with the kind's focus role.
     */
    private static Entity findBattleFocusTarget(ServerPlayer player, BattleKind kind) {
        if (kind == BattleKind.LOST_CASTLE_GRUNT) {
            UUID targetId = PENDING_GRUNT_TARGETS.get(player.getUUID());
            Entity target = targetId == null ? null : player.serverLevel().getEntity(targetId);
            return isBattleFocusTarget(target, kind) ? target : null;
        }
        Chapter10ActorRole role = kind.focusRole();
        return role == null ? null : findActor(player, role, 96.0D);
    }

    /**
     * Returns null when no entity id was stored or when the entity is no longer a valid target for
     * this kind.
     */
    private static Entity resolveBattleFocusTarget(ServerPlayer player, UUID targetId, BattleKind kind) {
        if (targetId == null) return null;
        Entity target = player.serverLevel().getEntity(targetId);
        return isBattleFocusTarget(target, kind) ? target : null;
    }

    /**
     * Grunt targets must be grunt story actors. Every other kind needs a chapter actor whose role
     * equals the kind's focus role.
     */
    private static boolean isBattleFocusTarget(Entity target, BattleKind kind) {
        if (kind == BattleKind.LOST_CASTLE_GRUNT) {
            return target instanceof AbstractStoryDialogueActorEntity grunt && isLostCastleGrunt(grunt);
        }
        return target instanceof AbstractChapter10ActorEntity actor && actor.getRole() == kind.focusRole();
    }

	/**
	 * Clears any earlier temporary trainers, then records the ActiveBattle and refreshes
	 * visibility before spawning, so the scene actor is hidden first. Every kind then finds its
	 * scene actor, hides it, spawns and reserves trainers, and starts the battle. Each failure
	 * goes through failStart.
	 */
	private static boolean startBattle(ServerPlayer player, BattleKind kind, BattleFormat requestedFormat) {
		cleanupTemporaryActors(player.getUUID());
		StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
		List<NPCEntity> actors = new ArrayList<>();
		// The list is stored before anything spawns, so failStart's cleanup can find trainers
		// added partway through.
		TEMPORARY_ACTORS.put(player.getUUID(), actors);

		// Only grunt battles carry a source entity, taken from the target recorded when the grunt
		// dialogue's battle choice ran.
		UUID sourceTrainerId = kind == BattleKind.LOST_CASTLE_GRUNT ? PENDING_GRUNT_TARGETS.get(player.getUUID()) : null;
		ActiveBattle active = new ActiveBattle(kind, sourceTrainerId);
		// The entry has to exist before the battle starts, because canStartTrainerBattle checks
		// ACTIVE_BATTLES during the battle-start event.
		ACTIVE_BATTLES.put(player.getUUID(), active);
		CIVQuestEntityVisibility.refresh(player);

		boolean started;
		switch (kind) {
		case STEEL, DRAGON, PSYCHIC, FLYING -> {
			Elite elite = kind.elite();
			AbstractChapter10ActorEntity scene = findActor(player, elite.role(), 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			// Each elite trainer is spawned at level 75, at the block of the elite's scene actor.
			NPCEntity trainer = spawnTemporaryTrainer(player, elite.id(), scene.blockPosition(), 75);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			// The elite's base team is adjusted for the player's difficulty in
			// CIVEliteFourTeams.forDifficulty.
			List<Pokemon> team = elite.team(player);
			// The player is moved to the point mirrored from the elite's position across the host.
			// See elitePlayerBattlePosition.
			StoryTrainerUtils.teleportPlayerForBattle(player, elitePlayerBattlePosition(elite), trainer);
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, team, elite.translationKey(),
					"Elite Four " + elite.id(), BattleFormat.GEN_9_DOUBLES,
					StoryTrainerUtils.GymBattleGimmicks.Z_MOVES_MEGA_AND_DYNAMAX, true);
		}
		case RIVAL -> {
			AbstractChapter10ActorEntity scene = findActor(player, Chapter10ActorRole.OUTSKIRTS_XIAO, 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, "rival", scene.blockPosition(), 75);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, CIVEliteFourTeams.rival(player),
					"entity.incandescentveritycore.xiao_yao", "Chapter ten rival", BattleFormat.GEN_9_SINGLES,
					StoryTrainerUtils.GymBattleGimmicks.UNRESTRICTED);
		}
		case LEGEND -> {
			AbstractChapter10ActorEntity scene = findActor(player, Chapter10ActorRole.MERLIN, 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, "legend", scene.blockPosition(), 80);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			// The player fights with the Reshiram team loaned from CIVEliteFourTeams, against the
			// trainer's Zekrom team. cleanupPlayer discards temporary loan Pokémon.
			started = StoryTrainerUtils.startLoanBattle(player, CIVEliteFourTeams.reshiram(), trainer,
					CIVEliteFourTeams.zekrom(), "entity.incandescentveritycore.merlin", "Reshiram versus Zekrom");
		}
		case SHADOW_ELITE_1, SHADOW_ELITE_2, SHADOW_ELITE_3 -> {
			ShadowElite elite = ShadowElite.fromBattleKind(kind);
			AbstractChapter10ActorEntity scene = findActor(player, elite.role(), 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			// The trainer class id comes from ShadowElite.trainerClassId, for example the class
			// registered for "shadow_elite_2", and the level is 70.
			NPCEntity trainer = spawnTemporaryTrainer(player, elite.trainerClassId(), scene.blockPosition(), 70);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, elite.team(), elite.translationKey(),
					"Dragonspiral Shadow Team elite " + elite.id(), BattleFormat.GEN_9_SINGLES,
					StoryTrainerUtils.GymBattleGimmicks.MEGA_ONLY);
		}
		case MERLIN -> {
			AbstractChapter10ActorEntity merlinScene = findActor(player, Chapter10ActorRole.MERLIN, 48.0D);
			AbstractChapter10ActorEntity xiaoScene = findActor(player, Chapter10ActorRole.END_XIAO, 48.0D);
			if (merlinScene == null || xiaoScene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, merlinScene, xiaoScene)) {
				return failStart(player, active);
			}
			// Merlin and his partner both use the "merlin" trainer class. The partner stands one
			// block east of Merlin's scene position.
			NPCEntity merlin = spawnTemporaryTrainer(player, "merlin", merlinScene.blockPosition(), 80);
			NPCEntity xiao = spawnTemporaryTrainer(player, "partner", xiaoScene.blockPosition(), 80);
			NPCEntity merlinPartner = spawnTemporaryTrainer(player, "merlin",
					merlinScene.blockPosition().offset(1, 0, 0), 80);
			// Every trainer that did spawn goes into the list first, so failStart discards it.
			if (merlin != null) {
				actors.add(merlin);
			}
			if (xiao != null) {
				actors.add(xiao);
			}
			if (merlinPartner != null) {
				actors.add(merlinPartner);
			}
			// Any missing trainer fails the start. The ones that did spawn are already in the
			// list, so failStart discards them.
			if (merlin == null || xiao == null || merlinPartner == null) {
				return failStart(player, active);
			}
			if (!reserve(player, merlin, xiao, merlinPartner)) {
				return failStart(player, active);
			}
			// Xiao gets the first three partner Pokémon when there are at least three. Merlin's
			// team is split 0 to 3 and 3 to 6 when it has at least six. For example, a six-member
			// team gives each Merlin trainer three. Shorter lists give empty teams.
			List<Pokemon> partner = CIVEliteFourTeams.partner(player);
			List<Pokemon> ally = partner.size() < 3 ? List.of() : partner.subList(0, 3);
			List<Pokemon> merlinTeam = CIVEliteFourTeams.merlin();
			List<Pokemon> merlinFirstTeam = merlinTeam.size() < 6 ? List.of() : merlinTeam.subList(0, 3);
			List<Pokemon> merlinSecondTeam = merlinTeam.size() < 6 ? List.of() : merlinTeam.subList(3, 6);
			started = StoryTrainerUtils.startPartnerBossBattle(player, 3, xiao, ally, "entity.incandescentveritycore.xiao_yao",
					merlin, merlinFirstTeam, "entity.incandescentveritycore.merlin", merlinPartner, merlinSecondTeam,
					"Merlin partner battle");
		}
		case CHAMPION -> {
			AbstractChapter10ActorEntity scene = findActor(player, Chapter10ActorRole.CHAMPION, 48.0D);
			if (scene == null) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, "champion", scene.blockPosition(), 80);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			// The player is moved to the point mirrored from the champion's position across the
			// arena center. See championPlayerBattlePosition.
			StoryTrainerUtils.teleportPlayerForBattle(player, championPlayerBattlePosition(), trainer);
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, CIVEliteFourTeams.champion(player),
					"entity.incandescentveritycore.champion_prof_garlania", "League Champion",
					requestedFormat == BattleFormat.GEN_9_DOUBLES ? BattleFormat.GEN_9_DOUBLES : BattleFormat.GEN_9_SINGLES,
					StoryTrainerUtils.GymBattleGimmicks.UNRESTRICTED, true);
		}
		case LOST_CASTLE_GRUNT -> {
			// The grunt is looked up again by UUID, because it may have despawned or been replaced
			// since the dialogue.
			Entity entity = sourceTrainerId == null ? null : player.serverLevel().getEntity(sourceTrainerId);
			if (!(entity instanceof AbstractStoryDialogueActorEntity scene)
					|| !isLostCastleGrunt(scene)) {
				return failStart(player, active);
			}
			if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, scene)) {
				return failStart(player, active);
			}
			NPCEntity trainer = spawnTemporaryTrainer(player, "shadow_grunt", scene.blockPosition(), 75);
			if (trainer == null) {
				return failStart(player, active);
			}
			actors.add(trainer);
			if (!reserve(player, trainer)) {
				return failStart(player, active);
			}
			started = StoryTrainerUtils.startFormattedBattle(player, trainer, CIVEliteFourTeams.lostCastleShadowGrunt(),
					"entity.incandescentveritycore.shadow_grunt", "Dragonspiral lost-castle Shadow Team grunt",
					BattleFormat.GEN_9_SINGLES, StoryTrainerUtils.GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
		}
		default -> started = false;
		}
		// A battle that was not created still goes through failStart, which removes the
		// ActiveBattle and restores the hidden actors.
		if (!started) {
			return failStart(player, active);
		}
		// The grunt target is removed only if it still holds this grunt, so a newer target
		// recorded meanwhile is kept.
		if (kind == BattleKind.LOST_CASTLE_GRUNT) {
			PENDING_GRUNT_TARGETS.remove(player.getUUID(), sourceTrainerId);
		}
		// On success the list becomes immutable, and cleanupTemporaryActors discards it when the
		// battle ends.
		TEMPORARY_ACTORS.put(player.getUUID(), List.copyOf(actors));
		return true;
	}

	// The player stands opposite the trainer, mirrored across the host position.
	private static BlockPos elitePlayerBattlePosition(Elite elite) {
		// Mirrors the elite's position across the host on every axis. For example, host (0, 64, 0)
		// and trainer (5, 64, -3) place the player at (-5, 64, 3).
		BlockPos trainer = switch (elite) {
		case STEEL -> WorldUtils.eliteFourSteelLapilazCity;
		case DRAGON -> WorldUtils.eliteFourDragonLapilazCity;
		case PSYCHIC -> WorldUtils.eliteFourPsychicLapilazCity;
		case FLYING -> WorldUtils.eliteFourFlyingLapilazCity;
		};
		BlockPos host = WorldUtils.eliteFourHostLapilazCity;
		return new BlockPos(host.getX() * 2 - trainer.getX(), host.getY() * 2 - trainer.getY(),
				host.getZ() * 2 - trainer.getZ());
	}

	// The player stands opposite the champion, mirrored across the arena center.
	private static BlockPos championPlayerBattlePosition() {
		// Same mirroring across the arena center. For example, center (10, 70, 10) and champion
		// (10, 70, 20) place the player at (10, 70, 0).
		BlockPos trainer = WorldUtils.leagueChampionLapilazCity;
		BlockPos center = WorldUtils.eliteFourArenaCenterLapilazCity;
		return new BlockPos(center.getX() * 2 - trainer.getX(), center.getY() * 2 - trainer.getY(),
				center.getZ() * 2 - trainer.getZ());
	}

	/**
	 * Writes the owner tag on each trainer, then registers all of them in TRAINER_OWNERS. A false
	 * result makes startBattle fail the start.
	 */
	private static boolean reserve(ServerPlayer player, NPCEntity... actors) {
		for (NPCEntity actor : actors) {
			actor.getPersistentData().putUUID("civ_chapter10_owner", player.getUUID());
		}
		return StoryTrainerUtils.reserveTrainers(TRAINER_OWNERS, player, actors);
	}

	/**
	 * Removes the ActiveBattle only if it is this one, discards the spawned and owned trainers,
	 * brings back the hidden scene actors, and refreshes visibility. Always returns false, so
	 * callers can return its result directly.
	 */
	private static boolean failStart(ServerPlayer player, ActiveBattle active) {
		ACTIVE_BATTLES.remove(player.getUUID(), active);
		cleanupTemporaryActors(player.getUUID());
		StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
		StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
		CIVQuestEntityVisibility.refresh(player);
		return false;
	}

	/**
	 * Chapter trainers are NPCs whose class id is in the "incandescentveritycore" namespace and
	 * whose path starts with "chapter10_".
	 */
	public static boolean isChapterTrainer(NPCEntity npc) {
		return npc != null && npc.getNpc() != null
				&& npc.getNpc().getId().getNamespace().equals("incandescentveritycore")
				&& npc.getNpc().getId().getPath().startsWith("chapter10_");
	}

	/**
	 * NPCs without an owner tag are visible to everyone. Tagged ones are visible only to their
	 * owner.
	 */
	public static boolean isTemporaryTrainerVisibleTo(NPCEntity npc, UUID playerId) {
		return !npc.getPersistentData().hasUUID("civ_chapter10_owner")
				|| playerId.equals(npc.getPersistentData().getUUID("civ_chapter10_owner"));
	}

	/**
	 * Allows a chapter trainer battle only with exactly one player, who owns the trainer and has
	 * an active story battle. Any other chapter trainer battle gets false.
	 */
	public static boolean canStartTrainerBattle(BattleStartedEvent.Pre event, NPCEntity npc) {
		if (!isChapterTrainer(npc) || event.getBattle().getPlayers().size() != 1) {
			return false;
		}
		ServerPlayer player = event.getBattle().getPlayers().getFirst();
		return player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))
				&& ACTIVE_BATTLES.containsKey(player.getUUID());
	}

	/**
	 * Ignores battles that do not have exactly one player, or where the player has no active story
	 * battle or no owned trainer. The player has won when any winning actor lists their UUID.
	 */
	public static void handleTrainerBattleVictory(BattleVictoryEvent event) {
		if (event.getBattle().getPlayers().size() != 1) {
			return;
		}
		ServerPlayer player = event.getBattle().getPlayers().getFirst();
		ActiveBattle active = ACTIVE_BATTLES.get(player.getUUID());
		if (active == null || !containsOwnedTrainer(event.getBattle(), player)) {
			return;
		}
		boolean won = event.getWinners().stream().anyMatch(actor -> {
			for (UUID id : actor.getPlayerUUIDs()) {
				if (player.getUUID().equals(id)) {
					return true;
				}
			}
			return false;
		});
		finishBattle(player, active, won);
	}

	/**
	 * The flee event can name a player who is no longer online as an entity, which gives null
	 * here, and that case is skipped.
	 */
	public static void handleTrainerBattleFled(BattleFledEvent event) {
		var player = event.getPlayer().getEntity();
		if (player == null) {
			return;
		}
		ActiveBattle active = ACTIVE_BATTLES.get(player.getUUID());
		if (active != null && containsOwnedTrainer(event.getBattle(), player)) {
			finishBattle(player, active, false);
		}
	}

	/**
	 * Checks every battle actor that is an NPC trainer, and accepts the battle if any of them is
	 * owned by this player.
	 */
	private static boolean containsOwnedTrainer(PokemonBattle battle, ServerPlayer player) {
		for (Object actor : battle.getActors()) {
			NPCEntity npc = StoryTrainerUtils.getNpcTrainer(actor);
			if (npc != null && player.getUUID().equals(TRAINER_OWNERS.get(npc.getUUID()))) {
				return true;
			}
		}
		return false;
	}

    /**
     * Clears the battle and its trainers first, then handles the outcome by kind. Elite battles
     * return early after their own refresh. Every other kind queues its follow-up dialogue and
     * refreshes at the end.
     */
    private static void finishBattle(ServerPlayer player, ActiveBattle active, boolean won) {
        ACTIVE_BATTLES.remove(player.getUUID(), active);
        cleanupTemporaryActors(player.getUUID());
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        BattleKind kind = active.kind();
        if (kind.elite() != null) {
            Elite elite = kind.elite();
            if (won) {
                // The reward runs before syncEliteFourProgress because grantEliteReward is what
                // sets the defeated flag that the sync counts.
                grantEliteReward(player, elite);
                ELITE_VICTORY_DIALOGUES.put(player.getUUID(), elite);
                syncEliteFourProgress(player);
                queueDialogue(player, elite.role(), elite.victoryDialogue());
            } else {
                queueDialogue(player, elite.role(), elite.lossDialogue());
            }
            CIVQuestEntityVisibility.refresh(player);
            return;
        }

        switch (kind) {
            case RIVAL -> {
                // A win outside battle_rival is treated like a loss and queues the loss dialogue.
                if (won && isPhaseActive(player, "battle_rival")) {
                    QuestEventManager.notifyCustom(player, RIVAL_OBJECTIVE);
                    queueDialogue(player, Chapter10ActorRole.OUTSKIRTS_XIAO, RIVAL_AFTERMATH_DIALOGUE);
                } else {
                    queueDialogue(player, Chapter10ActorRole.OUTSKIRTS_XIAO, RIVAL_LOSS_DIALOGUE);
                }
            }
            case LEGEND -> {
                // A legend win sets its flag, notifies the objective that moves the quest to
                // merlin_battle, and hands the scene to Merlin.
                if (won && isPhaseActive(player, "legend_battle")) {
                    CIVPlayerDataManager.defeatedChapter10LegendBattle.markTrue(player);
                    QuestEventManager.notifyCustom(player, LEGEND_OBJECTIVE);
                    queueDialogue(player, Chapter10ActorRole.MERLIN, MERLIN_AFTER_LEGEND_DIALOGUE);
                } else {
                    queueDialogue(player, Chapter10ActorRole.END_PROFESSOR, LEGEND_REMATCH_DIALOGUE);
                }
            }
            case SHADOW_ELITE_1, SHADOW_ELITE_2, SHADOW_ELITE_3 -> {
                ShadowElite elite = ShadowElite.fromBattleKind(kind);
                // Only the dialogue is queued here. The defeated flag and objective wait for the
                // victory tree's continue choice.
                queueDialogue(player, elite.role(),
                        won ? elite.victoryDialogueId() : elite.lossDialogueId());
            }
            case MERLIN -> {
                if (won && isPhaseActive(player, "merlin_battle")) {
                    QuestEventManager.notifyCustom(player, MERLIN_OBJECTIVE);
                    queueDialogue(player, Chapter10ActorRole.MERLIN, MERLIN_DEFEATED_DIALOGUE);
                } else {
                    queueDialogue(player, Chapter10ActorRole.MERLIN, MERLIN_REMATCH_DIALOGUE);
                }
            }
            case CHAMPION -> {
                if (won && isPhaseActive(player, "challenge_champion")) {
                    // Records the champion milestone, snapshots the victory for the hall of fame,
                    // and unlocks the level cap. completeHallOfFame later records or clears that
                    // snapshot.
                    CIVAllHardClearTracker.recordFirstVictory(player,
                            CIVAllHardClearTracker.Milestone.CHAMPION);
                    CIVHallOfFameSavedData.captureChampionVictory(player);
                    CIVLevelCapUnlockNotifier.runUnlock(player, () ->
                            CIVPlayerDataManager.defeatedLeagueChampion.markTrue(player));
                    QuestEventManager.notifyCustom(player, CHAMPION_OBJECTIVE);
                    queueDialogue(player, Chapter10ActorRole.CHAMPION, CHAMPION_VICTORY_DIALOGUE);
                } else {
                    queueDialogue(player, Chapter10ActorRole.CHAMPION, CHAMPION_PLAYER_LOST_DIALOGUE);
                }
            }
            // A won grunt battle removes the grunt with a smoke puff. A loss, or a grunt that can
            // no longer be found, gives a 100-tick cooldown, which is 5 seconds at 20 ticks per
            // second.
            case LOST_CASTLE_GRUNT -> {
                Entity target = active.trainerId() == null
                        ? null
                        : player.serverLevel().getEntity(active.trainerId());
                if (won && target instanceof AbstractStoryDialogueActorEntity grunt && isLostCastleGrunt(grunt)) {
                    player.serverLevel().sendParticles(
                            ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            grunt.getX(), grunt.getY() + 1.0, grunt.getZ(),
                            36, 0.55, 0.8, 0.55, 0.02);
                    grunt.discard();
                } else {
                    // Short cooldown before the grunt can challenge the player again
                    GRUNT_TRIGGER_COOLDOWNS.put(player.getUUID(),
                            player.server.overworld().getGameTime() + 100L);
                }
            }
            default -> {
            }
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Runs once per elite because of the rewarded flag. It records the milestone, pays the Elite
     * Four money reward, gives the elite's item, and then sets both the rewarded and defeated
     * flags.
     */
    private static void grantEliteReward(ServerPlayer player, Elite elite) {
        if (elite.rewarded().get(player)) {
            return;
        }
        CIVAllHardClearTracker.Milestone milestone = switch (elite) {
            case STEEL -> CIVAllHardClearTracker.Milestone.STEEL_ELITE;
            case DRAGON -> CIVAllHardClearTracker.Milestone.DRAGON_ELITE;
            case PSYCHIC -> CIVAllHardClearTracker.Milestone.PSYCHIC_ELITE;
            case FLYING -> CIVAllHardClearTracker.Milestone.FLYING_ELITE;
        };
        CIVAllHardClearTracker.recordFirstVictory(player, milestone);
        CIVGymMoneyRewards.grantEliteFour(player);
        giveItem(player, elite.rewardItem(), 1);
        elite.rewarded().markTrue(player);
        elite.defeated().markTrue(player);
        CIVGuideUnlocks.grant(player, "hidden_machines");
    }

    /**
     * Waits while the player is busy and while the actor is not within 96 blocks. During those
     * waits the countdown does not move. A dialogue that fails to open stays queued and is tried
     * again.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        PendingDialogue pending = PENDING_DIALOGUES.get(player.getUUID());
        if (pending == null
                || DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        AbstractChapter10ActorEntity actor = findActor(player, pending.role(), 96.0);
        if (actor == null) {
            return;
        }
        if (pending.delayTicks() > 0) {
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        if (startDialogue(player, actor, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
        }
    }

    /**
     * Removes the pending dialogue only when it is the given id, leaving other queued handovers
     * alone.
     */
    private static void cancelPendingDialogue(ServerPlayer player, String dialogueId) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending != null && dialogueId.equals(pending.dialogueId())) {
            PENDING_DIALOGUES.remove(playerId, pending);
        }
    }

    /**
     * Sends a camera focus when the actor is near and always queues the dialogue, replacing any
     * older one. The dialogue opens later, once the actor can be found.
     */
    private static void queueDialogue(ServerPlayer player, Chapter10ActorRole role, String dialogueId) {
        AbstractChapter10ActorEntity actor = findActor(player, role, 96.0);
        if (actor != null) {
            focus(player, actor);
        }
        // Longer delay when the camera is focusing on a nearby actor
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(
                role, dialogueId, actor == null ? 2 : CAMERA_DELAY_TICKS));
    }

    /**
     * The packet names the entity by its network id, not its UUID, along with the value 24.
     */
    private static void focus(ServerPlayer player, Entity actor) {
        PacketDistributor.sendToPlayer(player,
                new StoryCameraFocusPacket(actor.getId(), 24));
    }

    /**
     * Returns false when no tree is registered under the id or when the session manager returns
     * null.
     */
    private static boolean startDialogue(ServerPlayer player, Entity actor,
                                         String dialogueId) {
        if (ArcQuestAPI.getDialogueTree(dialogueId) == null) {
            return false;
        }
        return DialogueSessionManager.INSTANCE
                .startDialogue(player, actor, dialogueId, new DialogueContext()) != null;
    }

    /**
     * Searches an axis-aligned box grown by radius on every side, not a sphere, and returns the
     * nearest match by squared distance, or null.
     */
    private static AbstractChapter10ActorEntity findActor(
            ServerPlayer player, Chapter10ActorRole role, double radius) {
        return player.serverLevel().getEntitiesOfClass(AbstractChapter10ActorEntity.class,
                        player.getBoundingBox().inflate(radius),
                        actor -> actor.getRole() == role)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * Maps a role name such as "champion" to a trainer class id through CIVEliteFourTeams.
     */
    private static NPCEntity spawnTemporaryTrainer(ServerPlayer player, String role, BlockPos pos, int level) {
        ResourceLocation classId = CIVEliteFourTeams.trainerClass(role);
        return spawnTemporaryTrainer(player, classId, pos, level);
    }

    /**
     * Returns null and logs if the class is not registered. Otherwise it spawns facing the
     * player's yaw and tags the trainer with its owner.
     */
    private static NPCEntity spawnTemporaryTrainer(ServerPlayer player, ResourceLocation classId,
                                                   BlockPos pos, int level) {
        NPCClass npcClass = NPCClasses.getByIdentifier(classId);
        if (npcClass == null) {
            CIVCoreMod.LOGGER.error("[Chapter10] Missing temporary NPC class {} (role={})",
                    classId, classId.getPath());
            return null;
        }
        NPCEntity npc = StoryTrainerUtils.spawnTemporaryBattleTrainer(
                player, npcClass, pos, player.getYRot(), level);
        if (npc != null) {
            npc.getPersistentData().putUUID("civ_chapter10_owner", player.getUUID());
        }
        return npc;
    }

    /**
     * Removes the player's list and discards the trainers still alive. Trainers that already died
     * are left alone.
     */
    private static void cleanupTemporaryActors(UUID playerId) {
        List<NPCEntity> actors = TEMPORARY_ACTORS.remove(playerId);
        if (actors != null) {
            actors.forEach(actor -> {
                if (actor.isAlive()) {
                    actor.discard();
                }
            });
        }
    }

    /**
     * Removes every per-player entry and every temporary trainer or loaned Pokémon, and restores
     * the hidden scene actors. TRAINER_OWNERS is cleared by discardOwnedTemporaryTrainers, since
     * it is keyed by trainer.
     */
    public static void cleanupPlayer(ServerPlayer player) {
        UUID playerId = player.getUUID();
        StoryTrainerUtils.discardTemporaryLoanPokemon(player);
        PENDING_BATTLES.remove(playerId);
        ACTIVE_BATTLES.remove(playerId);
        ELITE_VICTORY_DIALOGUES.remove(playerId);
        PENDING_DIALOGUES.remove(playerId);
        INITIAL_MESSAGE_DELAY.remove(playerId);
        END_SCENE_DIALOGUE_ATTEMPTS.remove(playerId);
        PENDING_GRUNT_TARGETS.remove(playerId);
        PENDING_GRUNT_DIALOGUES.remove(playerId);
        GRUNT_TRIGGER_COOLDOWNS.remove(playerId);
        cleanupTemporaryActors(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
    }

    /**
     * The item registry returns air for unknown ids, which is logged and skipped. A stack that
     * does not fit in the inventory is dropped at the player.
     */
    private static void giveItem(ServerPlayer player, ResourceLocation id, int count) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[Chapter10] Reward item is unavailable: {}", id);
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Uses isPhaseActive, which includes the CIVQuestTracking check, before forcing completion and
     * refreshing visibility.
     */
    private static void completePhase(ServerPlayer player, String phase) {
        if (!isPhaseActive(player, phase)) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, QUEST_ID, phase);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Same as completePhase but checks only the raw phase. It is used by the tick-driven steps.
     */
    private static void completeRawPhase(ServerPlayer player, String phase) {
        if (!isRawPhaseActive(player, phase)) {
            return;
        }
        QuestProgressHandler.forceCompletePhase(player, QUEST_ID, phase);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * A phase counts as active only when CIVQuestTracking allows progress on the quest and the
     * runtime reports the phase active.
     */
    public static boolean isPhaseActive(ServerPlayer player, String phase) {
        return CIVQuestTracking.canProgress(player, QUEST_ID) && isRawPhaseActive(player, phase);
    }

    /**
     * Returns false when the quest is not in the player's active quests.
     */
    private static boolean isRawPhaseActive(ServerPlayer player, String phase) {
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phase);
    }

    private static PhaseBuilder phase(String phase, ResourceLocation objective) {
        return phase(phase, objective, 1);
    }

    /**
     * Builds translation keys from the phase id. For example, "go_to_arena" gives
     * "quest.incandescentveritycore.chapter10.go_to_arena.name", with matching description and
     * objective keys.
     */
    private static PhaseBuilder phase(String phase, ResourceLocation objective, int count) {
        return PhaseBuilder.create(phase)
                .displayName(QuestText.translatable(
                        "quest.incandescentveritycore.chapter10." + phase + ".name"))
                .description(QuestText.translatable(
                        "quest.incandescentveritycore.chapter10." + phase + ".description"))
                .historyImage(historyImage(phase))
                .objective(ObjectiveBuilder
                        .custom(objective, count)
                        .display(QuestText.translatable(
                                "quest.incandescentveritycore.chapter10." + phase + ".objective")));
    }

    /**
     * For example, "hall_of_fame" gives
     * "textures/quest/history_image/main/chapter10_elite_four_champion/hall_of_fame.png".
     */
    private static ResourceLocation historyImage(String phaseId) {
        return resource("textures/quest/history_image/main/chapter10_elite_four_champion/"
                + phaseId + ".png");
    }

    private static MarkSpec researchMarker(String path, BlockPos pos) {
        return marker(path, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, pos);
    }

    private static MarkSpec lapilazMarker(String path, BlockPos pos) {
        return marker(path, CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, pos);
    }

    /**
     * The marker is active only while this elite is the selected one in the challenge phase.
     */
    private static MarkSpec eliteFourTrainerMarker(Elite elite) {
        return lapilazMarker("elite_four_" + elite.id(), elitePosition(elite),
                (player, data) -> isPhaseActive(player, "elite_four_challenge")
                        && selectedElite(player) == elite);
    }

    private static BlockPos elitePosition(Elite elite) {
        return switch (elite) {
            case STEEL -> WorldUtils.eliteFourSteelLapilazCity;
            case DRAGON -> WorldUtils.eliteFourDragonLapilazCity;
            case PSYCHIC -> WorldUtils.eliteFourPsychicLapilazCity;
            case FLYING -> WorldUtils.eliteFourFlyingLapilazCity;
        };
    }

    /**
     * The host marker is active only while no elite is selected during the challenge.
     */
    private static MarkSpec eliteFourHostMarker() {
        return lapilazMarker("elite_four_host", WorldUtils.eliteFourHostLapilazCity,
                (player, data) -> isPhaseActive(player, "elite_four_challenge")
                        && selectedElite(player) == null);
    }

    private static MarkSpec endMarker(String path, BlockPos pos) {
        return marker(path, Level.END, pos);
    }

    /**
     * Places the marker two blocks above the given position, using MarkSpec.of's default settings.
     */
    private static MarkSpec marker(String path,
                                   ResourceKey<Level> dimension,
                                   BlockPos pos) {
        BlockPos markerPos = pos.above(2);
        return MarkSpec.of("marker.incandescentveritycore.chapter10." + path,
                new MarkableObject.DimensionPos(dimension,
                        markerPos.getX(), markerPos.getY(), markerPos.getZ()));
    }

    /**
     * Same placement two blocks up, but with a caller-supplied activation, QUEST_OBJECTIVE type,
     * and the explicit settings written here.
     */
    private static MarkSpec lapilazMarker(String path, BlockPos pos, MarkActivation activateWhen) {
        BlockPos markerPos = pos.above(2);
        return new MarkSpec(
                "marker.incandescentveritycore.chapter10." + path,
                new MarkableObject.DimensionPos(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                        markerPos.getX(), markerPos.getY(), markerPos.getZ()),
                activateWhen,
                MarkActivations.never(),
                QuestMarkerType.QUEST_OBJECTIVE,
                0,
                256,
                20,
                true,
                false,
                Map.of());
    }

    /**
     * For example, tr("research_1") gives the key
     * "dialogue.incandescentveritycore.chapter10.research_1".
     */
    private static DialogueText tr(String path, DialogueText.DialogueArg... args) {
        return DialogueText.translatable(
                "dialogue.incandescentveritycore.chapter10." + path, args);
    }

    /**
     * For example, say("research_1") gives "incandescentveritycore:dialogue/chapter10/research_1".
     */
    private static String say(String path) {
        return id("dialogue/chapter10/" + path);
    }

    private static DialogueText xiao() {
        return DialogueText.translatable("entity.incandescentveritycore.xiao_yao");
    }

    private static DialogueText host() {
        return DialogueText.translatable("entity.incandescentveritycore.league_host");
    }

    private static DialogueText professor() {
        return DialogueText.translatable("entity.incandescentveritycore.prof_garlania");
    }

    private static DialogueText merlin() {
        return DialogueText.translatable("entity.incandescentveritycore.merlin");
    }

    private static DialogueText champion() {
        return DialogueText.translatable("entity.incandescentveritycore.champion_prof_garlania");
    }

    private static DialogueText league() {
        return DialogueText.translatable("dialogue.incandescentveritycore.chapter10.speaker.league");
    }

    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.narrator");
    }

    // 200 per Han character, at least 1000.
    private static int delayFor(String text) {
        // Only code points in the Han script are counted, so punctuation and other letters add
        // nothing. For example, 3 Han characters give 600, which is raised to 1000, and 12 give
        // 2400.
        long han = text.codePoints()
                .filter(codePoint -> Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN)
                .count();
        return (int) Math.max(1000L, han * 200L);
    }

    private static ResourceLocation itemId(String path) {
        return ResourceLocation.fromNamespaceAndPath("horizoncobblemonitems", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Links each elite's id, actor role, battle kind, defeated and rewarded flags, reward item,
     * and speaker key. The last two strings are passed to delayFor only to size node delays. The
     * steel and psychic elites share the same reward item.
     */
    private enum Elite {
        STEEL("steel", Chapter10ActorRole.STEEL, BattleKind.STEEL, CIVPlayerDataManager.defeatedEliteFourSteel,
                CIVPlayerDataManager.receivedEliteFourSteelReward, TUTOR_HIDDEN_MACHINE,
                "entity.incandescentveritycore.elite_four_steel",
                "本小姐闪亮登场！钢系宝可梦虽然硬邦邦的，我可是一等一的温柔。准备好迎接这场含金量十足的对战了吗？",
                "天呐，你竟然打穿了本小姐昂贵的钢铁防线？不过打得真漂亮，这是你应得的胜利！"),
        DRAGON("dragon", Chapter10ActorRole.DRAGON, BattleKind.DRAGON, CIVPlayerDataManager.defeatedEliteFourDragon,
                CIVPlayerDataManager.receivedEliteFourDragonReward, LEGACY_HIDDEN_MACHINE,
                "entity.incandescentveritycore.elite_four_dragon",
                "哈哈！你身上的气势不错！在龙威之下可别吓得腿软。用尽全力击碎我，或者成为龙爪下的灰烬！",
                "这种震颤感……我的龙竟然被击败了！太棒了，这场败北彻底点燃了我的灵魂！"),
        PSYCHIC("psychic", Chapter10ActorRole.PSYCHIC, BattleKind.PSYCHIC, CIVPlayerDataManager.defeatedEliteFourPsychic,
                CIVPlayerDataManager.receivedEliteFourPsychicReward, TUTOR_HIDDEN_MACHINE,
                "entity.incandescentveritycore.elite_four_psychic",
                "你的来意，我和宝可梦早已看清。语言在精神交锋前显得苍白，用你的信念击碎眼前的迷雾吧。",
                "了不起。你的决心宛如刺破黑暗的强光，连超能力也无法阻挡。带上这份信念继续向前吧。"),
        FLYING("flying", Chapter10ActorRole.FLYING, BattleKind.FLYING, CIVPlayerDataManager.defeatedEliteFourFlying,
                CIVPlayerDataManager.receivedEliteFourFlyingReward, EGG_HIDDEN_MACHINE,
                "entity.incandescentveritycore.elite_four_flying",
                "哟，这不是上次的挑战者嘛！又见面啦！本大小姐现在可是飞行系天王，准备好迎接狂风了吗？",
                "呜哇！你竟然把本天王击落了！一定是今天的气流不利！拿去，这是你应得的奖励。还有，请替我向家里的执事保密我的飞行路线！");

        private final String id;
        private final Chapter10ActorRole role;
        private final BattleKind battleKind;
        private final CIVPlayerDataManager.BoolData defeated;
        private final CIVPlayerDataManager.BoolData rewarded;
        private final ResourceLocation rewardItem;
        private final String translationKey;
        private final String introDelayText;
        private final String defeatedDelayText;

        Elite(String id, Chapter10ActorRole role, BattleKind battleKind, CIVPlayerDataManager.BoolData defeated,
              CIVPlayerDataManager.BoolData rewarded, ResourceLocation rewardItem, String translationKey,
              String introDelayText, String defeatedDelayText) {
            this.id = id;
            this.role = role;
            this.battleKind = battleKind;
            this.defeated = defeated;
            this.rewarded = rewarded;
            this.rewardItem = rewardItem;
            this.translationKey = translationKey;
            this.introDelayText = introDelayText;
            this.defeatedDelayText = defeatedDelayText;
        }

        String id() {
            return id;
        }

        Chapter10ActorRole role() {
            return role;
        }

        BattleKind battleKind() {
            return battleKind;
        }

        CIVPlayerDataManager.BoolData defeated() {
            return defeated;
        }

        CIVPlayerDataManager.BoolData rewarded() {
            return rewarded;
        }

        ResourceLocation rewardItem() {
            return rewardItem;
        }

        String translationKey() {
            return translationKey;
        }

        String introDelayText() {
            return introDelayText;
        }

        String defeatedDelayText() {
            return defeatedDelayText;
        }

        DialogueText speaker() {
            return DialogueText.translatable(translationKey);
        }

        /**
         * For example, STEEL gives "incandescentveritycore:chapter10_elite_steel_intro". The
         * rematch, loss and victory ids follow the same pattern.
         */
        String introDialogue() {
            return CIVEliteFourChapterSetup.id("chapter10_elite_" + id + "_intro");
        }

        String rematchDialogue() {
            return CIVEliteFourChapterSetup.id("chapter10_elite_" + id + "_rematch");
        }

        String lossDialogue() {
            return CIVEliteFourChapterSetup.id("chapter10_elite_" + id + "_player_lost");
        }

        String victoryDialogue() {
            return CIVEliteFourChapterSetup.id("chapter10_elite_" + id + "_defeated");
        }

        /**
         * Picks the elite's base team, then lets CIVEliteFourTeams.forDifficulty adjust it by id
         * for the player's difficulty.
         */
        List<Pokemon> team(ServerPlayer player) {
            List<Pokemon> normal = switch (this) {
                case STEEL -> CIVEliteFourTeams.steel();
                case DRAGON -> CIVEliteFourTeams.dragon();
                case PSYCHIC -> CIVEliteFourTeams.psychic();
                case FLYING -> CIVEliteFourTeams.flying();
            };
            return CIVEliteFourTeams.forDifficulty(player, id, normal);
        }

        /**
         * Returns null for any string that is not one of the four ids.
         */
        static Elite fromId(String id) {
            for (Elite elite : values()) {
                if (elite.id.equals(id)) {
                    return elite;
                }
            }
            return null;
        }

        static Elite fromRole(Chapter10ActorRole role) {
            for (Elite elite : values()) {
                if (elite.role == role) {
                    return elite;
                }
            }
            return null;
        }
    }

    /**
     * Each kind names one story battle. The switches below and in startBattle and finishBattle
     * cover every kind.
     */
    private enum BattleKind {
        STEEL,
        DRAGON,
        PSYCHIC,
        FLYING,
        RIVAL,
        LEGEND,
        SHADOW_ELITE_1,
        SHADOW_ELITE_2,
        SHADOW_ELITE_3,
        MERLIN,
        CHAMPION,
        LOST_CASTLE_GRUNT;

        /**
         * Returns null for non-elite kinds. finishBattle uses that to tell elite battles from the
         * rest.
         */
        Elite elite() {
            return switch (this) {
                case STEEL -> Elite.STEEL;
                case DRAGON -> Elite.DRAGON;
                case PSYCHIC -> Elite.PSYCHIC;
                case FLYING -> Elite.FLYING;
                default -> null;
            };
        }

        /**
         * LEGEND and MERLIN both focus on Merlin. Grunt battles have no role, because their target
         * comes from PENDING_GRUNT_TARGETS.
         */
        Chapter10ActorRole focusRole() {
            return switch (this) {
                case STEEL -> Chapter10ActorRole.STEEL;
                case DRAGON -> Chapter10ActorRole.DRAGON;
                case PSYCHIC -> Chapter10ActorRole.PSYCHIC;
                case FLYING -> Chapter10ActorRole.FLYING;
                case RIVAL -> Chapter10ActorRole.OUTSKIRTS_XIAO;
                case LEGEND, MERLIN -> Chapter10ActorRole.MERLIN;
                case SHADOW_ELITE_1 -> Chapter10ActorRole.SHADOW_ELITE_1;
                case SHADOW_ELITE_2 -> Chapter10ActorRole.SHADOW_ELITE_2;
                case SHADOW_ELITE_3 -> Chapter10ActorRole.SHADOW_ELITE_3;
                case CHAMPION -> Chapter10ActorRole.CHAMPION;
                case LOST_CASTLE_GRUNT -> null;
            };
        }

        /**
         * Elite battles need the challenge phase, this elite selected, and the elite not yet
         * beaten. This is why a battle against a beaten elite is rejected.
         */
        boolean phaseActive(ServerPlayer player) {
            return switch (this) {
                case STEEL, DRAGON, PSYCHIC, FLYING -> isPhaseActive(player, "elite_four_challenge")
                        && selectedElite(player) == elite()
                        && !elite().defeated().get(player);
                case RIVAL -> isPhaseActive(player, "battle_rival");
                case LEGEND -> isPhaseActive(player, "legend_battle");
                case SHADOW_ELITE_1 -> isPhaseActive(player, ShadowElite.ONE.phase());
                case SHADOW_ELITE_2 -> isPhaseActive(player, ShadowElite.TWO.phase());
                case SHADOW_ELITE_3 -> isPhaseActive(player, ShadowElite.THREE.phase());
                case MERLIN -> isPhaseActive(player, "merlin_battle");
                case CHAMPION -> isPhaseActive(player, "challenge_champion");
                // Grunt battles also need a recorded grunt target, so they cannot be scheduled
                // without going through the grunt dialogue.
                case LOST_CASTLE_GRUNT -> isPhaseActive(player, "reach_dragonspiral")
                        && PENDING_GRUNT_TARGETS.containsKey(player.getUUID());
            };
        }
    }

    /**
     * Links each shadow elite's id, actor role, phase, objective, defeated flag and battle kind.
     * All three share one speaker key and the same delay texts.
     */
    private enum ShadowElite {
        ONE("1", Chapter10ActorRole.SHADOW_ELITE_1, "shadow_elite_1", SHADOW_ELITE_1_OBJECTIVE,
                CIVPlayerDataManager.defeatedChapter10ShadowElite1, BattleKind.SHADOW_ELITE_1),
        TWO("2", Chapter10ActorRole.SHADOW_ELITE_2, "shadow_elite_2", SHADOW_ELITE_2_OBJECTIVE,
                CIVPlayerDataManager.defeatedChapter10ShadowElite2, BattleKind.SHADOW_ELITE_2),
        THREE("3", Chapter10ActorRole.SHADOW_ELITE_3, "shadow_elite_3", SHADOW_ELITE_3_OBJECTIVE,
                CIVPlayerDataManager.defeatedChapter10ShadowElite3, BattleKind.SHADOW_ELITE_3);

        private final String id;
        private final Chapter10ActorRole role;
        private final String phase;
        private final ResourceLocation objective;
        private final CIVPlayerDataManager.BoolData defeated;
        private final BattleKind battleKind;

        ShadowElite(String id, Chapter10ActorRole role, String phase, ResourceLocation objective,
                    CIVPlayerDataManager.BoolData defeated, BattleKind battleKind) {
            this.id = id;
            this.role = role;
            this.phase = phase;
            this.objective = objective;
            this.defeated = defeated;
            this.battleKind = battleKind;
        }

        String id() {
            return id;
        }

        /**
         * For example, TWO gives the trainer class for "shadow_elite_2".
         */
        ResourceLocation trainerClassId() {
            return CIVEliteFourTeams.trainerClass("shadow_elite_" + id);
        }

        List<Pokemon> team() {
            return switch (this) {
                case ONE -> CIVEliteFourTeams.shadowEliteOne();
                case TWO -> CIVEliteFourTeams.shadowEliteTwo();
                case THREE -> CIVEliteFourTeams.shadowEliteThree();
            };
        }

        Chapter10ActorRole role() {
            return role;
        }

        String phase() {
            return phase;
        }

        ResourceLocation objective() {
            return objective;
        }

        CIVPlayerDataManager.BoolData defeated() {
            return defeated;
        }

        BattleKind battleKind() {
            return battleKind;
        }

        DialogueText speaker() {
            return DialogueText.translatable("entity.incandescentveritycore.shadow_elite");
        }

        String translationKey() {
            return "entity.incandescentveritycore.shadow_elite";
        }

        String dialogueId() {
            return CIVEliteFourChapterSetup.id("chapter10_shadow_elite_" + id);
        }

        String lossDialogueId() {
            return CIVEliteFourChapterSetup.id("chapter10_shadow_elite_" + id + "_player_lost");
        }

        String victoryDialogueId() {
            return CIVEliteFourChapterSetup.id("chapter10_shadow_elite_" + id + "_defeated");
        }

        String introPath() {
            return "shadow_elite_" + id + "_intro";
        }

        String lossPath() {
            return "shadow_elite_" + id + "_player_lost";
        }

        /**
         * ONE uses the key "shadow_elite_1_defeated_hostile". TWO and THREE use
         * "shadow_elite_<id>_defeated".
         */
        String victoryPath() {
            return id.equals("1") ? "shadow_elite_1_defeated_hostile" : "shadow_elite_" + id + "_defeated";
        }

        /**
         * This same text sizes the intro delay for all three shadow elites, and victoryDelayText
         * does the same for their victory nodes.
         */
        String introDelayText() {
            return "休想阻止老大的计划！想通过这里，先从我和伙伴们身上踏过去吧！";
        }

        String victoryDelayText() {
            return "可恶……看来你确实有两下子。继续前进吧，但前面的阻碍只会更加危险！";
        }

        static ShadowElite fromRole(Chapter10ActorRole role) {
            for (ShadowElite elite : values()) {
                if (elite.role == role) {
                    return elite;
                }
            }
            return null;
        }

        static ShadowElite fromBattleKind(BattleKind kind) {
            for (ShadowElite elite : values()) {
                if (elite.battleKind == kind) {
                    return elite;
                }
            }
            return null;
        }
    }

    /**
     * remainingTicks counts down to the start attempt, and focused tells whether a camera focus
     * was sent for focusEntityId. failedAttempts only grows, through retry. An awaiting record
     * waits 10 ticks with no target.
     */
    private record PendingBattle(BattleKind kind, BattleFormat requestedFormat, UUID focusEntityId,
                                 int remainingTicks, boolean focused, int failedAttempts) {
        static PendingBattle awaiting(BattleKind kind, BattleFormat requestedFormat) {
            return new PendingBattle(kind, requestedFormat, null, 10, false, 0);
        }

        static PendingBattle focused(BattleKind kind, BattleFormat requestedFormat, UUID focusEntityId) {
            // Focused on a known entity means CAMERA_DELAY_TICKS, and attempts start at 0.
            return new PendingBattle(kind, requestedFormat, focusEntityId, CAMERA_DELAY_TICKS, true, 0);
        }

        /**
         * Drops the target and returns to the 10-tick unfocused wait, keeping the failure count
         * for logging.
         */
        PendingBattle awaitTarget() {
            return new PendingBattle(this.kind, this.requestedFormat, null, 10, false, this.failedAttempts);
        }

        /**
         * A newly focused target restarts the full 28-tick countdown.
         */
        PendingBattle focus(UUID entityId) {
            return new PendingBattle(this.kind, this.requestedFormat, entityId, CAMERA_DELAY_TICKS, true, this.failedAttempts);
        }

        PendingBattle tick() {
            return new PendingBattle(this.kind, this.requestedFormat, this.focusEntityId, this.remainingTicks - 1, this.focused, this.failedAttempts);
        }

        /**
         * Waits 20 ticks before the next start attempt and counts one more failure.
         */
        PendingBattle retry() {
            return new PendingBattle(this.kind, this.requestedFormat, this.focusEntityId, 20, this.focused, this.failedAttempts + 1);
        }
    }

}
