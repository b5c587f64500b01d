/*
 * Registers six growth quests and a reward dialogue, and keeps each player's quest objectives
 * matched to live game data. The level, Pokédex and badge tracks in TRACKS give every milestone
 * phase two objectives. Objective 0 mirrors a metric and is rewritten by syncProgress. Objective 1
 * is a claim flag that only claimReadyRewards sets, when the player picks the claim choice in the
 * receptionist dialogue. The battle tower and training simulator quests have one objective per
 * phase, and their sync methods force-complete a phase once its metric reaches the target; the
 * legendary quest counts caught legendaries per region. register() builds the quests and dialogue
 * that the accept, reconcile, tick and event-handler methods later look up by id.
 */
package com.garlania.civ.quest.sidequest;

import battle.tower.data.TowerDataManager;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.api.pokedex.SpeciesDexRecord;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.CIVCobbleDollarsReward;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.cobblebashscreen.api.TrainingSimulatorApi;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.quest.api.IReward;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.network.QuestRejectCodeDictionary;
import org.arcadia.arc_quest.quest.reward.ItemReward;
import org.arcadia.arc_quest.quest.service.TrackedQuestService;
import org.arcadia.arc_quest.questmarker.api.MarkActivations;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerType;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * 训练师协会成长任务组。等级、图鉴和勋章三条线独立推进，
 * 共享协会任务引导、标记、奖励领取方式以及 CustomObjective 的进度架构。
 */
public final class CIVTrainerGrowthQuestSetup {
    /**
     * Every quest id goes through id(), so this one becomes
     * "incandescentveritycore:growth_highest_pokemon_level"; the other ids follow the same
     * pattern.
     */
    public static final String LEVEL_QUEST_ID = id("growth_highest_pokemon_level");
    public static final String POKEDEX_QUEST_ID = id("growth_caught_species");
    public static final String BADGE_QUEST_ID = id("growth_badge_collection");
    public static final String LEGENDARY_QUEST_ID = id("growth_legendary_collection");
    public static final String BATTLE_TOWER_QUEST_ID = id("growth_battle_tower");
    public static final String TRAINING_SIMULATOR_QUEST_ID = id("growth_training_simulator");
    /**
     * Dialogue tree id whose "claim" choice runs claimReadyRewards.
     */
    public static final String REWARD_DIALOGUE = id("trainer_association_growth_rewards");

    /**
     * Hidden bootstrap phase of the legendary quest; every region phase is registered as its
     * successor.
     */
    private static final String LEGENDARY_BOOTSTRAP_PHASE_ID = "initialize_regions";
    /**
     * Extra final phase of the simulator quest, reachable from the bootstrap next to the badge
     * milestones; it completes when the champion-defeated flag is set.
     */
    private static final String TRAINING_SIMULATOR_CHAMPION_PHASE = "defeat_champion";

    /**
     * Only these three quests are auto-accepted by acceptAll, and only they use the claim
     * objective and the receptionist marker; TRACKS is keyed by the same three ids.
     */
    private static final List<String> ASSOCIATION_QUEST_IDS = List.of(LEVEL_QUEST_ID, POKEDEX_QUEST_ID, BADGE_QUEST_ID);
    /**
     * All six growth quest ids, including the three that are accepted through facility, legendary
     * or login paths rather than acceptAll.
     */
    public static final List<String> QUEST_IDS = List.of(
            LEVEL_QUEST_ID, POKEDEX_QUEST_ID, BADGE_QUEST_ID, LEGENDARY_QUEST_ID,
            BATTLE_TOWER_QUEST_ID, TRAINING_SIMULATOR_QUEST_ID
    );
    /**
     * Theme colour given to every quest built in this class.
     */
    public static final int THEME_COLOR = 0x43A047;
    /**
     * Target of the final Pokédex milestone, compared against caughtSpeciesCount.
     */
    private static final int FULL_POKEDEX_TARGET = 1025;

    /**
     * Each milestone holds a phase id, a target, a CobbleDollar amount and its rewards. Level
     * targets are compared against the highest level across party and PC. item() resolves ids
     * while the class initializes, so an unregistered id makes the first use of this class fail
     * with an IllegalStateException.
     */
    private static final List<Milestone> LEVEL_MILESTONES = List.of(
            milestone("level_20", 20, 1000, item("cobblemon:exp_candy_m", 2)),
            milestone("level_50", 50, 3000, item("cobblemon:exp_candy_xl", 2)),
            milestone("level_70", 70, 10000, item("cobblemon:rare_candy", 5)),
            milestone("level_90", 90, 20000, item("cobblemon:rare_candy", 10)),
            milestone("level_100", 100, 50000, item("horizoncobblemonitems:ultra_rare_candy", 1),
                    item("cobblemon_dreamweaving_prism_ball:prism_ball", 1))
    );

