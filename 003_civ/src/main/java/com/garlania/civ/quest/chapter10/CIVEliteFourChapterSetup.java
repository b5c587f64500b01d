package com.garlania.civ.quest.chapter10;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestMarkerResolvers;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.util.WorldUtils;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questmarker.api.MarkActivations;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerType;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Registers the chapter 10 Elite Four and Champion quest, its follow-up quest and their dialogues.
 * Runtime state lives in static maps keyed by UUID, so entries persist across sessions until
 * removed.
 */
public final class CIVEliteFourChapterSetup {
    public static final String QUEST_ID = id("chapter10_elite_four_champion");
    public static final String TO_BE_CONTINUED_QUEST_ID = id("to_be_continued");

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

    public static final ResourceLocation CHAMPION_PROOF_MARK = resource("champion_proof");

    /**
     * Phase ids must match the thenGoTo targets and the completion target phase exactly.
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
     * Objective ids, one per phase. AWAIT_NEXT_LEGEND_OBJECTIVE belongs to the follow-up quest.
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
    private static final ResourceLocation AWAIT_NEXT_LEGEND_OBJECTIVE =
            resource("to_be_continued_await_next_legend");

    private static final ResourceLocation CHAPTER_SPLASH = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore",
            "textures/quest/splash/elite_four.png"
    );

    /**
     * Item ids used as rewards. The stone ids come from another mod's namespace, so these rewards
     * depend on that mod's items existing.
     */
    private static final ResourceLocation TM_HIDDEN_MACHINE = itemId("tm_hidden_machine");
    private static final ResourceLocation TUTOR_HIDDEN_MACHINE = itemId("tutor_hidden_machine");
    private static final ResourceLocation LEGACY_HIDDEN_MACHINE = itemId("legacy_hidden_machine");
    private static final ResourceLocation EGG_HIDDEN_MACHINE = itemId("egg_hidden_machine");
    private static final ResourceLocation LIGHT_STONE = ResourceLocation.fromNamespaceAndPath(
            "legendarymonuments",
            "lightstone"
    );
    private static final ResourceLocation DARK_STONE = ResourceLocation.fromNamespaceAndPath(
            "legendarymonuments",
            "darkstone"
    );
    private static final ResourceLocation RIVAL_PENDANT = ResourceLocation.fromNamespaceAndPath(
            "mega_showdown",
            "likos_pendant"
    );

    /**
     * These keys and the owner tag are plain strings. Any stored data or tagged entity that uses
     * them depends on their exact spelling.
     */
    private static final String STATE_KEY = "chapter10_state";
    private static final String SELECTED_ELITE_KEY = "selected_elite";
    private static final String TEMP_OWNER_TAG = "civ_chapter10_owner";
    private static final String LOST_CASTLE_STRUCTURE = "tlc:lost_castle";
    private static final TagKey<Structure> LOST_CASTLE_TAG = TagKey.create(
            Registries.STRUCTURE,
            resource("dragonspiral_access")
    );
    /**
     * Delay in server ticks. At 20 ticks per second, 28 ticks is 1.4 seconds.
     */
    private static final int CAMERA_DELAY_TICKS = 28;

    /**
     * All of these maps are static and shared by every player, and they are concurrent maps.
     * Entries remain until explicitly removed.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveBattle> ACTIVE_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, Elite> ELITE_VICTORY_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, List<NPCEntity>> TEMPORARY_ACTORS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> INITIAL_MESSAGE_DELAY = new ConcurrentHashMap<>();
    /**
     * Holds UUIDs for which an end-scene dialogue has already been attempted.
     */
    private static final Set<UUID> END_SCENE_DIALOGUE_ATTEMPTS = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, UUID> PENDING_GRUNT_TARGETS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingNpcDialogue> PENDING_GRUNT_DIALOGUES = new ConcurrentHashMap<>();
    /**
     * Stores a long timestamp per UUID for throttling grunt triggers.
     */
    private static final Map<UUID, Long> GRUNT_TRIGGER_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Distance in blocks used for the end-scene auto dialogue.
     */
    private static final double END_SCENE_AUTO_DIALOGUE_RADIUS = 8.0D;

    private CIVEliteFourChapterSetup() {
    }

    /**
     * Dialogues are registered before the quests. The follow-up quest is registered after the main
     * quest because it names QUEST_ID as its prerequisite.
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
     * Each phase names its successor through thenGoTo, and the .phase calls below list them in the
     * same order. Renaming or reordering a phase means updating both the chain and the list.
     */
    private static void registerQuest() {
        // The opening and waiting phases have no marker because nothing in the world needs to be
        // found.
        PhaseBuilder receive = phase(RECEIVE_MESSAGE, MESSAGE_OBJECTIVE)
                .thenGoTo(MEET_RESEARCH_XIAO);

        // The chapter splash plays when the research phase starts, not on the initial message
        // phase.
        PhaseBuilder research = phase(MEET_RESEARCH_XIAO, RESEARCH_OBJECTIVE)
                .startSplash(CHAPTER_SPLASH)
                .useQuestSplashPresentation(true)
                .markRelatedObject(researchMarker("research_xiao", WorldUtils.xiaoYao5ResearchInstitute))
                .thenGoTo(GO_TO_ARENA);

        PhaseBuilder arena = phase(GO_TO_ARENA, ARENA_OBJECTIVE)
                .markRelatedObject(lapilazMarker("host", WorldUtils.eliteFourHostLapilazCity))
                .thenGoTo(ELITE_FOUR_CHALLENGE);

        // Four trainers are marked here, matching the count of 4 passed to phase. The host is
        // marked as well so the player can find them again during the challenge.
        PhaseBuilder elite = phase(ELITE_FOUR_CHALLENGE, ELITE_OBJECTIVE, 4)
                .markRelatedObject(eliteFourTrainerMarker(Elite.STEEL))
                .markRelatedObject(eliteFourTrainerMarker(Elite.DRAGON))
                .markRelatedObject(eliteFourTrainerMarker(Elite.PSYCHIC))
                .markRelatedObject(eliteFourTrainerMarker(Elite.FLYING))
                .markRelatedObject(eliteFourHostMarker())
                .thenGoTo(ELITE_FOUR_CEREMONY);

        PhaseBuilder ceremony = phase(ELITE_FOUR_CEREMONY, CEREMONY_OBJECTIVE)
                .markRelatedObject(lapilazMarker("host", WorldUtils.eliteFourHostLapilazCity))
                .thenGoTo(WAIT_CHAMPION_MESSAGE);

        PhaseBuilder wait = phase(WAIT_CHAMPION_MESSAGE, WAIT_OBJECTIVE)
                .thenGoTo(MEET_OUTSKIRTS_XIAO);

        // Outskirts, rival battle and aftermath all mark the same outskirts position, so the
        // marker stays put across these three phases.
        PhaseBuilder outskirts = phase(MEET_OUTSKIRTS_XIAO, OUTSKIRTS_OBJECTIVE)
                .markRelatedObject(lapilazMarker("outskirts_xiao", WorldUtils.chapter10OutskirtsXiaoYaoLapilazCity))
                .thenGoTo(BATTLE_RIVAL);

        PhaseBuilder rival = phase(BATTLE_RIVAL, RIVAL_OBJECTIVE)
                .markRelatedObject(lapilazMarker("outskirts_xiao", WorldUtils.chapter10OutskirtsXiaoYaoLapilazCity))
                .thenGoTo(RIVAL_AFTERMATH);

        PhaseBuilder aftermath = phase(RIVAL_AFTERMATH, AFTERMATH_OBJECTIVE)
                .markRelatedObject(lapilazMarker("outskirts_xiao", WorldUtils.chapter10OutskirtsXiaoYaoLapilazCity))
                .thenGoTo(ASK_ASSOCIATION);

        // Reuses the receptionist marker from the trainer association side quest rather than
        // defining a new one.
        PhaseBuilder association = phase(ASK_ASSOCIATION, ASSOCIATION_OBJECTIVE)
                .markRelatedObject(CIVTrainerAssociationSideQuestSetup.receptionistMarker())
                .thenGoTo(REACH_DRAGONSPIRAL);

        // Unlike the other phases, this marker is built inline. It points at the lost castle elite
        // entity or at the dragonspiral_access structure tag, and it is always active and never
        // deactivated.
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

        PhaseBuilder shadowElite1 = phase(SHADOW_ELITE_1, SHADOW_ELITE_1_OBJECTIVE)
                .markRelatedObject(endMarker("shadow_elite_1", WorldUtils.dragonspiralShadowElite1End))
                .thenGoTo(SHADOW_ELITE_2);

        PhaseBuilder shadowElite2 = phase(SHADOW_ELITE_2, SHADOW_ELITE_2_OBJECTIVE)
                .markRelatedObject(endMarker("shadow_elite_2", WorldUtils.dragonspiralShadowElite2End))
                .thenGoTo(SHADOW_ELITE_3);

        PhaseBuilder shadowElite3 = phase(SHADOW_ELITE_3, SHADOW_ELITE_3_OBJECTIVE)
                .markRelatedObject(endMarker("shadow_elite_3", WorldUtils.dragonspiralShadowElite3End))
                .thenGoTo(LEGEND_BATTLE);

        // The legend and Merlin battles share the Merlin position marker, so both fights are
        // pointed to the same spot.
        PhaseBuilder legend = phase(LEGEND_BATTLE, LEGEND_OBJECTIVE)
                .markRelatedObject(endMarker("merlin", WorldUtils.dragonspiralMerlinEnd))
                .thenGoTo(MERLIN_BATTLE);

        PhaseBuilder merlin = phase(MERLIN_BATTLE, MERLIN_OBJECTIVE)
                .markRelatedObject(endMarker("merlin", WorldUtils.dragonspiralMerlinEnd))
                .thenGoTo(END_DEBRIEF);

        PhaseBuilder debrief = phase(END_DEBRIEF, DEBRIEF_OBJECTIVE)
                .markRelatedObject(endMarker("professor", WorldUtils.dragonspiralProfessorEnd))
                .thenGoTo(CHALLENGE_CHAMPION);

        PhaseBuilder champion = phase(CHALLENGE_CHAMPION, CHAMPION_OBJECTIVE)
                .markRelatedObject(lapilazMarker("champion", WorldUtils.leagueChampionLapilazCity))
                .thenGoTo(HALL_OF_FAME);

        // This is the last phase. It has no thenGoTo and is the completion target of the quest
        // below.
        PhaseBuilder hall = phase(HALL_OF_FAME, HALL_OBJECTIVE)
                .markRelatedObject(lapilazMarker("champion", WorldUtils.leagueChampionLapilazCity));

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
     * This is a single-phase placeholder quest that requires the chapter 10 quest. Its custom
     * objective has a target of 1.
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
     * Returns false once the follow-up quest is completed. Returns true without re-accepting when
     * it is already active. Otherwise returns whatever acceptQuest reports. The || short-circuits,
     * so an active quest is never accepted twice.
     */
    public static boolean acceptToBeContinued(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (quests.isQuestCompleted(TO_BE_CONTINUED_QUEST_ID)) {
            return false;
        }
        return quests.isQuestActive(TO_BE_CONTINUED_QUEST_ID)
                || QuestProgressHandler.acceptQuest(player, TO_BE_CONTINUED_QUEST_ID);
    }

    /**
     * Records are immutable. tick on the pending records returns a copy with the delay reduced by
     * one, so callers must store the returned value.
     */
    private record ActiveBattle(BattleKind kind, UUID trainerId) {
    }

    private record PendingDialogue(Chapter10ActorRole role, String dialogueId, int delayTicks) {
        /**
         * The delay is not clamped, so repeated ticks keep going below zero. Callers decide when a
         * delay counts as expired. For example, a delay of 2 becomes 1, then 0, then -1.
         */
        PendingDialogue tick() {
            return new PendingDialogue(role, dialogueId, delayTicks - 1);
        }
    }

    private record PendingNpcDialogue(UUID npcId, int delayTicks) {
        PendingNpcDialogue tick() {
            return new PendingNpcDialogue(npcId, delayTicks - 1);
        }
    }

}