    /**
     * Targets are counts of species that have at least CAUGHT progress in the Pokédex. The last
     * entry is built directly from the Milestone record with FULL_POKEDEX_TARGET, and it adds a
     * text reward after its items.
     */
    private static final List<Milestone> POKEDEX_MILESTONES = List.of(
            milestone("caught_20", 20, 2000, item("cobblemon:great_ball", 10)),
            milestone("caught_50", 50, 4000, item("cobblemon:ultra_ball", 32)),
            milestone("caught_80", 80, 6500, item("cobblemon:quick_ball", 16), item("cobblemon:ultra_ball", 32)),
            milestone("caught_100", 100, 8000, item("cobblemon:master_ball", 1)),
            milestone("caught_150", 150, 10000, item("cobblemon:quick_ball", 16), item("cobblemon:great_ball", 16),
                    item("cobblemon:timer_ball", 16)),
            milestone("caught_200", 200, 15000, item("cobblemon:ancient_origin_ball", 1)),
            milestone("caught_300", 300, 20000, item("cobblemon_dreamweaving_prism_ball:prism_ball", 1)),
            milestone("caught_400", 400, 25000, item("cobblemon_dreamweaving_prism_ball:prism_ball", 1)),
            milestone("caught_500", 500, 30000, item("cobblemon_dreamweaving_prism_ball:dreamweaving_prism_ball", 1)),
            milestone("caught_600", 600, 400000, item("cobblemon:master_ball", 1),
                    item("cobblemon_dreamweaving_prism_ball:prism_ball", 1)),
            milestone("caught_700", 700, 550000, item("cobblemon_dreamweaving_prism_ball:prism_ball", 1),
                    item("cobblemon_dreamweaving_prism_ball:dreamweaving_prism_ball", 1)),
            milestone("caught_800", 800, 700000, item("cobblemon:master_ball", 1),
                    item("cobblemon_dreamweaving_prism_ball:prism_ball", 1),
                    item("cobblemon_dreamweaving_prism_ball:dreamweaving_prism_ball", 1)),
            milestone("caught_900", 900, 850000, item("cobblemon:ancient_origin_ball", 2),
                    item("cobblemon_dreamweaving_prism_ball:prism_ball", 1),
                    item("cobblemon_dreamweaving_prism_ball:dreamweaving_prism_ball", 1)),
            new Milestone("caught_full", FULL_POKEDEX_TARGET, 1_000_000, List.of(
                    item("cobblemon:ancient_origin_ball", 3),
                    item("cobblemon:master_ball", 3),
                    item("cobblemon_dreamweaving_prism_ball:prism_ball", 2),
                    item("cobblemon_dreamweaving_prism_ball:dreamweaving_prism_ball", 2),
                    CIVQuestRewards.text("reward.incandescentveritycore.growth.pending_ange")
            ))
    );

    /**
     * All money values are 0, so registerQuest attaches no CobbleDollar reward to badge phases.
     * Targets run up to 8, the largest value countGymBadges can return. badges_4 grants a
     * RandomBottleCapReward, which picks its cap only when the reward is granted.
     */
    private static final List<Milestone> BADGE_MILESTONES = List.of(
            milestone("badges_2", 2, 0, item("cobblemon:exp_candy_m", 3), item("cobblemon:ability_capsule", 1)),
            milestone("badges_4", 4, 0, item("cobblemon:exp_candy_l", 3), new RandomBottleCapReward(),
                    item("cobblemon:master_ball", 1)),
            milestone("badges_6", 6, 0, item("cobblemon:exp_candy_xl", 3), item("cobblemon:ability_patch", 1)),
            milestone("badges_8", 8, 0, item("cobblemon:exp_candy_xl", 5),
                    item("horizoncobblemonitems:golden_bottle_cap", 1),
                    item("cobblemon_dreamweaving_prism_ball:prism_ball", 1))
    );

    /**
     * Targets are compared against battleTowerFloor, which is the tower's highest floor minus one.
     * For example, floor_5 is met once the highest floor is 6 or more. These phases have no claim
     * objective and are force-completed automatically.
     */
    private static final List<Milestone> BATTLE_TOWER_MILESTONES = List.of(
            milestone("floor_1", 1, 2000, item("cobblemon:ultra_ball", 10)),
            milestone("floor_5", 5, 10000, item("cobblemon:master_ball", 1), item("cobblemon:exp_candy_xl", 1)),
            milestone("floor_10", 10, 50000, item("cobblemon_dreamweaving_prism_ball:prism_ball", 1),
                    item("cobblemon:master_ball", 1), item("cobblemon:exp_candy_xl", 10))
    );

    /** Simulator facilities store cleared gyms; the main gym badge counter is a separate source. */
    private static final List<Milestone> TRAINING_SIMULATOR_MILESTONES = List.of(
            milestone("sim_badges_1", 1, 2500, item("cobblemon:ultra_ball", 5)),
            milestone("sim_badges_3", 3, 6000, item("cobblemon:quick_ball", 10)),
            milestone("sim_badges_5", 5, 10000, item("cobblemon:master_ball", 1)),
            milestone("sim_badges_8", 8, 20000, item("cobblemon:ancient_origin_ball", 1)),
            milestone("sim_badges_10", 10, 50000, item("horizoncobblemonitems:ultimate_mac_and_cheese", 1)),
            milestone("sim_badges_12", 12, 80000, item("horizoncobblemonitems:omnipotent_hidden_machine", 1)),
            milestone("sim_badges_14", 14, 100000,
                    item("cobblemon_dreamweaving_prism_ball:dreamweaving_prism_ball", 1)),
            milestone("sim_badges_16", 16, 150000, item("cobblemon_dreamweaving_prism_ball:prism_ball", 1),
                    item("cobblemon:master_ball", 1)),
            milestone("sim_badges_18", 18, 200000, item("cobblemon:ancient_origin_ball", 2))
    );

    /**
     * Each entry gives a region phase id, two names and species paths that are looked up under the
     * "cobblemon" namespace. A region's objective target is the size of its species list, so Kanto
     * needs 5 and Johto needs 6.
     */
    private static final List<LegendaryGeneration> LEGENDARY_GENERATIONS = List.of(
            generation("gen1_kanto", "Kanto", "\u5173\u90fd",
                    "mewtwo", "moltres", "zapdos", "articuno", "mew"),
            generation("gen2_johto", "Johto", "\u57ce\u90fd",
                    "lugia", "hooh", "entei", "raikou", "suicune", "celebi"),
            generation("gen3_hoenn", "Hoenn", "\u4e30\u7f18",
                    "rayquaza", "groudon", "kyogre", "latias", "latios", "regirock",
                    "regice", "registeel", "jirachi", "deoxys"),
            generation("gen4_sinnoh", "Sinnoh", "\u795e\u5965",
                    "dialga", "palkia", "giratina", "arceus", "uxie", "mesprit", "azelf",
                    "cresselia", "heatran", "manaphy", "phione", "darkrai", "shaymin"),
            generation("gen5_unova", "Unova", "\u5408\u4f17",
                    "reshiram", "zekrom", "kyurem", "cobalion", "terrakion", "virizion",
                    "thundurus", "tornadus", "landorus", "victini", "keldeo", "meloetta", "genesect"),
            generation("gen6_kalos", "Kalos", "\u5361\u6d1b\u65af",
                    "xerneas", "yveltal", "zygarde", "diancie", "hoopa", "volcanion"),
            generation("gen7_alola", "Alola", "\u963f\u7f57\u62c9",
                    "cosmog", "cosmoem", "solgaleo", "lunala", "necrozma", "tapu_koko",
                    "tapu_lele", "tapu_bulu", "tapu_fini", "zeraora", "magearna",
                    "marshadow", "meltan", "melmetal", "type_null", "silvally"),
            generation("gen8_galar", "Galar", "\u4f3d\u52d2\u5c14",
                    "zacian", "zamazenta", "eternatus", "glastrier", "spectrier",
                    "calyrex", "kubfu", "urshifu", "enamorus", "zarude"),
            generation("gen9_paldea", "Paldea", "\u5e15\u5e95\u4e9a",
                    "koraidon", "miraidon", "terapagos", "wo_chien", "chien_pao",
                    "ting_lu", "chi_yu", "okidogi", "munkidori", "fezandipiti",
                    "ogerpon", "pecharunt")
    );

    /**
     * Map.of has no fixed iteration order; each loop over TRACKS.values() treats every track on
     * its own, so the order has no effect on results.
     */
    private static final Map<String, QuestTrack> TRACKS = Map.of(
            LEVEL_QUEST_ID, new QuestTrack(LEVEL_QUEST_ID, "level", LEVEL_MILESTONES),
            POKEDEX_QUEST_ID, new QuestTrack(POKEDEX_QUEST_ID, "pokedex", POKEDEX_MILESTONES),
            BADGE_QUEST_ID, new QuestTrack(BADGE_QUEST_ID, "badges", BADGE_MILESTONES)
    );

    /**
     * Static-only holder; never instantiated.
     */
    private CIVTrainerGrowthQuestSetup() {
    }

    /**
     * Sort orders 1000 to 1050 place the legendary quest (1030) between the badge and battle tower
     * quests. The dialogue is registered last, and its claim action reads the TRACKS quests at run
     * time.
     */
    public static void register() {
        registerQuest(TRACKS.get(LEVEL_QUEST_ID), CobblemonItems.EXPERIENCE_CANDY_M, 1000);
        registerQuest(TRACKS.get(POKEDEX_QUEST_ID), CobblemonItems.POKEDEX_GREEN, 1010);
        registerQuest(TRACKS.get(BADGE_QUEST_ID), CobblemonItems.ABILITY_CAPSULE, 1020);
        registerLegendaryCollectionQuest();
        // Both facility growth quests require the matching facility adventure quest from
        // CIVFacilityAdventureQuestSetup.
        registerAutomaticFacilityQuest(BATTLE_TOWER_QUEST_ID, "battle_tower", BATTLE_TOWER_MILESTONES, CobblemonItems.ULTRA_BALL, 1040, CIVFacilityAdventureQuestSetup.BATTLE_TOWER_QUEST);
        registerAutomaticFacilityQuest(TRAINING_SIMULATOR_QUEST_ID, "training_simulator", TRAINING_SIMULATOR_MILESTONES, CobblemonItems.EXPERIENCE_CANDY_XL, 1050, CIVFacilityAdventureQuestSetup.TRAINING_SIMULATOR_QUEST);
        registerRewardDialogue();
    }

    /**
     * Accepts each association quest that is neither active nor completed, then syncs the
     * association tracks and the legendary quest. Because tickPlayer calls this every 100 ticks
     * for registered players, it also acts as the periodic progress sync.
     */
    public static void acceptAll(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        for (String questId : ASSOCIATION_QUEST_IDS) {
            if (!data.isQuestActive(questId) && !data.isQuestCompleted(questId)) {
                QuestProgressHandler.acceptQuest(player, questId);
            }
        }
        syncProgress(player);
        syncLegendaryCollectionProgress(player);
    }

    /**
     * tickCount is the player's own tick counter, so the work runs once every 100 ticks, which is
     * every 5 seconds at 20 ticks per second.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player.tickCount % 100 != 0) {
            return;
        }
        // Only players flagged as registered with the trainer association get the association
        // quests accepted and synced.
        if (CIVPlayerDataManager.trainerAssociationRegistered.get(player)) {
            acceptAll(player);
        }
        // Runs for every player, but syncAutomaticMilestones returns at once unless the battle
        // tower growth quest is active.
        syncBattleTowerProgress(player);
    }

    /**
     * Accepts and tracks the battle tower growth quest, then completes any milestone the current
     * floor already satisfies.
     */
    public static void acceptBattleTowerGrowth(ServerPlayer player) {
        acceptQuestIfNeeded(player, BATTLE_TOWER_QUEST_ID);
        syncBattleTowerProgress(player);
    }

    /**
     * Accepts and tracks the simulator growth quest, then catches up its badge and champion
     * phases.
     */
    public static void acceptTrainingSimulatorGrowth(ServerPlayer player) {
        acceptQuestIfNeeded(player, TRAINING_SIMULATOR_QUEST_ID);
        syncTrainingSimulatorProgress(player);
    }

    /** Accepts the simulator growth quest for players who already completed the simulator facility quest. */
    public static void reconcileTrainingSimulatorOnLogin(ServerPlayer player) {
        // Players who have not completed the simulator facility quest get nothing here.
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (!data.isQuestCompleted(CIVFacilityAdventureQuestSetup.TRAINING_SIMULATOR_QUEST)) {
            return;
        }
        // An active quest only needs a sync; a quest never taken is accepted, and that path also
        // syncs; a completed quest is left alone.
        if (data.isQuestActive(TRAINING_SIMULATOR_QUEST_ID)) {
            syncTrainingSimulatorProgress(player);
        } else if (!data.isQuestCompleted(TRAINING_SIMULATOR_QUEST_ID)) {
            acceptTrainingSimulatorGrowth(player);
        }
    }

    /** 完成传说序章任务后开放传说宝可梦收集任务。 */
    public static void acceptLegendaryCollectionGrowth(ServerPlayer player) {
        // The legendary collection stays closed until the legendary opening quest is completed.
        if (!ArcQuestPlayerManager.getOrCreate(player)
                .isQuestCompleted(CIVLegendaryQuestSetup.OPENING_QUEST_ID)) {
            return;
        }
        acceptQuestIfNeeded(player, LEGENDARY_QUEST_ID);
        syncLegendaryCollectionProgress(player);
    }

    /** 为尚未接取的玩家补接传说收集任务，并同步已捕获的进度。 */
    public static void reconcileLegendaryCollectionOnLogin(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        // Returns early for players who already hold or have finished the quest;
        // acceptLegendaryCollectionGrowth still checks the opening-quest gate.
        if (data.isQuestActive(LEGENDARY_QUEST_ID) || data.isQuestCompleted(LEGENDARY_QUEST_ID)) {
            return;
        }
        acceptLegendaryCollectionGrowth(player);
    }

    /**
     * Syncs first so objective 0 reflects the current metric. A milestone counts as claimable when
     * its phase is active, its claim objective is still 0 and the metric has reached the target.
     * For example, with a highest level of 55 and the level_50 phase active and unclaimed, this
     * returns true. The condition must stay identical to the one in claimReadyRewards.
     */
    public static boolean hasClaimableReward(ServerPlayer player) {
        syncProgress(player);
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        for (QuestTrack track : TRACKS.values()) {
            // Untracked quests never report a claimable reward, matching claimReadyRewards, which
            // also skips them.
            if (!CIVQuestTracking.isTracked(player, track.questId())) {
                continue;
            }
            // A null runtime means the quest is not active, either because it was never accepted
            // or because it is finished.
            QuestRuntimeData runtime = data.getActiveQuest(track.questId());
            if (runtime == null) {
                continue;
            }
            for (Milestone milestone : track.milestones()) {
                ActiveMilestone active = new ActiveMilestone(runtime, milestone);
                if (runtime.isPhaseActive(milestone.phaseId()) && isClaimPending(active)
                        && metric(player, track.kind()) >= milestone.target()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds one association track. A hidden bootstrap phase with a null objective lists every
     * milestone phase as its successor. Because each milestone follows the bootstrap and not the
     * previous milestone, milestones do not have to be claimed in order.
     */
    private static void registerQuest(QuestTrack track, Item icon, int sortOrder) {
        QuestBuilder builder = CIVQuestBuilder.create(track.questId())
                .category(QuestCategory.ADVENTURE)
                .themeColor(THEME_COLOR)
                .sortOrder(sortOrder)
                .icon(icon)
                .displayName(QuestText.translatable(growthKey(track.kind(), "title")))
                .description(QuestText.translatable(growthKey(track.kind(), "description")))
                .requiresQuest(CIVTrainerAssociationSideQuestSetup.QUEST_ID)
                .completionPolicy(QuestCompletionPolicy.ALL);
        String bootstrapId = "show_all_milestones";
        PhaseBuilder bootstrap = PhaseBuilder.create(bootstrapId)
                .displayName(QuestText.translatable("quest.incandescentveritycore.growth.all_milestones"))
                .objective(ObjectiveBuilder.nullObjective().hidden());
        for (Milestone milestone : track.milestones()) {
            bootstrap.thenGoTo(milestone.phaseId());
        }
        builder.phase(bootstrap);

        // Objective order matters. Index 0 is the metric objective with the milestone target,
        // written by syncProgress. Index 1 is a per-phase claim objective with target 1, which
        // isClaimPending reads and claimReadyRewards increments.
        for (int i = 0; i < track.milestones().size(); i++) {
            Milestone milestone = track.milestones().get(i);
            // The receptionist marker for this phase appears once the live metric reaches the
            // target.
            PhaseBuilder phase = PhaseBuilder.create(milestone.phaseId())
                    .historyImage(CIVQuestHistoryImages.growth(track.questId(), milestone.phaseId()))
                    .displayName(fixedNumberText(growthKey(track.kind(), "phase"), milestone.target()))
                    .description(fixedNumberText(growthKey(track.kind(), "phase_description"), milestone.target()))
                    .objective(ObjectiveBuilder.custom(resource("growth_" + track.kind()), milestone.target())
                            .display(fixedNumberText(growthKey(track.kind(), "objective"), milestone.target())))
                    .objective(ObjectiveBuilder.custom(resource("growth_claim_" + track.kind() + "_" + milestone.phaseId()), 1)
                            .display(QuestText.translatable("quest.incandescentveritycore.growth.claim.objective")))
                    .markRelatedObject(claimableReceptionistMarker(track, milestone));
            // A zero amount, as in every badge milestone, adds no CobbleDollar reward.
            if (milestone.money() > 0) {
                phase.reward(new CIVCobbleDollarsReward(milestone.money()));
            }
            // Item and text rewards are attached after the money reward, in the order listed in
            // the milestone.
            milestone.rewards().forEach(phase::reward);
            builder.phase(phase);
        }
        ArcQuestAPI.registerQuest(builder.build());
    }

    /**
     * The start node offers "claim", which grants ready rewards and moves to the "claimed" node,
     * or "later", which closes without changes.
     */
    private static void registerRewardDialogue() {
        DialogueTreeBuilder dialogue = DialogueTreeBuilder.create(REWARD_DIALOGUE)
                .npc(DialogueText.translatable("entity.incandescentveritycore.trainer_association_receptionist"));
        dialogue.node("start")
                .say(tr("growth_ready"), dialogueId("growth_ready"))
                .choice("claim", tr("choice.claim_growth"), choice -> choice
                        .addEvents((player, npc) -> claimReadyRewards(player))
                        .goTo("claimed"))
                .choice("later", tr("choice.claim_later"), choice -> choice.close());
        dialogue.node("claimed")
                .say(tr("growth_claimed"), dialogueId("growth_claimed"))
                .choice("thanks", tr("choice.claim_thanks"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(dialogue.build());
    }

    /**
     * Applies the same condition as hasClaimableReward but reads the metric directly, so objective
     * 0 may still be stale from the last sync. Each ready milestone gets its claim objective
     * raised to its target of 1. Afterwards syncProgress rewrites objective 0 for the phases that
     * are still active, and the legendary quest is synced too.
     */
    private static void claimReadyRewards(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        for (QuestTrack track : TRACKS.values()) {
            if (!CIVQuestTracking.isTracked(player, track.questId())) {
                continue;
            }
            QuestRuntimeData runtime = data.getActiveQuest(track.questId());
            if (runtime == null) {
                continue;
            }
            for (Milestone milestone : track.milestones()) {
                ActiveMilestone active = new ActiveMilestone(runtime, milestone);
                if (runtime.isPhaseActive(milestone.phaseId()) && isClaimPending(active)
                        && metric(player, track.kind()) >= milestone.target()) {
                    // Arguments are the player, quest, phase, objective index 1 (the claim
                    // objective) and an increment of 1.
                    QuestProgressHandler.incrementObjective(player, track.questId(), milestone.phaseId(), 1, 1);
                }
            }
        }
        syncProgress(player);
        syncLegendaryCollectionProgress(player);
    }

    /**
     * 传说宝可梦按地区分阶段收集。
     * 每阶段按图鉴中已捕获的该地区传说宝可梦数量推进。
     * 仅当玩家完成传说宝可梦-序幕 (OPENING_QUEST_ID) 后才生效。
     */
    private static void registerLegendaryCollectionQuest() {
        // Gated on the legendary opening quest and shown at sort order 1030.
        QuestBuilder builder = CIVQuestBuilder.create(LEGENDARY_QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .themeColor(THEME_COLOR)
                .sortOrder(1030)
                .icon(CobblemonItems.MASTER_BALL)
                .displayName(QuestText.translatable("quest.incandescentveritycore.growth.legendary.title"))
                .description(QuestText.translatable("quest.incandescentveritycore.growth.legendary.description"))
                .requiresQuest(CIVLegendaryQuestSetup.OPENING_QUEST_ID)
                .completionPolicy(QuestCompletionPolicy.ALL);

        // Every region phase is a successor of this hidden phase, so regions progress
        // independently of each other.
        PhaseBuilder bootstrap = PhaseBuilder.create(LEGENDARY_BOOTSTRAP_PHASE_ID)
                        .displayName(QuestText.translatable("quest.incandescentveritycore.growth.legendary.bootstrap"))
                .objective(ObjectiveBuilder.nullObjective().hidden());
        for (LegendaryGeneration generation : LEGENDARY_GENERATIONS) {
            bootstrap.thenGoTo(generation.phaseId());
        }
        builder.phase(bootstrap);

        // Each region phase has a single objective whose target is the number of listed species,
        // so Hoenn needs 10. It rewards 100,000 CobbleDollars plus one item and has no claim
        // objective.
        for (LegendaryGeneration generation : LEGENDARY_GENERATIONS) {
            String objective = "growth_legendary_" + generation.phaseId();
            PhaseBuilder phase = PhaseBuilder.create(generation.phaseId());
            phase.historyImage(CIVQuestHistoryImages.growth(LEGENDARY_QUEST_ID, generation.phaseId()));
            // The region name comes from regionText, which is keyed by the phase id.
            phase.displayName(QuestText.component(Component.translatable("quest.incandescentveritycore.growth.legendary.phase",
                    regionText(generation))));
            phase.description(QuestText.component(Component.translatable(
                    "quest.incandescentveritycore.growth.legendary.phase_description",
                    regionText(generation), generation.species().size())));
            phase.objective(ObjectiveBuilder.custom(resource(objective), generation.species().size())
                    .display(QuestText.component(Component.translatable(
                            "quest.incandescentveritycore.growth.legendary.objective", regionText(generation)))));
            phase.reward(new CIVCobbleDollarsReward(100_000));
            phase.reward(item("cobblemon_dreamweaving_prism_ball:dreamweaving_prism_ball", 1));
            builder.phase(phase);
        }
        ArcQuestAPI.registerQuest(builder.build());
    }

    /**
     * Counts caught legendaries per region and raises objective 0 by the difference, so stored
     * progress never goes down. For example, 3 caught with 1 stored adds 2, while 2 caught with 3
     * stored changes nothing. Unlike syncProgress, this path uses incrementObjective rather than a
     * direct set.
     */
    private static void syncLegendaryCollectionProgress(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        QuestRuntimeData runtime = data.getActiveQuest(LEGENDARY_QUEST_ID);
        if (runtime == null) {
            return;
        }
        boolean changed = false;
        for (LegendaryGeneration generation : LEGENDARY_GENERATIONS) {
            int progress = legendarySpeciesCaught(player, generation);
            int current = runtime.getObjectiveProgress(generation.phaseId(), 0);
            if (current == progress || progress <= current) {
                continue;
            }
            QuestProgressHandler.incrementObjective(player, LEGENDARY_QUEST_ID, generation.phaseId(), 0, progress - current);
            changed = true;
        }
        // The phase cache is cleared and the client updated only when at least one region changed.
        if (changed) {
            runtime.invalidatePhaseCache();
            QuestProgressHandler.syncToClient(player, LEGENDARY_QUEST_ID);
        }
    }

    /**
     * Looks up each listed species as "cobblemon:<name>" in the player's Pokédex records. A
     * missing record, or one below CAUGHT, does not count. The result ranges from 0 to the size of
     * the species list.
     */
    private static int legendarySpeciesCaught(ServerPlayer player, LegendaryGeneration generation) {
        Map<ResourceLocation, SpeciesDexRecord> records = Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(player).getSpeciesRecords();
        int count = 0;
        for (String species : generation.species()) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", species);
            SpeciesDexRecord record = records.get(id);
            if (record != null && record.hasAtLeast(PokedexEntryProgress.CAUGHT)) {
                count++;
            }
        }
        return count;
    }

    /**
     * For every active association quest, sets objective 0 of each active milestone phase to the
     * smaller of its target and the metric. For example, with a metric of 55, level_20 gets 20,
     * level_50 gets 50 and level_70 gets 55. The value is set, not added, so it can drop if the
     * metric drops.
     */
    private static void syncProgress(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        for (QuestTrack track : TRACKS.values()) {
            QuestRuntimeData runtime = data.getActiveQuest(track.questId());
            if (runtime == null) {
                continue;
            }
            boolean changed = false;
            // The metric is computed once per track and shared by all of that track's milestones.
            int currentMetric = metric(player, track.kind());
            for (Milestone milestone : track.milestones()) {
                if (!runtime.isPhaseActive(milestone.phaseId())) {
                    continue;
                }
                int progress = Math.min(milestone.target(), currentMetric);
                // Skips writes that would not change anything, so an unchanged quest triggers no
                // cache reset or client sync.
                if (runtime.getObjectiveProgress(milestone.phaseId(), 0) == progress) {
                    continue;
                }
                runtime.setObjectiveProgress(milestone.phaseId(), 0, progress);
                changed = true;
            }
            if (changed) {
                runtime.invalidatePhaseCache();
                QuestProgressHandler.syncToClient(player, track.questId());
            }
        }
    }

    /**
     * A milestone is pending while its claim objective (index 1) is below 1, meaning the player
     * has not yet claimed it through the dialogue.
     */
    private static boolean isClaimPending(ActiveMilestone active) {
        return active.runtime().getObjectiveProgress(active.milestone().phaseId(), 1) < 1;
    }

    /**
     * Maps a track kind to its live value. An unknown kind yields 0, so any milestone with a
     * positive target stays unmet. The facility and legendary quests use their own counts and
     * never pass through this method.
     */
    private static int metric(ServerPlayer player, String kind) {
        return switch (kind) {
            case "level" -> highestPokemonLevel(player);
            case "pokedex" -> caughtSpeciesCount(player);
            case "badges" -> countGymBadges(player);
            default -> 0;
        };
    }

    /**
     * Takes the highest level across both party and PC; it returns 0 when both are empty.
     */
    private static int highestPokemonLevel(ServerPlayer player) {
        int highest = 0;
        var storage = Cobblemon.INSTANCE.getStorage();
        for (Pokemon pokemon : storage.getParty(player)) {
            highest = Math.max(highest, pokemon.getLevel());
        }
        for (Pokemon pokemon : storage.getPC(player)) {
            highest = Math.max(highest, pokemon.getLevel());
        }
        return highest;
    }

    /**
     * Counts every species record with at least CAUGHT progress; the stream count is a long and is
     * narrowed to int.
     */
    private static int caughtSpeciesCount(ServerPlayer player) {
        return (int) Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(player)
                .getSpeciesRecords().values().stream()
                .filter(record -> record.hasAtLeast(PokedexEntryProgress.CAUGHT))
                .count();
    }

    /**
     * One point for each of the eight gym reward flags, so the result is between 0 and 8. It is
     * public and is also used for the badge track's metric.
     */
    public static int countGymBadges(ServerPlayer player) {
        int count = 0;
        if (CIVPlayerDataManager.receivedRockGymRewards.get(player)) count++;
        if (CIVPlayerDataManager.receivedGrassGymRewards.get(player)) count++;
        if (CIVPlayerDataManager.receivedGhostGymRewards.get(player)) count++;
        if (CIVPlayerDataManager.receivedIceGymRewards.get(player)) count++;
        if (CIVPlayerDataManager.receivedGroundGymRewards.get(player)) count++;
        if (CIVPlayerDataManager.receivedFireGymRewards.get(player)) count++;
        if (CIVPlayerDataManager.receivedDarkGymRewards.get(player)) count++;
        if (CIVPlayerDataManager.receivedElectricGymRewards.get(player)) count++;
        return count;
    }

    /**
     * Same bootstrap layout as registerQuest, but each milestone phase has only the metric
     * objective, with no claim objective, history image or receptionist marker. The sync methods
     * complete these phases by force.
     */
    private static void registerAutomaticFacilityQuest(String questId, String kind, List<Milestone> milestones, Item icon, int sortOrder, String requiredQuest) {
        QuestBuilder builder = CIVQuestBuilder.create(questId)
                .category(QuestCategory.ADVENTURE)
                .themeColor(THEME_COLOR)
                .sortOrder(sortOrder)
                .icon(icon)
                .displayName(QuestText.translatable(growthKey(kind, "title")))
                .description(QuestText.translatable(growthKey(kind, "description")))
                .requiresQuest(requiredQuest)
                .completionPolicy(QuestCompletionPolicy.ALL);
        PhaseBuilder bootstrap = PhaseBuilder.create("show_all_milestones")
                .displayName(QuestText.translatable("quest.incandescentveritycore.growth.all_milestones"))
                .objective(ObjectiveBuilder.nullObjective().hidden());
        for (Milestone milestone : milestones) {
            bootstrap.thenGoTo(milestone.phaseId());
        }
        // Only the simulator quest gets the champion phase as an extra successor of the bootstrap.
        if (TRAINING_SIMULATOR_QUEST_ID.equals(questId)) {
            bootstrap.thenGoTo(TRAINING_SIMULATOR_CHAMPION_PHASE);
        }
        builder.phase(bootstrap);
        for (Milestone milestone : milestones) {
            PhaseBuilder phase = PhaseBuilder.create(milestone.phaseId())
                    .displayName(fixedNumberText(growthKey(kind, "phase"), milestone.target()))
                    .description(fixedNumberText(growthKey(kind, "phase_description"), milestone.target()))
                    .objective(ObjectiveBuilder.custom(resource("growth_" + kind), milestone.target())
                            .display(fixedNumberText(growthKey(kind, "objective"), milestone.target())));
            if (milestone.money() > 0) {
                phase.reward(new CIVCobbleDollarsReward(milestone.money()));
            }
            milestone.rewards().forEach(phase::reward);
            builder.phase(phase);
        }
        // The champion phase has a single objective of target 1 and rewards 200,000 CobbleDollars
        // plus two items.
        if (TRAINING_SIMULATOR_QUEST_ID.equals(questId)) {
            builder.phase(PhaseBuilder.create(TRAINING_SIMULATOR_CHAMPION_PHASE)
                    .displayName(QuestText.translatable(growthKey(kind, "champion.phase")))
                    .description(QuestText.translatable(growthKey(kind, "champion.description")))
                    .objective(ObjectiveBuilder.custom(resource("growth_training_simulator_champion"), 1)
                            .display(QuestText.translatable(growthKey(kind, "champion.objective"))))
                    .reward(new CIVCobbleDollarsReward(200_000))
                    .reward(item("cobblemon_dreamweaving_prism_ball:dreamweaving_prism_ball", 2)));
        }
        ArcQuestAPI.registerQuest(builder.build());
    }

    /**
     * Does nothing for a completed quest. If the quest is already active, or acceptQuest reports
     * success, it becomes the player's tracked quest, so each call re-tracks an active quest.
     */
    private static void acceptQuestIfNeeded(ServerPlayer player, String questId) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestCompleted(questId)) {
            return;
        }
        if (data.isQuestActive(questId) || QuestProgressHandler.acceptQuest(player, questId)) {
            TrackedQuestService.setTrackedQuest(player, questId);
        }
    }

    private static void syncBattleTowerProgress(ServerPlayer player) {
        // The battle tower quest has no stored partial progress; phases are only completed, using
        // the adjusted floor value.
        syncAutomaticMilestones(player, BATTLE_TOWER_QUEST_ID, BATTLE_TOWER_MILESTONES, battleTowerFloor(player));
    }

    /**
     * Clears the phase cache first so the active-phase checks read current state. If no badge
     * milestone is active but the bootstrap still is, the bootstrap is force-completed.
     */
    private static void syncTrainingSimulatorProgress(ServerPlayer player) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        QuestRuntimeData runtime = data.getActiveQuest(TRAINING_SIMULATOR_QUEST_ID);
        if (runtime == null) {
            return;
        }
        runtime.invalidatePhaseCache();
        boolean milestoneActive = TRAINING_SIMULATOR_MILESTONES.stream()
                .anyMatch(milestone -> runtime.isPhaseActive(milestone.phaseId()));
        if (!milestoneActive && runtime.isPhaseActive("show_all_milestones")) {
            QuestProgressHandler.forceCompletePhase(player, TRAINING_SIMULATOR_QUEST_ID, "show_all_milestones");
            runtime.invalidatePhaseCache();
        }
        // For example, with 4 cleared gyms, sim_badges_1 and sim_badges_3 are completed and
        // sim_badges_5 shows 4 of 5.
        int metric = trainingSimulatorBadgeCount(player);
        boolean changed = false;
        for (Milestone milestone : TRAINING_SIMULATOR_MILESTONES) {
            if (!runtime.isPhaseActive(milestone.phaseId())) {
                continue;
            }
            int progress = Math.min(milestone.target(), metric);
            int current = runtime.getObjectiveProgress(milestone.phaseId(), 0);
            // Progress is only ever raised here, never lowered.
            if (progress > current) {
                runtime.setObjectiveProgress(milestone.phaseId(), 0, progress);
                changed = true;
            }
            // Reaching the target forces the phase to complete. A result other than OK is logged
            // and the loop moves on to the remaining milestones.
            if (progress >= milestone.target()) {
                QuestRejectCodeDictionary.Code result = QuestProgressHandler.forceCompletePhaseResult(
                        player,
                        TRAINING_SIMULATOR_QUEST_ID,
                        milestone.phaseId()
                );
                if (result != QuestRejectCodeDictionary.Code.OK) {
                    CIVCoreMod.LOGGER.warn("[Growth] Failed to complete simulator milestone {} for {}: {}",
                            milestone.phaseId(), player.getName().getString(), result);
                }
                changed = true;
                // The cache is cleared after each forced completion so the next milestone's active
                // check sees the new state.
                runtime.invalidatePhaseCache();
            }
        }
        if (changed) {
            QuestProgressHandler.syncToClient(player, TRAINING_SIMULATOR_QUEST_ID);
        }
        // The quest is fetched again because the forced completions above may have changed its
        // active state; a null result skips the champion check.
        QuestRuntimeData simulator = data.getActiveQuest(TRAINING_SIMULATOR_QUEST_ID);
        if (simulator != null && simulator.isPhaseActive(TRAINING_SIMULATOR_CHAMPION_PHASE)
                && CIVPlayerDataManager.trainingSimulatorChampionDefeated.get(player)) {
            QuestProgressHandler.forceCompletePhase(player, TRAINING_SIMULATOR_QUEST_ID, TRAINING_SIMULATOR_CHAMPION_PHASE);
            QuestProgressHandler.syncToClient(player, TRAINING_SIMULATOR_QUEST_ID);
        }
    }

    /**
     * Completes each active phase whose target is at or below the metric and writes no partial
     * progress. For example, a metric of 5 completes floor_1 and floor_5 and leaves floor_10
     * untouched.
     */
    private static void syncAutomaticMilestones(ServerPlayer player, String questId, List<Milestone> milestones, int metric) {
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(questId);
        if (runtime == null) {
            return;
        }
        for (Milestone milestone : milestones) {
            if (runtime.isPhaseActive(milestone.phaseId()) && metric >= milestone.target()) {
                QuestProgressHandler.forceCompletePhase(player, questId, milestone.phaseId());
            }
        }
    }

    private static int battleTowerFloor(ServerPlayer player) {
        // Subtracts one from the tower's highest floor and clamps the result at 0, so a highest
        // floor of 1 or less yields 0 and meets no milestone.
        return Math.max(0, TowerDataManager.getPlayerData(player.getUUID()).getHighestFloor() - 1);
    }

    /**
     * The cleared-gym count comes from the training simulator API, not from the main gym flags
     * that countGymBadges reads.
     */
    private static int trainingSimulatorBadgeCount(ServerPlayer player) {
        return TrainingSimulatorApi.getClearedGymCount(player);
    }

    public static void handleTrainingSimulatorGymCleared(ServerPlayer player) {
        acceptTrainingSimulatorGrowth(player);
        syncTrainingSimulatorProgress(player);
    }

    /**
     * The champion flag must be set before the sync, because the final step of
     * syncTrainingSimulatorProgress reads it to complete the champion phase.
     */
    public static void handleTrainingSimulatorEliteFourCompleted(ServerPlayer player) {
        acceptTrainingSimulatorGrowth(player);
        CIVPlayerDataManager.trainingSimulatorChampionDefeated.markTrue(player);
        syncTrainingSimulatorProgress(player);
    }

    /**
     * List.of rejects null elements, so a null reward fails while milestones are built.
     */
    private static Milestone milestone(String phaseId, int target, int money, IReward... rewards) {
        return new Milestone(phaseId, target, money, List.of(rewards));
    }

    /**
     * The item registry returns air for an unknown id, so an air or null result is treated as
     * unregistered and throws, which fails class initialization.
     */
    private static ItemReward item(String id, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null || BuiltInRegistries.ITEM.getKey(item).equals(ResourceLocation.withDefaultNamespace("air"))) {
            throw new IllegalStateException("Growth reward item is not registered: " + id);
        }
        return new ItemReward(item, count);
    }

    /**
     * Any stack that addItem cannot place is dropped at the player. The pickup sound is played at
     * the player's position with a null source player, so the player hears it as well as anyone
     * nearby.
     */
    private static void giveItem(ServerPlayer player, Item item) {
        ItemStack stack = new ItemStack(item);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.0f);
    }

    /**
     * Prefixes dialogue keys, so "growth_ready" becomes
     * "dialogue.incandescentveritycore.trainer_association.growth_ready".
     */
    private static DialogueText tr(String path) {
        return DialogueText.translatable("dialogue.incandescentveritycore.trainer_association." + path);
    }

    /**
     * Builds namespaced ids for dialogue lines, giving for example
     * "incandescentveritycore:dialogue/trainer_association/growth_claimed".
     */
    private static String dialogueId(String path) {
        return id("dialogue/trainer_association/" + path);
    }

    /**
     * growthKey("level", "title") gives "quest.incandescentveritycore.growth.level.title"; the
     * facility quests use their own kind strings the same way.
     */
    private static String growthKey(String kind, String path) {
        return "quest.incandescentveritycore.growth." + kind + "." + path;
    }

    /** Translatable quest text with a single integer argument. */
    private static QuestText fixedNumberText(String key, int value) {
        // For example, fixedNumberText(key, 50) passes 50 as the single format argument of the
        // translation.
        return QuestText.component(Component.translatable(key, value));
    }

    /**
     * The visibility predicate compares the live metric with the milestone target each time it is
     * evaluated, using MarkActivations.never() and the receptionist target from the association
     * setup.
     */
    private static MarkSpec claimableReceptionistMarker(QuestTrack track, Milestone milestone) {
        return new MarkSpec(
                "marker.incandescentveritycore.trainer_association.receptionist",
                CIVTrainerAssociationSideQuestSetup.receptionistTarget(),
                (player, data) -> metric(player, track.kind()) >= milestone.target(),
                MarkActivations.never(),
                QuestMarkerType.QUEST_OBJECTIVE,
                20,
                40_000,
                20,
                true,
                false,
                Map.of()
        );
    }

    /**
     * Custom objective ids such as "incandescentveritycore:growth_level" are built here and have
     * to match whatever feeds those objectives.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    private static LegendaryGeneration generation(String phaseId, String enName, String zhName, String... species) {
        return new LegendaryGeneration(phaseId, enName, zhName, List.of(species));
    }

    /**
     * The key is built from the phase id, for example "...legendary.region.gen1_kanto".
     */
    private static Component regionText(LegendaryGeneration generation) {
        return Component.translatable("quest.incandescentveritycore.growth.legendary.region." + generation.phaseId());
    }

    /**
     * The kind string both selects the metric in metric() and builds the translation keys and
     * objective ids.
     */
    private record QuestTrack(String questId, String kind, List<Milestone> milestones) {
    }

    /**
     * Target is the metric value that completes the phase; money of 0 means no currency reward is
     * attached.
     */
    private record Milestone(String phaseId, int target, int money, List<IReward> rewards) {
    }

    /**
     * Pairs a quest runtime with one milestone so isClaimPending can read that phase's claim
     * objective.
     */
    private record ActiveMilestone(QuestRuntimeData runtime, Milestone milestone) {
    }

    /**
     * Species entries are paths under the "cobblemon" namespace.
     */
    private record LegendaryGeneration(String phaseId, String enName, String zhName, List<String> species) {
    }

    /**
     * Reward that grants one bottle cap picked at random from CAPS when the reward is granted, not
     * when the quest is built.
     */
    private static final class RandomBottleCapReward implements IReward {
        private static final List<ResourceLocation> CAPS = List.of(
                ResourceLocation.parse("horizoncobblemonitems:health_bottle_cap"),
                ResourceLocation.parse("horizoncobblemonitems:mighty_bottle_cap"),
                ResourceLocation.parse("horizoncobblemonitems:tough_bottle_cap"),
                ResourceLocation.parse("horizoncobblemonitems:smart_bottle_cap"),
                ResourceLocation.parse("horizoncobblemonitems:courage_bottle_cap"),
                ResourceLocation.parse("horizoncobblemonitems:quick_bottle_cap")
        );

        /**
         * nextInt(6) yields an index from 0 to 5, so each of the six caps is equally likely, using
         * the player's random source.
         */
        @Override
        public void grant(ServerPlayer player) {
            ResourceLocation selected = CAPS.get(player.getRandom().nextInt(CAPS.size()));
            giveItem(player, BuiltInRegistries.ITEM.get(selected));
        }

        /**
         * Returns the translated reward label as a plain string.
         */
        public String describe() {
            return Component.translatable("reward.incandescentveritycore.growth.random_bottle_cap").getString();
        }
    }
}
