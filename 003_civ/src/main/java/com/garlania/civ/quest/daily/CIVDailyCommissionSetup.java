/*
 * Defines the daily commissions: ten package deliveries, four Shadow Team hunts, four mineral and
 * three tumblestone hand-ins, one berry and one Tera shard hand-in, eighteen wild-battle quests
 * and a completion bonus, plus the dialogue trees that drive them and their zh/en translation
 * strings. register() builds every quest and dialogue once at startup. At runtime, NPC-specific
 * lookups pick a dialogue id from the quest phase the player is in, and the chosen dialogue's
 * choice events consume items and force-complete that phase. Per-player selection and timing live
 * in CIVDailyCommissionState, which this class reads through selectedFrom and its variants. Shadow
 * hunts are delegated to CIVDailyShadowCommission.
 */
package com.garlania.civ.quest.daily;

import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.yajatkaul.mega_showdown.components.InventoryStorage;
import com.github.yajatkaul.mega_showdown.components.MegaShowdownDataComponents;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.merchant.CIVMerchantKind;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.quest.CIVCobbleDollarsReward;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.IReward;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.reward.ItemReward;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * 每日委托的任务、对话与翻译定义。
 */
public final class CIVDailyCommissionSetup {
    /**
     * RGB colour applied to every daily quest through baseQuest.
     */
    public static final int THEME_COLOR = 0x5AD7FF;
    /**
     * 24 × 60 × 60 = 86400 seconds, passed to questTimeLimitSeconds so each accepted daily quest
     * runs on a one-day limit.
     */
    public static final long TIME_LIMIT_SECONDS = 24L * 60L * 60L;
    /**
     * Each berry target chosen by the commission state becomes one ItemRequirement of this count.
     * With three targets, the hand-in needs one of each berry.
     */
    public static final int BERRY_COUNT_PER_TYPE = 1;

    /**
     * Full id string, namespaced by id(); for example "daily_emergency_package" becomes
     * "incandescentveritycore:daily_emergency_package".
     */
    public static final String PACKAGE_QUEST_ID = id("daily_emergency_package");
    /**
     * Order matters: createPackages binds recipients by index (0 is the first professor, 1 is the
     * second professor, 2 to 9 are the gym leaders), and availablePackageQuestIds returns ids in
     * this order.
     */
    public static final List<String> PACKAGE_QUEST_IDS = List.of(
            PACKAGE_QUEST_ID,
            id("daily_emergency_package_prof_jingli"),
            id("daily_emergency_package_rock_leader"),
            id("daily_emergency_package_grass_leader"),
            id("daily_emergency_package_ghost_leader"),
            id("daily_emergency_package_ice_leader"),
            id("daily_emergency_package_ground_leader"),
            id("daily_emergency_package_fire_leader"),
            id("daily_emergency_package_dark_leader"),
            id("daily_emergency_package_electric_leader")
    );
    /**
     * Recipient ids are compared with PackageCommission.recipientId in getPackageDialogueId and
     * also end the objective paths, such as "package_deliver_rock_leader". They must stay unique
     * across packages.
     */
    public static final String PACKAGE_RECIPIENT_PROF_GARLANIA = "prof_hollis";
    public static final String PACKAGE_RECIPIENT_PROF_JINGLI = "prof_jingli";
    public static final String PACKAGE_RECIPIENT_ROCK_LEADER = "rock_leader";
    public static final String PACKAGE_RECIPIENT_GRASS_LEADER = "grass_leader";
    public static final String PACKAGE_RECIPIENT_GHOST_LEADER = "ghost_leader";
    public static final String PACKAGE_RECIPIENT_ICE_LEADER = "ice_leader";
    public static final String PACKAGE_RECIPIENT_GROUND_LEADER = "ground_leader";
    public static final String PACKAGE_RECIPIENT_FIRE_LEADER = "fire_leader";
    public static final String PACKAGE_RECIPIENT_DARK_LEADER = "dark_leader";
    public static final String PACKAGE_RECIPIENT_ELECTRIC_LEADER = "electric_leader";

    /**
     * The index in this list is the shadow group number, 0 to 3, used for objective paths, for
     * CIVDailyShadowCommission.marker and for shadowGroup.
     */
    public static final List<String> SHADOW_QUEST_IDS = List.of(
            id("daily_shadow_conspiracy_1"),
            id("daily_shadow_conspiracy_2"),
            id("daily_shadow_conspiracy_3"),
            id("daily_shadow_conspiracy_4")
    );
    /**
     * Indexes 0 to 3 are tied to the material lists built in createMinerals.
     */
    public static final List<String> MINERAL_QUEST_IDS = List.of(
            id("daily_mineral_iron_copper"),
            id("daily_mineral_gold_iron"),
            id("daily_mineral_coal_charcoal"),
            id("daily_mineral_amethyst_lapis")
    );
    /**
     * Indexes 0 to 2 map to the three tumblestone kinds in createTumblestones.
     */
    public static final List<String> TUMBLESTONE_QUEST_IDS = List.of(
            id("daily_tumblestone_red"),
            id("daily_tumblestone_black"),
            id("daily_tumblestone_sky")
    );
    public static final String BERRY_QUEST_ID = id("daily_berry_collection");
    public static final String TERA_QUEST_ID = id("daily_tera_shard_collection");
    /**
     * Builds 18 ids of the form "incandescentveritycore:daily_wild_battle_<type>". wildType strips
     * the prefix back off, and each type must match an ElementalType name, compared without case,
     * and a "cobblemon.type.<type>" translation key.
     */
    public static final List<String> WILD_QUEST_IDS = List.of(
            "normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison", "ground",
            "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"
    ).stream().map(type -> id("daily_wild_battle_" + type)).toList();
    public static final String BONUS_QUEST_ID = id("daily_completion_bonus");
    /**
     * Concatenates every group except the bonus, in a fixed order: 10 packages, 4 shadow, 4
     * mineral, 3 tumblestone, berry, tera and 18 wild, which makes 41 ids.
     */
    public static final List<String> STANDARD_QUEST_IDS = List.copyOf(
            Stream.of(
                    PACKAGE_QUEST_IDS.stream(),
                    SHADOW_QUEST_IDS.stream(),
                    MINERAL_QUEST_IDS.stream(),
                    TUMBLESTONE_QUEST_IDS.stream(),
                    Stream.of(BERRY_QUEST_ID, TERA_QUEST_ID),
                    WILD_QUEST_IDS.stream()
            ).flatMap(stream -> stream).toList()
    );
    /**
     * Standard ids plus the bonus at the end, 42 in total. baseQuest uses the index here for sort
     * order, so the bonus gets 2000 + 41 = 2041.
     */
    public static final List<String> ALL_QUEST_IDS = List.copyOf(
            Stream.concat(STANDARD_QUEST_IDS.stream(), Stream.of(BONUS_QUEST_ID)).toList()
    );

    /**
     * Dialogue tree ids. The getXDialogueId lookups return them, and the registerXDialogue methods
     * register trees under them.
     */
    public static final String PACKAGE_OFFER_DIALOGUE = id("daily_package_offer");
    public static final String PACKAGE_DELIVERY_DIALOGUE = id("daily_package_delivery");
    public static final String SHADOW_OFFER_DIALOGUE = id("daily_shadow_offer");
    public static final String MINERAL_SUBMIT_DIALOGUE = id("daily_mineral_submit");
    public static final String MINERAL_REMINDER_DIALOGUE = id("daily_mineral_reminder");
    public static final String TUMBLESTONE_SUBMIT_DIALOGUE = id("daily_tumblestone_submit");
    public static final String TUMBLESTONE_REMINDER_DIALOGUE = id("daily_tumblestone_reminder");
    public static final String BERRY_SUBMIT_DIALOGUE = id("daily_berry_submit");
    public static final String BERRY_REMINDER_DIALOGUE = id("daily_berry_reminder");
    public static final String TERA_SUBMIT_DIALOGUE = id("daily_tera_submit");
    public static final String TERA_REMINDER_DIALOGUE = id("daily_tera_reminder");
    public static final String WILD_REPORT_DIALOGUE = id("daily_wild_report");
    public static final String BONUS_DIALOGUE = id("daily_completion_bonus_claim");

    /**
     * Phase ids are shared across quest kinds. ACCEPT and DEFEAT chain to a later phase with
     * thenGoTo, and each quest completes at its completionTargetPhase.
     */
    private static final String ACCEPT_PHASE = "accept";
    private static final String DELIVER_PHASE = "deliver";
    private static final String HUNT_PHASE = "hunt";
    private static final String SUBMIT_PHASE = "submit";
    private static final String DEFEAT_PHASE = "defeat";
    private static final String REPORT_PHASE = "report";
    private static final String CLAIM_PHASE = "claim";

    /**
     * These static initializers read the id lists declared above. Java runs static initializers in
     * textual order, so moving these lines higher would hand null lists to the create methods
     * during class initialization.
     */
    private static final Map<String, MaterialCommission> MINERALS = createMinerals();
    private static final Map<String, ItemRequirement> TUMBLESTONES = createTumblestones();
    private static final Map<String, PackageCommission> PACKAGES = createPackages();

    private CIVDailyCommissionSetup() {}

    // region 注册
    /** 注册全部每日委托的任务与对话。 */
    public static void register() {
        // Quests are registered before registerDialogues. The dialogue events only refer to quest
        // ids at runtime, so this order is not required by the shown code.
        registerPackageQuests();
        registerShadowQuests();
        registerMineralQuests();
        registerTumblestoneQuests();
        registerBerryQuest();
        registerTeraQuest();
        registerWildQuests();
        registerBonusQuest();
        // Builds the trees for package, shadow offer, mineral, tumblestone, berry, tera, wild
        // report and bonus. Shadow hunt dialogues come from the next call.
        registerDialogues();
        CIVDailyShadowCommission.registerDialogues();
        // Logs ALL_QUEST_IDS.size(), which is 42 with the lists above.
        CIVCoreMod.LOGGER.info("[DailyCommission] Registered {} daily quest definitions", ALL_QUEST_IDS.size());
    }

    /**
     * Per-tick entry point. State ticking runs first, then the shadow commission tick, so shadow
     * logic sees state already updated for this tick.
     */
    public static void tickPlayer(ServerPlayer player) {
        CIVDailyCommissionState.tickPlayer(player);
        CIVDailyShadowCommission.tickPlayer(player);
    }

    /**
     * Only the commission state is synchronized here. The shadow commission has no sync hook in
     * this class.
     */
    public static void synchronizePlayer(ServerPlayer player) {
        CIVDailyCommissionState.synchronizePlayer(player);
    }

    /**
     * Both stores are keyed by the player's UUID and are cleared together, so neither keeps data
     * for a departed player.
     */
    public static void cleanupPlayer(ServerPlayer player) {
        CIVDailyCommissionState.cleanupPlayer(player.getUUID());
        CIVDailyShadowCommission.cleanupPlayer(player.getUUID());
    }
    // endregion

    // region 任务回调

    public static void onQuestCompleted(ServerPlayer player, String questId) {
        // Completion and failure are forwarded unchanged. Any counting toward the bonus or
        // re-rolling of commissions happens in CIVDailyCommissionState.
        CIVDailyCommissionState.onQuestCompleted(player, questId);
    }

    public static void onQuestFailed(ServerPlayer player, String questId) {
        CIVDailyCommissionState.onQuestFailed(player, questId);
    }

    // endregion

    // region 按阶段分派对话

    public static String getReceptionistDialogueId(ServerPlayer player) {
        // A pending reward dialogue wins over a new offer. A player who is owed a bonus or wild
        // report sees that before any package or shadow offer.
        String rewardDialogue = getReceptionistRewardDialogueId(player);
        return rewardDialogue != null ? rewardDialogue : getReceptionistOfferDialogueId(player);
    }

    public static String getReceptionistRewardDialogueId(ServerPlayer player) {
        // The bonus claim is checked before wild reports, so a player in both states gets the
        // bonus dialogue first and the wild report on the next talk.
        if (isTrackedPhaseActive(player, BONUS_QUEST_ID, CLAIM_PHASE)) {
            return BONUS_DIALOGUE;
        }
        // Returns null when no tracked wild quest is in its report phase.
        return activeQuestInPhase(player, WILD_QUEST_IDS, REPORT_PHASE) == null
                ? null : WILD_REPORT_DIALOGUE;
    }

    public static String getReceptionistOfferDialogueId(ServerPlayer player) {
        // The package offer wins over the shadow offer when both kinds sit in their accept phase.
        if (activeQuestInPhase(player, PACKAGE_QUEST_IDS, ACCEPT_PHASE) != null) {
            return PACKAGE_OFFER_DIALOGUE;
        }
        return activeQuestInPhase(player, SHADOW_QUEST_IDS, ACCEPT_PHASE) != null
                ? SHADOW_OFFER_DIALOGUE : null;
    }

    /**
     * The first professor has no other daily role here, so only the package delivery can be
     * returned, or null.
     */
    public static String getProfGarlania3DialogueId(ServerPlayer player) {
        return getPackageDialogueId(player, PACKAGE_RECIPIENT_PROF_GARLANIA);
    }

    /**
     * The package delivery is checked first. Otherwise, a tracked Tera quest in submit chooses
     * between the submit and reminder trees by whether at least 10 shards are counted, including
     * those inside storage items.
     */
    public static String getProfJingliDialogueId(ServerPlayer player) {
        String packageDialogue = getPackageDialogueId(player, PACKAGE_RECIPIENT_PROF_JINGLI);
        if (packageDialogue != null) {
            return packageDialogue;
        }
        if (!isTrackedPhaseActive(player, TERA_QUEST_ID, SUBMIT_PHASE)) {
            return null;
        }
        return hasTeraShards(player, 10) ? TERA_SUBMIT_DIALOGUE : TERA_REMINDER_DIALOGUE;
    }

    /** 当前送达阶段的包裹收件人是 recipientId 时返回送达对话，否则返回 null。 */
    public static String getPackageDialogueId(ServerPlayer player, String recipientId) {
        // Resolves the single deliver-phase package through activePackage, so a recipient sees the
        // delivery tree only when they are the one the selected or first active package names.
        // Otherwise it returns null.
        PackageCommission commission = activePackage(player, DELIVER_PHASE);
        return commission != null && commission.recipientId().equals(recipientId)
                ? PACKAGE_DELIVERY_DIALOGUE : null;
    }

    /**
     * True only for the 10 package ids; PACKAGES is keyed by quest id.
     */
    public static boolean isPackageQuest(String questId) {
        return PACKAGES.containsKey(questId);
    }

    /** 返回包裹委托收件人的可见性数据；非包裹任务返回 null。 */
    public static CIVPlayerDataManager.BoolData packageRecipientVisibility(String questId) {
        // Returns the visibility flag that makes the recipient NPC display. It is null for any
        // non-package id.
        PackageCommission commission = PACKAGES.get(questId);
        return commission != null ? commission.visibility() : null;
    }

    /** 返回该玩家当前可接取的包裹委托。 */
    public static List<String> availablePackageQuestIds(Player player) {
        // Keeps the PACKAGE_QUEST_IDS order. The two professor packages have null availability and
        // always pass, while gym leader packages pass only once that gym's reward flag is set.
        return PACKAGE_QUEST_IDS.stream()
                .filter(id -> PACKAGES.get(id).isAvailableTo(player))
                .toList();
    }

    public static String getMerchantDialogueId(ServerPlayer player, CIVMerchantKind kind) {
        // Only the blacksmith handles daily hand-ins; every other merchant kind gets null.
        if (kind != CIVMerchantKind.BLACKSMITH) {
            return null;
        }
        // Finds the tracked mineral quest in submit, preferring the one the state selected.
        String questId = activeQuestInPhase(player, MINERAL_QUEST_IDS, SUBMIT_PHASE);
        if (questId == null) {
            return null;
        }
        MaterialCommission commission = MINERALS.get(questId);
        // hasItems sums every matching inventory slot and needs each requirement met, so 10 raw
        // iron split over two stacks of 6 and 4 counts as 10.
        return commission != null && hasItems(player, commission.items())
                ? MINERAL_SUBMIT_DIALOGUE : MINERAL_REMINDER_DIALOGUE;
    }

    public static String getRockLeaderDialogueId(ServerPlayer player) {
        String packageDialogue = getPackageDialogueId(player, PACKAGE_RECIPIENT_ROCK_LEADER);
        if (packageDialogue != null) {
            return packageDialogue;
        }
        // Package delivery wins first; after that the rock leader checks tumblestone hand-ins.
        String questId = activeQuestInPhase(player, TUMBLESTONE_QUEST_IDS, SUBMIT_PHASE);
        if (questId == null) {
            return null;
        }
        ItemRequirement requirement = TUMBLESTONES.get(questId);
        // A single requirement is wrapped in a list so the shared hasItems check applies.
        return requirement != null && hasItems(player, List.of(requirement))
                ? TUMBLESTONE_SUBMIT_DIALOGUE : TUMBLESTONE_REMINDER_DIALOGUE;
    }

    public static String getGrassLeaderDialogueId(ServerPlayer player) {
        String packageDialogue = getPackageDialogueId(player, PACKAGE_RECIPIENT_GRASS_LEADER);
        if (packageDialogue != null) {
            return packageDialogue;
        }
        // The berry hand-in is gated on tracking. An untracked berry quest makes the grass leader
        // return null.
        if (!isTrackedPhaseActive(player, BERRY_QUEST_ID, SUBMIT_PHASE)) {
            return null;
        }
        // The berry list comes from the state for this player. If it resolves to no items,
        // hasItems returns false and the reminder is shown.
        return hasItems(player, berryRequirements(player)) ? BERRY_SUBMIT_DIALOGUE : BERRY_REMINDER_DIALOGUE;
    }

    public static String getGhostLeaderDialogueId(ServerPlayer player) {
        return getPackageDialogueId(player, PACKAGE_RECIPIENT_GHOST_LEADER);
    }

    public static String getIceLeaderDialogueId(ServerPlayer player) {
        return getPackageDialogueId(player, PACKAGE_RECIPIENT_ICE_LEADER);
    }

    public static String getGroundLeaderDialogueId(ServerPlayer player) {
        return getPackageDialogueId(player, PACKAGE_RECIPIENT_GROUND_LEADER);
    }

    public static String getFireLeaderDialogueId(ServerPlayer player) {
        return getPackageDialogueId(player, PACKAGE_RECIPIENT_FIRE_LEADER);
    }

    public static String getDarkLeaderDialogueId(ServerPlayer player) {
        return getPackageDialogueId(player, PACKAGE_RECIPIENT_DARK_LEADER);
    }

    public static String getElectricLeaderDialogueId(ServerPlayer player) {
        return getPackageDialogueId(player, PACKAGE_RECIPIENT_ELECTRIC_LEADER);
    }

    // endregion

    // region 战斗与奖励

    /** 先交给暗影委托处理，再为主世界中单人、非捕获的胜利战斗累计指定属性的击败数。 */
    public static void handleBattleVictory(BattleVictoryEvent event) {
        CIVDailyShadowCommission.handleBattleVictory(event);
        // Wild captures and any battle with more or fewer than one player are ignored here, after
        // the shadow handler has already seen the event.
        if (event.getWasWildCapture() || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        // getFirst is safe because the size check above guarantees exactly one player.
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        // Only Overworld battles count, matching the translated quest text.
        if (!Level.OVERWORLD.equals(player.level().dimension())) {
            return;
        }
        // Collects player UUIDs from every winning actor, because a winner side may hold several.
        // Each actor's iterable is copied into a list so it can be streamed.
        boolean playerWon = event.getWinners().stream()
                .flatMap(actor -> {
                    List<UUID> ids = new ArrayList<>();
                    actor.getPlayerUUIDs().forEach(ids::add);
                    return ids.stream();
                })
                .anyMatch(player.getUUID()::equals);
        if (!playerWon) {
            return;
        }
        // 击败计数不要求任务处于追踪状态。
        String questId = activeProgressableQuestInPhase(player, WILD_QUEST_IDS, DEFEAT_PHASE);
        if (questId == null) {
            return;
        }
        // Example: quest "incandescentveritycore:daily_wild_battle_fire" gives targetType "fire".
        String targetType = wildType(questId);
        int defeated = 0;
        for (BattleActor actor : event.getLosers()) {
            // Only PokemonBattleActor losers are counted; player or NPC trainer actors are
            // skipped. Each matching actor adds one.
            if (actor instanceof PokemonBattleActor wild) {
                Pokemon pokemon = wild.getPokemon().getEffectedPokemon();
                // A Pokémon counts if either its primary or secondary type matches. matchesType
                // treats a null secondary type as no match, so a pure Fire Pokémon counts once
                // toward "fire".
                if (matchesType(pokemon.getForm().getPrimaryType(), targetType)
                        || matchesType(pokemon.getForm().getSecondaryType(), targetType)) {
                    defeated++;
                }
            }
        }
        if (defeated > 0) {
            // Adds to objective index 0 of the defeat phase. The objective needs 3, so beating
            // three matching wild Pokémon moves the quest to its report phase.
            QuestProgressHandler.incrementObjective(player, questId, DEFEAT_PHASE, 0, defeated);
        }
    }

    public static void handleBattleFled(BattleFledEvent event) {
        CIVDailyShadowCommission.handleBattleFled(event);
    }

    public static int badgeScaledReward(ServerPlayer player) {
        // Badge count is capped at 8. Example: 3 badges give 2000 + 3000 = 5000, and 8 badges give
        // 10000. badgeCount cannot exceed 8, so the min only guards the ceiling.
        return 2000 + Math.min(8, badgeCount(player)) * 1000;
    }

    // endregion

    // region 状态访问

    public static boolean isPhaseActive(ServerPlayer player, String questId, String phaseId) {
        // Checked before looking up runtime data, so a quest that CIVQuestTracking says cannot
        // progress reports every phase as inactive.
        if (!CIVQuestTracking.canProgress(player, questId)) {
            return false;
        }
        // getOrCreate ensures the player record exists. A quest that is not active yields null and
        // therefore false.
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(questId);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    /** 仅当任务被追踪且该阶段处于激活状态时返回 true。 */
    public static boolean isTrackedPhaseActive(ServerPlayer player, String questId, String phaseId) {
        return CIVQuestTracking.isTracked(player, questId) && isPhaseActive(player, questId, phaseId);
    }

    public static String selectedShadowQuest(ServerPlayer player) {
        // The state's preferred shadow quest is used when it is still active. Otherwise the first
        // active shadow quest in list order is returned. This looks only at activity, not phase or
        // tracking.
        String selected = CIVDailyCommissionState.selectedFrom(player, SHADOW_QUEST_IDS);
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        if (selected != null && quests.isQuestActive(selected)) {
            return selected;
        }
        for (String questId : SHADOW_QUEST_IDS) {
            if (quests.isQuestActive(questId)) {
                return questId;
            }
        }
        return null;
    }

    /**
     * Indexes 0 to 3 are the same group numbers registerShadowQuests uses for objectives and
     * markers.
     */
    public static int shadowGroup(String questId) {
        // Returns -1 for any id that is not a shadow quest, null included.
        return questId == null ? -1 : SHADOW_QUEST_IDS.indexOf(questId);
    }

    // endregion

    // region 任务注册

    /** 所有包裹委托共用同一流程，只有收件人与地点不同。 */
    private static void registerPackageQuests() {
        // The PACKAGES lookup cannot miss here because createPackages adds an entry for every id
        // in PACKAGE_QUEST_IDS.
        for (String questId : PACKAGE_QUEST_IDS) {
            PackageCommission commission = PACKAGES.get(questId);
            Component recipient = Component.translatable(commission.speakerKey());
            Component location = Component.translatable(commission.locationKey());
            // The recipient id makes objective paths unique per package quest, for example
            // "package_accept_fire_leader".
            String objectiveSuffix = commission.recipientId();
            // Two phases: accept, marked at the receptionist, chains to deliver, marked at the
            // recipient. All rewards sit on deliver, which is also the completion target.
            ArcQuestAPI.registerQuest(baseQuest(
                    commission.questId(),
                    CIVItems.TRAINER_ASSOCIATION_PACKAGE.get(),
                    "package")
                    .description(fixedQuestText(
                            "quest.incandescentveritycore.daily.package.description",
                            recipient))
                    .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                    .completionTargetPhase(DELIVER_PHASE)
                    .phase(PhaseBuilder.create(ACCEPT_PHASE)
                            .historyImage(CIVQuestHistoryImages.daily(commission.questId(), ACCEPT_PHASE))
                            .displayName(trQuest("package.accept.name"))
                            .description(fixedQuestText(
                                    "quest.incandescentveritycore.daily.package.accept.description",
                                    recipient))
                            .objective(customObjective(
                                    "package_accept_" + objectiveSuffix,
                                    1,
                                    trQuest("package.accept.objective")))
                            .markRelatedObject(CIVTrainerAssociationSideQuestSetup.receptionistMarker())
                            .thenGoTo(DELIVER_PHASE))
                    .phase(PhaseBuilder.create(DELIVER_PHASE)
                            .historyImage(CIVQuestHistoryImages.daily(commission.questId(), DELIVER_PHASE))
                            .displayName(fixedQuestText(
                                    "quest.incandescentveritycore.daily.package.deliver.name",
                                    recipient))
                            .description(fixedQuestText(
                                    "quest.incandescentveritycore.daily.package.deliver.description",
                                    location, recipient))
                            .objective(ObjectiveBuilder.custom(resource("package_deliver_" + objectiveSuffix), 1)
                                    .display(fixedQuestText(
                                            "quest.incandescentveritycore.daily.package.deliver.objective",
                                            recipient)))
                            .markRelatedObject(marker(commission.markerKey(), commission.dimension(), commission.position()))
                            .reward(new CIVCobbleDollarsReward(2000))
                            .reward(new ItemReward(CobblemonItems.EXPERIENCE_CANDY_M, 2)))
                    .build());
        }
    }

    /** 每条暗影委托对应一组两名成员的标记。 */
    private static void registerShadowQuests() {
        // The loop index doubles as the group number, so group g has objective "shadow_hunt_g" and
        // markers for CIVDailyShadowCommission.marker(g, 0) and (g, 1).
        for (int group = 0; group < SHADOW_QUEST_IDS.size(); group++) {
            String questId = SHADOW_QUEST_IDS.get(group);
            // The hunt objective needs 2, one per member marker. Its reward is badge-scaled and
            // computed when granted, not at registration.
            PhaseBuilder hunt = PhaseBuilder.create(HUNT_PHASE)
                    .historyImage(CIVQuestHistoryImages.daily(questId, HUNT_PHASE))
                    .displayName(trQuest("shadow.hunt.name"))
                    .description(trQuest("shadow.hunt.description"))
                    .objective(customObjective(
                            "shadow_hunt_" + group, 2, trQuest("shadow.hunt.objective")))
                    .reward(new BadgeScaledMoneyReward());
            for (int member = 0; member < 2; member++) {
                hunt.markRelatedObject(CIVDailyShadowCommission.marker(group, member));
            }
            // Uses the same accept-then-hunt shape as package quests, completing when the hunt
            // phase completes.
            ArcQuestAPI.registerQuest(baseQuest(
                    questId,
                    Items.GUNPOWDER,
                    "shadow")
                    .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                    .completionTargetPhase(HUNT_PHASE)
                    .phase(PhaseBuilder.create(ACCEPT_PHASE)
                            .historyImage(CIVQuestHistoryImages.daily(questId, ACCEPT_PHASE))
                            .displayName(trQuest("shadow.accept.name"))
                            .description(trQuest("shadow.accept.description"))
                            .objective(customObjective(
                                    "shadow_accept_" + group, 1, trQuest("shadow.accept.objective")))
                            .markRelatedObject(CIVTrainerAssociationSideQuestSetup.receptionistMarker())
                            .thenGoTo(HUNT_PHASE))
                    .phase(hunt)
                    .build());
        }
    }

    private static void registerMineralQuests() {
        // MINERALS comes from Map.copyOf, whose iteration order is not the insertion order.
        // Registration order may therefore differ from MINERAL_QUEST_IDS, but sort order comes
        // from ALL_QUEST_IDS in baseQuest.
        for (MaterialCommission commission : MINERALS.values()) {
            // Single-phase quest: the player takes both listed materials to the Lapilaz
            // blacksmith, and the payout is the commission's own money value.
            ArcQuestAPI.registerQuest(baseQuest(
                    commission.questId(),
                    commission.icon(),
                    "mineral")
                    .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                    .completionTargetPhase(SUBMIT_PHASE)
                    .phase(PhaseBuilder.create(SUBMIT_PHASE)
                            .historyImage(CIVQuestHistoryImages.daily(commission.questId(), SUBMIT_PHASE))
                            .displayName(dynamicRequirementsTitle(commission.items()))
                            .description(dynamicRequirementsDescription(
                                    "quest.incandescentveritycore.daily.mineral.submit.description",
                                    commission.items()))
                            .objective(customObjective(
                                    "mineral_" + path(commission.questId()),
                                    1,
                                    dynamicRequirementsObjective(commission.items())))
                            .markRelatedObject(marker(
                                    "daily.mineral.blacksmith",
                                    CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                    WorldUtils.blacksmithMerchantLapilazCity))
                            .reward(new CIVCobbleDollarsReward(commission.money())))
                    .build());
        }
    }

    private static void registerTumblestoneQuests() {
        // Same single submit phase as minerals, but with one requirement of 10 stones and a fixed
        // reward.
        for (Map.Entry<String, ItemRequirement> entry : TUMBLESTONES.entrySet()) {
            String questId = entry.getKey();
            ItemRequirement requirement = entry.getValue();
            ArcQuestAPI.registerQuest(baseQuest(
                    questId,
                    requirement.item(),
                    "tumblestone")
                    .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                    .completionTargetPhase(SUBMIT_PHASE)
                    .phase(PhaseBuilder.create(SUBMIT_PHASE)
                            .historyImage(CIVQuestHistoryImages.daily(questId, SUBMIT_PHASE))
                            .displayName(dynamicRequirementsTitle(List.of(requirement)))
                            .description(dynamicRequirementsDescription(
                                    "quest.incandescentveritycore.daily.tumblestone.submit.description",
                                    List.of(requirement)))
                            .objective(customObjective(
                                    "tumblestone_" + path(questId),
                                    1,
                                    dynamicRequirementsObjective(List.of(requirement))))
                            .markRelatedObject(marker(
                                    "daily.tumblestone.leader",
                                    CIVDimensions.GYMS_LEVEL_KEY,
                                    WorldUtils.rockGymLeader1Gyms))
                            .reward(new CIVCobbleDollarsReward(3000))
                            .reward(new ItemReward(CobblemonItems.ANCIENT_POKE_BALL, 3)))
                    .build());
        }
    }

    private static void registerBerryQuest() {
        // The icon resolves through the item registry, so an unregistered berry id gives the air
        // item, not an error.
        ArcQuestAPI.registerQuest(baseQuest(
                BERRY_QUEST_ID,
                itemOrAir("cobblemon:oran_berry"),
                "berry")
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(SUBMIT_PHASE)
                .phase(PhaseBuilder.create(SUBMIT_PHASE)
                        .historyImage(CIVQuestHistoryImages.daily(BERRY_QUEST_ID, SUBMIT_PHASE))
                        .displayName(trQuest("berry.submit.name"))
                        .description(dynamicBerryText("quest.incandescentveritycore.daily.berry.submit.description"))
                        .objective(customObjective(
                                "berry_submit",
                                1,
                                dynamicBerryText("quest.incandescentveritycore.daily.berry.submit.objective")))
                        .markRelatedObject(marker(
                                "daily.berry.leader",
                                CIVDimensions.GYMS_LEVEL_KEY,
                                WorldUtils.grassGymLeader1Gyms))
                        .reward(new CIVCobbleDollarsReward(2000))
                        .reward(new ItemReward(CobblemonItems.BERRY_JUICE, 3)))
                .build());
    }

    private static void registerTeraQuest() {
        // STELLAR_TERA_SHARD serves as both the quest icon and the reward item.
        ArcQuestAPI.registerQuest(baseQuest(
                TERA_QUEST_ID,
                itemOrAir(STELLAR_TERA_SHARD.toString()),
                "tera")
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(SUBMIT_PHASE)
                .phase(PhaseBuilder.create(SUBMIT_PHASE)
                        .historyImage(CIVQuestHistoryImages.daily(TERA_QUEST_ID, SUBMIT_PHASE))
                        .displayName(trQuest("tera.submit.name"))
                        .description(trQuest("tera.submit.description"))
                        .objective(customObjective("tera_submit", 1, trQuest("tera.submit.objective")))
                        .markRelatedObject(marker(
                                "daily.tera.professor",
                                CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                                WorldUtils.profJingliLapilazCity))
                        .reward(new CIVCobbleDollarsReward(2000))
                        .reward(new ItemReward(itemOrAir(STELLAR_TERA_SHARD.toString()), 3)))
                .build());
    }

    private static void registerWildQuests() {
        for (String questId : WILD_QUEST_IDS) {
            // typeName is a translatable component resolved on the client, so the type label
            // follows the reader's language.
            String type = wildType(questId);
            Component typeName = Component.translatable("cobblemon.type." + type);
            // Overrides the generic "wild.title" from baseQuest with a per-type title.
            ArcQuestAPI.registerQuest(baseQuest(questId, CobblemonItems.POKE_BALL, "wild")
                    .displayName(fixedQuestText(
                            "quest.incandescentveritycore.daily.wild.title", typeName))
                    .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                    .completionTargetPhase(REPORT_PHASE)
                    .phase(PhaseBuilder.create(DEFEAT_PHASE)
                            .historyImage(CIVQuestHistoryImages.daily(questId, DEFEAT_PHASE))
                            .displayName(fixedQuestText(
                                    "quest.incandescentveritycore.daily.wild.defeat.name", typeName))
                            .description(fixedQuestText(
                                    "quest.incandescentveritycore.daily.wild.defeat.description", typeName))
                            .objective(ObjectiveBuilder.custom(resource("wild_defeat_" + type), 3)
                                    .display(fixedQuestText(
                                            "quest.incandescentveritycore.daily.wild.defeat.objective",
                                            typeName)))
                            .thenGoTo(REPORT_PHASE))
                    .phase(PhaseBuilder.create(REPORT_PHASE)
                            .historyImage(CIVQuestHistoryImages.daily(questId, REPORT_PHASE))
                            .displayName(trQuest("wild.report.name"))
                            .description(trQuest("wild.report.description"))
                            .objective(customObjective("wild_report_" + type, 1, trQuest("wild.report.objective")))
                            .markRelatedObject(CIVTrainerAssociationSideQuestSetup.receptionistMarker())
                            .reward(new CIVCobbleDollarsReward(3000))
                            .reward(new SelectedVitaminReward()))
                    .build());
        }
    }

    private static void registerBonusQuest() {
        // The bonus is registered like any other daily quest. Whether and when it starts is
        // decided in CIVDailyCommissionState.
        ArcQuestAPI.registerQuest(baseQuest(
                BONUS_QUEST_ID,
                CobblemonItems.EXPERIENCE_CANDY_L,
                "bonus")
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(CLAIM_PHASE)
                .phase(PhaseBuilder.create(CLAIM_PHASE)
                        .historyImage(CIVQuestHistoryImages.daily(BONUS_QUEST_ID, CLAIM_PHASE))
                        .displayName(trQuest("bonus.claim.name"))
                        .description(trQuest("bonus.claim.description"))
                        .objective(customObjective("bonus_claim", 1, trQuest("bonus.claim.objective")))
                        .markRelatedObject(CIVTrainerAssociationSideQuestSetup.receptionistMarker())
                        .reward(new CIVCobbleDollarsReward(2000))
                        .reward(new ItemReward(CobblemonItems.EXPERIENCE_CANDY_L, 1))
                        .reward(new ItemReward(CobblemonItems.ULTRA_BALL, 2))
                        .reward(new ItemReward(CobblemonItems.FULL_RESTORE, 1)))
                .build());
    }

    /**
     * Shared settings for every daily quest: adventure category, theme colour, sort order of 2000
     * plus the list index, "<kind>.title" and "<kind>.description" keys, a prerequisite on the
     * trainer association side quest, repeatable, abandonable, and a 24-hour limit.
     */
    private static QuestBuilder baseQuest(String questId, Item icon, String kind) {
        return CIVQuestBuilder.create(questId)
                .category(QuestCategory.ADVENTURE)
                .themeColor(THEME_COLOR)
                .sortOrder(2000 + ALL_QUEST_IDS.indexOf(questId))
                .icon(icon)
                .displayName(trQuest(kind + ".title"))
                .description(trQuest(kind + ".description"))
                .requiresQuest(CIVTrainerAssociationSideQuestSetup.QUEST_ID)
                .repeatable()
                .allowAbandon(true)
                .questTimeLimitSeconds(TIME_LIMIT_SECONDS);
    }

    // endregion

    // region 对话树

    private static void registerDialogues() {
        registerPackageDialogues();
        // The shadow accept choice only force-completes the accept phase, which moves the quest to
        // hunt. It gives no item.
        registerReceptionistOffer(SHADOW_OFFER_DIALOGUE, "shadow", player -> {
            String questId = activeQuestInPhase(player, SHADOW_QUEST_IDS, ACCEPT_PHASE);
            if (questId != null) {
                completePhase(player, questId, ACCEPT_PHASE);
            }
        });
        registerMaterialDialogue(MINERAL_SUBMIT_DIALOGUE, MINERAL_REMINDER_DIALOGUE,
                "mineral", CIVDailyCommissionSetup::submitMinerals);
        registerMaterialDialogue(TUMBLESTONE_SUBMIT_DIALOGUE, TUMBLESTONE_REMINDER_DIALOGUE,
                "tumblestone", CIVDailyCommissionSetup::submitTumblestone);
        registerMaterialDialogue(BERRY_SUBMIT_DIALOGUE, BERRY_REMINDER_DIALOGUE,
                "berry", CIVDailyCommissionSetup::submitBerries);
        registerTeraDialogue();
        registerWildReportDialogue();
        registerBonusDialogue();
    }

    private static void registerPackageDialogues() {
        // Offer tree: start asks, "accept" runs acceptPackage and moves to the accepted node, and
        // "decline" closes with no state change.
        DialogueTreeBuilder offer = DialogueTreeBuilder.create(PACKAGE_OFFER_DIALOGUE)
                .npc(receptionist());
        offer.node("start")
                .say(packageRecipientText("package.offer"), dialogueId("package/offer"))
                .choice("accept", trDialogue("choice.accept"), choice -> choice
                        .addEvents((player, npc) -> acceptPackage(player))
                        .goTo("accepted"))
                .choice("decline", trDialogue("choice.decline"), choice -> choice.close());
        offer.node("accepted")
                .say(packageRecipientText("package.accepted"), dialogueId("package/accepted"))
                .choice("depart", trDialogue("choice.depart"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(offer.build());

        // The speaker label is computed per player, so one delivery tree serves every recipient
        // NPC.
        DialogueTreeBuilder delivery = DialogueTreeBuilder.create(PACKAGE_DELIVERY_DIALOGUE)
                .npc(packageRecipientSpeaker());
        delivery.node("start")
                .say(DialogueText.translatable(
                        "dialogue.incandescentveritycore.daily.package.recipient_greeting",
                        DialogueText.DialogueArg.playerName()),
                        dialogueId("package/recipient_greeting"))
                .choice("commission", trDialogue("package.choice.commission"),
                        choice -> choice.goTo("commission"))
                .choice("package", trDialogue("package.choice.package"),
                        choice -> choice.goTo("received"));
        // An optional detour in which the player speaks; both paths join at the received node.
        delivery.node("commission")
                .speaker(playerSpeaker())
                .say(trDialogue("package.player_commission"), dialogueId("package/player_commission"))
                .choice("package", trDialogue("package.choice.package"),
                        choice -> choice.goTo("received"));
        // The "pay" choice is the point at which deliverPackage runs, removing a package and
        // completing the deliver phase so its rewards are granted.
        delivery.node("received")
                .say(trDialogue("package.recipient_received"), dialogueId("package/recipient_received"))
                .choice("pay", trDialogue("package.choice.pay"), choice -> choice
                        .addEvents((player, npc) -> deliverPackage(player))
                        .goTo("caught"));
        // The line waits for the given delay and then advances without input to the reward node.
        delivery.node("caught")
                .say(trDialogue("package.recipient_caught"), dialogueId("package/recipient_caught"))
                .delay(260 * 20)
                .autoNext("reward");
        delivery.node("reward")
                .speaker(narrator())
                .say(DialogueText.translatable(
                        "dialogue.incandescentveritycore.daily.package.reward",
                        DialogueText.DialogueArg.playerName()),
                        dialogueId("package/reward"))
                .choice("close", trDialogue("choice.collect"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(delivery.build());
    }

    /**
     * Generic accept/decline tree. Keys come from "<kind>.offer" and "<kind>.accepted", and the
     * accept action is supplied by the caller.
     */
    private static void registerReceptionistOffer(String dialogueId, String kind, PlayerAction accept) {
        DialogueTreeBuilder dialogue = DialogueTreeBuilder.create(dialogueId).npc(receptionist());
        dialogue.node("start")
                .say(trDialogue(kind + ".offer"), dialogueId(kind + "/offer"))
                .choice("accept", trDialogue("choice.accept"), choice -> choice
                        .addEvents((player, npc) -> accept.run(player))
                        .goTo("accepted"))
                .choice("decline", trDialogue("choice.decline"), choice -> choice.close());
        dialogue.node("accepted")
                .say(trDialogue(kind + ".accepted"), dialogueId(kind + "/accepted"))
                .choice("depart", trDialogue("choice.depart"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(dialogue.build());
    }

    private static void registerMaterialDialogue(String submitId, String reminderId, String kind,
                                                 PlayerAction submitAction) {
        // The NPC label follows the hand-in kind; any other kind falls back to the narrator label.
        DialogueText speaker = switch (kind) {
            case "mineral" -> DialogueText.translatable("entity.incandescentveritycore.merchant_blacksmith");
            case "tumblestone" -> DialogueText.translatable("entity.incandescentveritycore.rock_gym_leader");
            case "berry" -> DialogueText.translatable("entity.incandescentveritycore.grass_gym_leader");
            default -> narrator();
        };
        // 提交与提醒两棵对话树，由外部按玩家是否备齐材料选择。
        DialogueTreeBuilder submit = DialogueTreeBuilder.create(submitId).npc(speaker);
        submit.node("start")
                .say(trDialogue(kind + ".thanks"), dialogueId(kind + "/thanks"))
                .choice("submit", trDialogue(kind + ".choice.submit"), choice -> choice
                        .addEvents((player, npc) -> submitAction.run(player))
                        .goTo("reward"));
        // The reward text is built when shown, after the submit action has run.
        submit.node("reward")
                .speaker(narrator())
                .say(DialogueText.of((player, npc) -> materialRewardText(player, kind)),
                        dialogueId(kind + "/reward"))
                .choice("close", trDialogue("choice.collect"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(submit.build());

        // The reminder lists every requirement of the current commission, not only the missing
        // ones.
        DialogueTreeBuilder reminder = DialogueTreeBuilder.create(reminderId).npc(speaker);
        reminder.node("start")
                .say(DialogueText.of((player, npc) -> reminderText(player, kind)), dialogueId(kind + "/reminder"))
                .choice("close", trDialogue("choice.prepare"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(reminder.build());
    }

    private static void registerTeraDialogue() {
        // Tera submit tree: greeting, then submit runs submitTeraShards, then a delayed thanks
        // node leads automatically to the reward line.
        DialogueTreeBuilder submit = DialogueTreeBuilder.create(TERA_SUBMIT_DIALOGUE).npc(profJingli());
        submit.node("start")
                .say(DialogueText.translatable(
                        "dialogue.incandescentveritycore.daily.tera.greeting",
                        DialogueText.DialogueArg.playerName()),
                        dialogueId("tera/greeting"))
                .choice("submit", trDialogue("tera.choice.submit"), choice -> choice
                        .addEvents((player, npc) -> submitTeraShards(player))
                        .goTo("thanks"));
        // Waits for the given delay before moving to the reward node.
        submit.node("thanks")
                .say(trDialogue("tera.thanks"), dialogueId("tera/thanks"))
                .delay(45 * 20)
                .autoNext("reward");
        submit.node("reward")
                .speaker(narrator())
                .say(DialogueText.translatable(
                        "dialogue.incandescentveritycore.daily.tera.reward",
                        DialogueText.DialogueArg.playerName()),
                        dialogueId("tera/reward"))
                .choice("close", trDialogue("choice.collect"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(submit.build());

        DialogueTreeBuilder reminder = DialogueTreeBuilder.create(TERA_REMINDER_DIALOGUE)
                .npc(profJingli());
        reminder.node("start")
                .say(trDialogue("tera.reminder"), dialogueId("tera/reminder"))
                .choice("close", trDialogue("choice.prepare"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(reminder.build());
    }

    private static void registerWildReportDialogue() {
        DialogueTreeBuilder dialogue = DialogueTreeBuilder.create(WILD_REPORT_DIALOGUE)
                .npc(receptionist());
        dialogue.node("start")
                .say(trDialogue("wild.thanks"), dialogueId("wild/thanks"))
                .choice("claim", trDialogue("wild.choice.report"), choice -> choice
                        .addEvents((player, npc) -> completeSelectedWild(player))
                        .goTo("reward"));
        // The vitamin named in the reward line is read from the state when shown, so it matches
        // what SelectedVitaminReward gives.
        dialogue.node("reward")
                .speaker(narrator())
                .say(DialogueText.of((player, npc) -> Component.translatable(
                        "dialogue.incandescentveritycore.daily.wild.reward",
                        player.getName(), selectedVitamin(player).getDescription())),
                        dialogueId("wild/reward"))
                .choice("close", trDialogue("choice.collect"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(dialogue.build());
    }

    private static void registerBonusDialogue() {
        DialogueTreeBuilder dialogue = DialogueTreeBuilder.create(BONUS_DIALOGUE).npc(receptionist());
        // Claiming force-completes the bonus claim phase, which grants the bonus rewards.
        dialogue.node("start")
                .say(trDialogue("bonus.thanks"), dialogueId("bonus/thanks"))
                .choice("claim", trDialogue("bonus.choice.claim"), choice -> choice
                        .addEvents((player, npc) -> completePhase(player, BONUS_QUEST_ID, CLAIM_PHASE))
                        .goTo("reward"));
        dialogue.node("reward")
                .speaker(narrator())
                .say(DialogueText.translatable(
                        "dialogue.incandescentveritycore.daily.bonus.reward",
                        DialogueText.DialogueArg.playerName()),
                        dialogueId("bonus/reward"))
                .choice("close", trDialogue("choice.collect"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(dialogue.build());
    }

    // endregion

    // region 提交与奖励

    private static void acceptPackage(ServerPlayer player) {
        // Does nothing unless a tracked package quest is in its accept phase.
        PackageCommission commission = activePackage(player, ACCEPT_PHASE);
        if (commission == null) {
            return;
        }
        // A package is handed out only when the player holds none, so accepting again does not
        // stack extra packages.
        if (!hasItems(player, List.of(new ItemRequirement(CIVItems.TRAINER_ASSOCIATION_PACKAGE.get(), 1)))) {
            giveItem(player, CIVItems.TRAINER_ASSOCIATION_PACKAGE.get(), 1);
        }
        // Completing accept moves the quest to deliver through thenGoTo.
        completePhase(player, commission.questId(), ACCEPT_PHASE);
    }

    private static void deliverPackage(ServerPlayer player) {
        PackageCommission commission = activePackage(player, DELIVER_PHASE);
        if (commission == null) {
            return;
        }
        // requireAll is false here, so up to one package is removed without a precheck before the
        // phase completes.
        consumeItems(player, List.of(new ItemRequirement(CIVItems.TRAINER_ASSOCIATION_PACKAGE.get(), 1)), false);
        completePhase(player, commission.questId(), DELIVER_PHASE);
    }

    private static void submitMinerals(ServerPlayer player) {
        // Submission first needs a tracked mineral quest in submit; a null id short-circuits the
        // map lookup.
        String questId = activeQuestInPhase(player, MINERAL_QUEST_IDS, SUBMIT_PHASE);
        MaterialCommission commission = questId == null ? null : MINERALS.get(questId);
        // consumeItems checks every requirement first, so nothing is taken unless both materials
        // are present in full. The phase completes only after the items are removed.
        if (commission != null && consumeItems(player, commission.items(), true)) {
            completePhase(player, questId, SUBMIT_PHASE);
        }
    }

    private static void submitTumblestone(ServerPlayer player) {
        String questId = activeQuestInPhase(player, TUMBLESTONE_QUEST_IDS, SUBMIT_PHASE);
        ItemRequirement requirement = questId == null ? null : TUMBLESTONES.get(questId);
        if (requirement != null && consumeItems(player, List.of(requirement), true)) {
            completePhase(player, questId, SUBMIT_PHASE);
        }
    }

    private static void submitBerries(ServerPlayer player) {
        // An empty target list skips submission, which keeps consumeItems from reporting success
        // on nothing.
        List<ItemRequirement> requirements = berryRequirements(player);
        if (!requirements.isEmpty() && consumeItems(player, requirements, true)) {
            completePhase(player, BERRY_QUEST_ID, SUBMIT_PHASE);
        }
    }

    private static void submitTeraShards(ServerPlayer player) {
        // Needs 10 shards of any Mega Showdown Tera kind, taken from the inventory first and then
        // from storage items.
        if (consumeTeraShards(player, 10)) {
            completePhase(player, TERA_QUEST_ID, SUBMIT_PHASE);
        }
    }

    private static void completeSelectedWild(ServerPlayer player) {
        // Completes whichever tracked wild quest is in report, preferring the state's selection.
        String questId = activeQuestInPhase(player, WILD_QUEST_IDS, REPORT_PHASE);
        if (questId != null) {
            completePhase(player, questId, REPORT_PHASE);
        }
    }

    private static void completePhase(ServerPlayer player, String questId, String phaseId) {
        // This guard makes repeated or stale dialogue events harmless: a phase that is no longer
        // active, untracked or blocked is not forced again.
        if (isPhaseActive(player, questId, phaseId)) {
            QuestProgressHandler.forceCompletePhase(player, questId, phaseId);
        }
    }

    // endregion

    // region 物品工具

    private static boolean hasItems(ServerPlayer player, List<ItemRequirement> requirements) {
        // Each requirement is checked against the total across all slots, so one short requirement
        // fails the whole set.
        for (ItemRequirement requirement : requirements) {
            if (countItem(player, requirement.item()) < requirement.count()) {
                return false;
            }
        }
        // An empty list returns false, never true, so "nothing required" never counts as ready.
        return !requirements.isEmpty();
    }

    private static int countItem(ServerPlayer player, Item item) {
        int count = 0;
        // Scans every slot the inventory reports; for the player inventory that includes armour
        // and offhand as well as the main grid.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static boolean consumeItems(ServerPlayer player,
                                        List<ItemRequirement> requirements,
                                        boolean requireAll) {
        // With requireAll true, nothing is removed unless every count is met. With false, it
        // removes what it finds, up to each count, and still returns true.
        if (requireAll && !hasItems(player, requirements)) {
            return false;
        }
        for (ItemRequirement requirement : requirements) {
            int remaining = requirement.count();
            // Stops early once the requirement is met. Example: needing 10 with stacks of 6 and 8
            // removes 6, then 4, leaving 4 in the second stack.
            for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.is(requirement.item())) {
                    int removed = Math.min(remaining, stack.getCount());
                    player.getInventory().removeItem(slot, removed);
                    remaining -= removed;
                }
            }
        }
        // Marks the inventory dirty once after all removals.
        player.getInventory().setChanged();
        return true;
    }

    /** 背包以及带 Mega Showdown 收纳组件的物品中的太晶碎块都计入。 */
    private static boolean hasTeraShards(ServerPlayer player, int required) {
        return countTeraShards(player) >= required;
    }

    private static int countTeraShards(ServerPlayer player) {
        // Counts the inventory, then adds shards stored inside any item carrying the Mega Showdown
        // inventory component. Nested containers beyond one level are not read.
        int total = countTeraShards(player.getInventory());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack containerStack = player.getInventory().getItem(slot);
            // Items without the component return null and are skipped.
            InventoryStorage storage = containerStack.get(MegaShowdownDataComponents.INVENTORY.get());
            if (storage != null) {
                total += countTeraShards(storage.getInventory(player.registryAccess()));
            }
        }
        return total;
    }

    private static int countTeraShards(Container container) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (isTeraShard(stack)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * The count check runs first, so nothing is removed unless enough shards exist across the
     * inventory and storage items together.
     */
    private static boolean consumeTeraShards(ServerPlayer player, int count) {
        if (!hasTeraShards(player, count)) {
            return false;
        }
        // Takes from the inventory first; what is still owed is then drawn from storage items in
        // slot order.
        int remaining = removeTeraShards(player.getInventory(), count);
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack containerStack = player.getInventory().getItem(slot);
            // Storage contents are a decoded copy, so changes only persist once written back to
            // the stack.
            InventoryStorage storage = containerStack.get(MegaShowdownDataComponents.INVENTORY.get());
            if (storage != null) {
                SimpleContainer contents = storage.getInventory(player.registryAccess());
                int next = removeTeraShards(contents, remaining);
                // The component is rewritten only when shards were actually taken from that
                // storage. Example: owing 4 with 5 stored leaves next at 0, so it saves.
                if (next != remaining) {
                    containerStack.set(
                            MegaShowdownDataComponents.INVENTORY.get(),
                            storage.save(player.registryAccess(), contents));
                }
                remaining = next;
            }
        }
        player.getInventory().setChanged();
        // True once every requested shard was removed; after the precheck this is the expected
        // outcome.
        return remaining == 0;
    }

    /**
     * Returns how many are still owed. Example: owing 10 with stacks of 3 and 4 removes both and
     * returns 3.
     */
    private static int removeTeraShards(Container container, int remaining) {
        for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = container.getItem(slot);
            if (isTeraShard(stack)) {
                int removed = Math.min(remaining, stack.getCount());
                container.removeItem(slot, removed);
                remaining -= removed;
            }
        }
        return remaining;
    }

    private static boolean isTeraShard(ItemStack stack) {
        // Matches any item in the mega_showdown namespace whose path ends in "_tera_shard", so
        // every type, including stellar, counts.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "mega_showdown".equals(id.getNamespace()) && id.getPath().endsWith("_tera_shard");
    }

    private static List<ItemRequirement> berryRequirements(ServerPlayer player) {
        // Unknown berry ids resolve to the air item in the defaulted item registry and are
        // filtered out, so the list may be shorter than the state's target list or empty.
        return CIVDailyCommissionState.berryTargets(player).stream()
                .map(id -> new ItemRequirement(BuiltInRegistries.ITEM.get(id), BERRY_COUNT_PER_TYPE))
                .filter(requirement -> requirement.item() != Items.AIR)
                .toList();
    }

    // endregion

    // region 动态文本

    private static Component materialRewardText(ServerPlayer player, String kind) {
        return switch (kind) {
            case "mineral" -> {
                // Reads the selection with selectedFromAny rather than the active-phase lookup,
                // because the submit action has already completed the phase by the time this text
                // is shown.
                String questId = CIVDailyCommissionState.selectedFromAny(player, MINERAL_QUEST_IDS);
                MaterialCommission commission = questId == null ? null : MINERALS.get(questId);
                // Shows 0 when no mineral commission can be resolved.
                int money = commission == null ? 0 : commission.money();
                yield Component.translatable(
                        "dialogue.incandescentveritycore.daily.mineral.reward",
                        player.getName(), money);
            }
            case "tumblestone" -> Component.translatable(
                    "dialogue.incandescentveritycore.daily.tumblestone.reward",
                    player.getName());
            case "berry" -> Component.translatable(
                    "dialogue.incandescentveritycore.daily.berry.reward",
                    player.getName());
            default -> Component.empty();
        };
    }

    /**
     * Each kind resolves its current requirements; an unresolved quest or unknown kind yields an
     * empty list, which renders as an empty placeholder.
     */
    private static Component reminderText(ServerPlayer player, String kind) {
        List<ItemRequirement> requirements;
        switch (kind) {
            case "mineral" -> {
                String questId = activeQuestInPhase(player, MINERAL_QUEST_IDS, SUBMIT_PHASE);
                MaterialCommission commission = questId == null ? null : MINERALS.get(questId);
                requirements = commission == null ? List.of() : commission.items();
            }
            case "tumblestone" -> {
                String questId = activeQuestInPhase(player, TUMBLESTONE_QUEST_IDS, SUBMIT_PHASE);
                ItemRequirement requirement = questId == null ? null : TUMBLESTONES.get(questId);
                requirements = requirement == null ? List.of() : List.of(requirement);
            }
            case "berry" -> requirements = berryRequirements(player);
            default -> requirements = List.of();
        }
        // Key is "dialogue.incandescentveritycore.daily.<kind>.reminder" with the requirement list
        // as its single argument.
        return Component.translatable(
                "dialogue.incandescentveritycore.daily." + kind + ".reminder",
                requirementsComponent(requirements));
    }

    private static Item selectedVitamin(ServerPlayer player) {
        // Resolves the selected vitamin id through the item registry; an unknown id gives air.
        return BuiltInRegistries.ITEM.get(CIVDailyCommissionState.selectedVitamin(player));
    }

    /**
     * The requirements are fixed at registration, so the dynamic branch ignores the player and
     * only formats the list. The second argument is the fixed fallback text.
     */
    private static QuestText dynamicRequirementsTitle(List<ItemRequirement> requirements) {
        return QuestText.of(
                (player, context) -> Component.translatable(
                        "quest.incandescentveritycore.daily.collect.name",
                        requirementsComponent(requirements)),
                Component.translatable("quest.incandescentveritycore.daily.collect.name_fallback")
        );
    }

    /**
     * Arguments are baked in at registration; translation still happens wherever the component is
     * rendered.
     */
    private static QuestText fixedQuestText(String key, Object... args) {
        return QuestText.component(Component.translatable(key, args));
    }

    /**
     * Maps the active package quest in the given phase back to its commission, or null when none
     * is active.
     */
    private static PackageCommission activePackage(ServerPlayer player, String phase) {
        String questId = activeQuestInPhase(player, PACKAGE_QUEST_IDS, phase);
        return questId == null ? null : PACKAGES.get(questId);
    }

    /**
     * Prefers the state's selected quest if it is tracked and in the phase. Otherwise it returns
     * the first tracked match in list order, or null when none match.
     */
    private static String activeQuestInPhase(ServerPlayer player, List<String> questIds, String phase) {
        String selected = CIVDailyCommissionState.selectedFrom(player, questIds);
        if (selected != null && isTrackedPhaseActive(player, selected, phase)) {
            return selected;
        }
        for (String questId : questIds) {
            if (isTrackedPhaseActive(player, questId, phase)) {
                return questId;
            }
        }
        return null;
    }

    /** 与 activeQuestInPhase 相同，但不要求任务处于追踪状态。 */
    private static String activeProgressableQuestInPhase(ServerPlayer player, List<String> questIds, String phase) {
        // Same selection order as activeQuestInPhase but uses isPhaseActive, which still needs
        // canProgress but not tracking.
        String selected = CIVDailyCommissionState.selectedFrom(player, questIds);
        if (selected != null && isPhaseActive(player, selected, phase)) {
            return selected;
        }
        for (String questId : questIds) {
            if (isPhaseActive(player, questId, phase)) {
                return questId;
            }
        }
        return null;
    }

    /**
     * The same key is used for both branches, with the fallback passing a generic requirements
     * label as the argument.
     */
    private static QuestText dynamicRequirementsDescription(String key, List<ItemRequirement> requirements) {
        return QuestText.of(
                (player, context) -> Component.translatable(
                        key,
                        requirementsComponent(requirements)),
                Component.translatable(
                        key,
                        Component.translatable("quest.incandescentveritycore.daily.collect.requirements_fallback"))
        );
    }

    private static QuestText dynamicRequirementsObjective(List<ItemRequirement> requirements) {
        return QuestText.of(
                (player, context) -> Component.translatable(
                        "quest.incandescentveritycore.daily.collect.objective",
                        requirementsComponent(requirements)),
                Component.translatable("quest.incandescentveritycore.daily.collect.requirements_fallback")
        );
    }

    /**
     * Unlike the other dynamic texts, this recomputes the per-player berry list each time it is
     * rendered.
     */
    private static QuestText dynamicBerryText(String key) {
        return QuestText.of(
                (player, context) -> Component.translatable(
                        key,
                        requirementsComponent(berryRequirements(player))),
                Component.translatable(
                        key,
                        Component.translatable("quest.incandescentveritycore.daily.berry.targets_fallback"))
        );
    }

    /**
     * Example: raw iron ×10 and raw copper ×10 render as "Raw Iron x10、Raw Copper x10", joined
     * with an ideographic comma in both languages. An empty list gives an empty component.
     */
    private static MutableComponent requirementsComponent(List<ItemRequirement> requirements) {
        MutableComponent result = Component.empty();
        for (int i = 0; i < requirements.size(); i++) {
            if (i > 0) {
                result.append(Component.literal("、"));
            }
            ItemRequirement requirement = requirements.get(i);
            result.append(requirement.item().getDescription()).append(Component.literal(" x" + requirement.count()));
        }
        return result;
    }

    // endregion

    // region 基础构造

    private static ObjectiveBuilder customObjective(String path, int required, QuestText display) {
        // Objective ids live in the incandescentveritycore namespace; required is the count needed
        // to finish.
        return ObjectiveBuilder.custom(resource(path), required).display(display);
    }

    /**
     * The label key gets the "marker.incandescentveritycore." prefix, and the marker is raised two
     * blocks. Example: position (10, 64, -5) is marked at (10, 66, -5).
     */
    private static MarkSpec marker(String labelPath, ResourceKey<Level> dimension, BlockPos pos) {
        return MarkSpec.of("marker.incandescentveritycore." + labelPath,
                new MarkableObject.DimensionPos(dimension, pos.getX(), pos.getY() + 2, pos.getZ()));
    }

    /**
     * Refuses to start while the player is already in a dialogue, and reports false when
     * startDialogue returns null.
     */
    private static boolean openDialogue(ServerPlayer player, Entity npc, String dialogueId) {
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return false;
        }
        return DialogueSessionManager.INSTANCE.startDialogue(player, npc, dialogueId, new DialogueContext()) != null;
    }

    /**
     * When addItem reports failure the stack is dropped into the world instead, so rewards are not
     * lost to a full inventory.
     */
    private static void giveItem(ServerPlayer player, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Compares names without case, so "FIRE" and "fire" match; a null type never matches.
     */
    private static boolean matchesType(ElementalType type, String target) {
        return type != null && type.getName().equalsIgnoreCase(target);
    }

    /**
     * Assumes a wild quest id. Example: path "daily_wild_battle_dragon" minus the 18-character
     * prefix gives "dragon".
     */
    private static String wildType(String questId) {
        return path(questId).substring("daily_wild_battle_".length());
    }

    /**
     * One per gym reward flag, eight flags in all, so the result ranges from 0 to 8.
     */
    private static int badgeCount(ServerPlayer player) {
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

    /** 各矿物委托的图标、报酬与所需材料。 */
    private static Map<String, MaterialCommission> createMinerals() {
        // Money and materials per mineral quest, for example the second entry pays 6000 for 10 raw
        // gold and 10 raw iron.
        Map<String, MaterialCommission> result = new LinkedHashMap<>();
        result.put(MINERAL_QUEST_IDS.get(0), new MaterialCommission(MINERAL_QUEST_IDS.get(0), Items.RAW_IRON, 3000,
                List.of(new ItemRequirement(Items.RAW_IRON, 10), new ItemRequirement(Items.RAW_COPPER, 10))));
        result.put(MINERAL_QUEST_IDS.get(1), new MaterialCommission(MINERAL_QUEST_IDS.get(1), Items.RAW_GOLD, 6000,
                List.of(new ItemRequirement(Items.RAW_GOLD, 10), new ItemRequirement(Items.RAW_IRON, 10))));
        result.put(MINERAL_QUEST_IDS.get(2), new MaterialCommission(MINERAL_QUEST_IDS.get(2), Items.COAL, 2000,
                List.of(new ItemRequirement(Items.COAL, 20), new ItemRequirement(Items.CHARCOAL, 20))));
        result.put(MINERAL_QUEST_IDS.get(3), new MaterialCommission(MINERAL_QUEST_IDS.get(3), Items.AMETHYST_SHARD, 1000,
                List.of(new ItemRequirement(Items.AMETHYST_SHARD, 10), new ItemRequirement(Items.LAPIS_LAZULI, 10))));
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, not the
        // LinkedHashMap order.
        return Map.copyOf(result);
    }

    /** 十名包裹收件人；availability 为 null 表示始终可接取。 */
    private static Map<String, PackageCommission> createPackages() {
        // The null availability on the first two entries makes those professor packages always
        // offered; the gym leader entries use that gym's reward flag. Visibility flags are exposed
        // through packageRecipientVisibility.
        Map<String, PackageCommission> result = new LinkedHashMap<>();
        addPackage(result, PACKAGE_QUEST_IDS.get(0), PACKAGE_RECIPIENT_PROF_GARLANIA,
                "entity.incandescentveritycore.prof_hollis",
                "location.incandescentveritycore.daily.package.research_institute",
                "daily.package.professor", CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                WorldUtils.profGarlania3ResearchInstitute, null,
                CIVPlayerDataManager.displayProfGarlania3ResearchInstitute);
        addPackage(result, PACKAGE_QUEST_IDS.get(1), PACKAGE_RECIPIENT_PROF_JINGLI,
                "entity.incandescentveritycore.prof_jingli",
                "location.incandescentveritycore.daily.package.jingli_lab",
                "daily.package.prof_jingli", CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                WorldUtils.profJingliLapilazCity, null,
                CIVPlayerDataManager.displayProfJingliLapilazCity);
        addPackage(result, PACKAGE_QUEST_IDS.get(2), PACKAGE_RECIPIENT_ROCK_LEADER,
                "entity.incandescentveritycore.rock_gym_leader",
                "location.incandescentveritycore.daily.package.rock_gym",
                "daily.package.rock_leader", CIVDimensions.GYMS_LEVEL_KEY,
                WorldUtils.rockGymLeader1Gyms,
                CIVPlayerDataManager.receivedRockGymRewards,
                CIVPlayerDataManager.displayRockGymLeader1Gyms);
        addPackage(result, PACKAGE_QUEST_IDS.get(3), PACKAGE_RECIPIENT_GRASS_LEADER,
                "entity.incandescentveritycore.grass_gym_leader",
                "location.incandescentveritycore.daily.package.grass_gym",
                "daily.package.grass_leader", CIVDimensions.GYMS_LEVEL_KEY,
                WorldUtils.grassGymLeader1Gyms,
                CIVPlayerDataManager.receivedGrassGymRewards,
                CIVPlayerDataManager.displayGrassGymLeader1Gyms);
        addPackage(result, PACKAGE_QUEST_IDS.get(4), PACKAGE_RECIPIENT_GHOST_LEADER,
                "entity.incandescentveritycore.ghost_gym_leader",
                "location.incandescentveritycore.daily.package.ghost_gym",
                "daily.package.ghost_leader", CIVDimensions.GYMS_LEVEL_KEY,
                WorldUtils.ghostGymLeader2Gyms,
                CIVPlayerDataManager.receivedGhostGymRewards,
                CIVPlayerDataManager.displayGhostGymLeader2Gyms);
        addPackage(result, PACKAGE_QUEST_IDS.get(5), PACKAGE_RECIPIENT_ICE_LEADER,
                "entity.incandescentveritycore.ice_gym_leader",
                "location.incandescentveritycore.daily.package.ice_gym",
                "daily.package.ice_leader", CIVDimensions.GYMS_LEVEL_KEY,
                WorldUtils.iceGymLeader1Gyms,
                CIVPlayerDataManager.receivedIceGymRewards,
                CIVPlayerDataManager.displayIceGymLeader1Gyms);
        addPackage(result, PACKAGE_QUEST_IDS.get(6), PACKAGE_RECIPIENT_GROUND_LEADER,
                "entity.incandescentveritycore.ground_gym_leader",
                "location.incandescentveritycore.daily.package.ground_gym",
                "daily.package.ground_leader", CIVDimensions.GYMS_LEVEL_KEY,
                WorldUtils.groundGymLeader1Gyms,
                CIVPlayerDataManager.receivedGroundGymRewards,
                CIVPlayerDataManager.displayGroundGymLeader1Gyms);
        addPackage(result, PACKAGE_QUEST_IDS.get(7), PACKAGE_RECIPIENT_FIRE_LEADER,
                "entity.incandescentveritycore.fire_gym_leader",
                "location.incandescentveritycore.daily.package.fire_gym",
                "daily.package.fire_leader", CIVDimensions.GYMS_LEVEL_KEY,
                WorldUtils.fireGymLeader1Gyms,
                CIVPlayerDataManager.receivedFireGymRewards,
                CIVPlayerDataManager.displayFireGymLeader1Gyms);
        addPackage(result, PACKAGE_QUEST_IDS.get(8), PACKAGE_RECIPIENT_DARK_LEADER,
                "entity.incandescentveritycore.dark_gym_leader",
                "location.incandescentveritycore.daily.package.dark_gym",
                "daily.package.dark_leader", CIVDimensions.GYMS_LEVEL_KEY,
                WorldUtils.darkGymLeader1Gyms,
                CIVPlayerDataManager.receivedDarkGymRewards,
                CIVPlayerDataManager.displayDarkGymLeader1Gyms);
        addPackage(result, PACKAGE_QUEST_IDS.get(9), PACKAGE_RECIPIENT_ELECTRIC_LEADER,
                "entity.incandescentveritycore.electric_gym_leader",
                "location.incandescentveritycore.daily.package.electric_gym",
                "daily.package.electric_leader", CIVDimensions.GYMS_LEVEL_KEY,
                WorldUtils.electricGymLeader1Gyms,
                CIVPlayerDataManager.receivedElectricGymRewards,
                CIVPlayerDataManager.displayElectricGymLeader1Gyms);
        return Map.copyOf(result);
    }

    /**
     * Stores the record under its own quest id so lookups by id and the record's questId agree.
     */
    private static void addPackage(Map<String, PackageCommission> result, String questId,
                                   String recipientId, String speakerKey, String locationKey,
                                   String markerKey, ResourceKey<Level> dimension, BlockPos position,
                                   CIVPlayerDataManager.BoolData availability,
                                   CIVPlayerDataManager.BoolData visibility) {
        result.put(questId, new PackageCommission(
                questId, recipientId, speakerKey, locationKey, markerKey,
                dimension, position, availability, visibility));
    }

    private static Map<String, ItemRequirement> createTumblestones() {
        // Each tumblestone commission needs 10 stones of one kind.
        return Map.of(
                TUMBLESTONE_QUEST_IDS.get(0), new ItemRequirement(CobblemonItems.TUMBLESTONE, 10),
                TUMBLESTONE_QUEST_IDS.get(1), new ItemRequirement(CobblemonItems.BLACK_TUMBLESTONE, 10),
                TUMBLESTONE_QUEST_IDS.get(2), new ItemRequirement(CobblemonItems.SKY_TUMBLESTONE, 10)
        );
    }

    /**
     * Parses a namespaced id and returns the registry's default item, air, when nothing is
     * registered under it.
     */
    private static Item itemOrAir(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /**
     * Only read inside methods called at registration time, after class initialization, so its
     * position after the static maps does not matter.
     */
    private static final ResourceLocation STELLAR_TERA_SHARD =
            ResourceLocation.parse("mega_showdown:stellar_tera_shard");

    /**
     * Prefixes "quest.incandescentveritycore.daily."; the q helper in the translation section
     * writes keys with the same prefix.
     */
    private static QuestText trQuest(String path) {
        return QuestText.translatable("quest.incandescentveritycore.daily." + path);
    }

    private static DialogueText trDialogue(String path) {
        return DialogueText.translatable("dialogue.incandescentveritycore.daily." + path);
    }

    private static DialogueText receptionist() {
        return DialogueText.translatable("entity.incandescentveritycore.trainer_association_receptionist");
    }

    /**
     * The speaker label is computed per player: the active package recipient, else the talking
     * NPC's display name, else the receptionist.
     */
    private static DialogueText packageRecipientSpeaker() {
        return DialogueText.of((player, npc) -> packageRecipientName(player, npc));
    }

    /**
     * Formats a daily dialogue key with the active recipient's name as its argument.
     */
    private static DialogueText packageRecipientText(String path) {
        return DialogueText.of((player, npc) -> Component.translatable(
                "dialogue.incandescentveritycore.daily." + path,
                packageRecipientName(player)));
    }

    private static Component packageRecipientName(ServerPlayer player) {
        return packageRecipientName(player, null);
    }

    /**
     * The accept phase is checked before deliver, so the offer and accepted lines name the package
     * currently being offered.
     */
    private static Component packageRecipientName(ServerPlayer player, Entity npc) {
        PackageCommission commission = activePackage(player, ACCEPT_PHASE);
        if (commission == null) {
            commission = activePackage(player, DELIVER_PHASE);
        }
        if (commission != null) {
            return Component.translatable(commission.speakerKey());
        }
        // With no active package, the NPC's own name is used when given, otherwise the
        // receptionist label.
        return npc != null
                ? npc.getDisplayName()
                : Component.translatable("entity.incandescentveritycore.trainer_association_receptionist");
    }

    private static DialogueText profJingli() {
        return DialogueText.translatable("entity.incandescentveritycore.prof_jingli");
    }

    /**
     * Speaker label for the reward lines, given as a fixed translation key.
     */
    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574");
    }

    private static DialogueText playerSpeaker() {
        // Shows the player's own name as the speaker, used when the player talks in the package
        // delivery tree.
        return DialogueText.of((player, npc) -> player.getName());
    }

    /**
     * Example: "package/offer" becomes "incandescentveritycore:dialogue/daily/package/offer".
     */
    private static String dialogueId(String path) {
        return id("dialogue/daily/" + path);
    }

    /**
     * Drops the namespace; "incandescentveritycore:daily_tera_shard_collection" gives
     * "daily_tera_shard_collection".
     */
    private static String path(String id) {
        return ResourceLocation.parse(id).getPath();
    }

    /**
     * Objective resource ids share the mod namespace used by id().
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * String form of a namespaced id, used for quest and dialogue ids rather than ResourceLocation
     * objects.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    // endregion

    // region 翻译

    public static void addChineseTranslations(BiConsumer<String, String> add) {
        // Both language hooks share one key list, so a key added once gets both languages.
        addTranslations(add, true);
    }

    public static void addEnglishTranslations(BiConsumer<String, String> add) {
        addTranslations(add, false);
    }

    /**
     * Every entry writes one key through the consumer with the zh or en text chosen by the flag; q
     * and d add the quest and dialogue prefixes.
     */
    private static void addTranslations(BiConsumer<String, String> add, boolean zh) {
        // The quest group label lives outside the daily prefix, so it is written directly.
        add.accept("incandescentveritycore.quest_group.daily_commissions", zh ? "每日委托" : "Daily Commissions");

        q(add, "package.title", zh, "紧急包裹", "Urgent Package");
        q(add, "package.description", zh, "将训练师协会的重要包裹送给%s。", "Deliver an important Trainer Association package to %s.");
        q(add, "package.accept.name", zh, "向接待员确认委托", "Confirm the Commission");
        q(add, "package.accept.description", zh, "前往巨龙之息旅馆（结构 ID：bca:village/fighting_large），与训练师协会接待员确认寄往%s的包裹。", "Visit a Wyrm's Rest inn (structure ID: bca:village/fighting_large) and confirm the package for %s with its receptionist.");
        q(add, "package.accept.objective", zh, "接受紧急包裹委托", "Accept the urgent package commission");
        q(add, "package.deliver.name", zh, "把包裹送给%s", "Deliver the Package to %s");
        q(add, "package.deliver.description", zh, "前往%s，把协会包裹交给%s。奖励：2000 元、经验糖果 M x2。", "Go to %s and deliver the Association package to %s. Reward: 2,000 CobbleDollars and Exp. Candy M x2.");
        q(add, "package.deliver.objective", zh, "与%s对话并交付包裹", "Speak with %s and deliver the package");
        q(add, "shadow.title", zh, "暗影队的阴谋", "Shadow Team's Scheme");
        q(add, "shadow.description", zh, "驱逐在琉璃市郊区抢夺宝可梦的暗影队成员。奖励随徽章数量增加。", "Drive away Shadow Team members stealing Pokémon outside Lapilaz City. The payment scales with your Badges.");
        q(add, "shadow.accept.name", zh, "向接待员确认委托", "Confirm the Commission");
        q(add, "shadow.accept.description", zh, "前往巨龙之息旅馆（结构 ID：bca:village/fighting_large），与训练师协会接待员了解暗影队出没的位置。", "Visit a Wyrm's Rest inn (structure ID: bca:village/fighting_large) and ask the Trainer Association receptionist where Shadow Team was sighted.");
        q(add, "shadow.accept.objective", zh, "接受驱逐暗影队的委托", "Accept the Shadow Team commission");
        q(add, "shadow.hunt.name", zh, "驱逐暗影队", "Drive Away Shadow Team");
        q(add, "shadow.hunt.description", zh, "在琉璃市郊区击败两名暗影队成员。奖励：基础 2000 元，每枚徽章增加 1000 元，最高 10000 元。", "Defeat two Shadow Team members outside Lapilaz City. Reward: 2,000 plus 1,000 per Badge, up to 10,000 CobbleDollars.");
        q(add, "shadow.hunt.objective", zh, "击败两名暗影队成员", "Defeat both Shadow Team members");

        q(add, "mineral.title", zh, "矿物收集", "Mineral Collection");
        q(add, "mineral.description", zh, "替磐铁锻造铺收集委托所需的特殊矿物，并交给铁匠。", "Collect special minerals for Rocksteel Forge and deliver them to the blacksmith.");
        q(add, "mineral.submit.description", zh, "收集并向琉璃市铁匠提交：%s。", "Collect and deliver these materials to the Lapilaz City blacksmith: %s.");
        q(add, "tumblestone.title", zh, "玉石收集", "Tumblestone Collection");
        q(add, "tumblestone.description", zh, "替籽岷收集制作古代精灵球所需的玉石。", "Collect Tumblestones ZiMin needs to craft ancient Poké Balls.");
        q(add, "tumblestone.submit.description", zh, "收集并向岩石系道馆主提交：%s。奖励：3000 元、古代精灵球 x3。", "Collect and deliver this material to the Rock-type Gym Leader: %s. Reward: 3,000 CobbleDollars and Ancient Poké Ball x3.");
        q(add, "collect.name", zh, "收集 %s", "Collect %s");
        q(add, "collect.name_fallback", zh, "收集委托材料", "Collect Commission Materials");
        q(add, "collect.objective", zh, "将 %s 交给委托人", "Deliver %s to the client");
        q(add, "collect.requirements_fallback", zh, "委托材料", "commission materials");

        q(add, "berry.title", zh, "树果收集", "Berry Collection");
        q(add, "berry.description", zh, "替草系道馆主收集三种随机树果。", "Collect three randomly selected Berries for the Grass-type Gym Leader.");
        q(add, "berry.submit.name", zh, "给道馆的宝可梦送树果", "Bring Berries to the Gym");
        q(add, "berry.submit.description", zh, "收集并向草系道馆主提交：%s。奖励：2000 元、树果汁 x3。", "Collect and deliver these Berries to the Grass-type Gym Leader: %s. Reward: 2,000 CobbleDollars and Berry Juice x3.");
        q(add, "berry.submit.objective", zh, "提交 %s", "Deliver %s");
        q(add, "berry.targets_fallback", zh, "随机三种树果", "three selected Berries");

        q(add, "tera.title", zh, "太晶碎块收集", "Tera Shard Collection");
        q(add, "tera.description", zh, "为镜璃博士收集任意属性的太晶碎块。", "Collect Tera Shards of any type for Prof. Crystal.");
        q(add, "tera.submit.name", zh, "收集太晶碎块 x10", "Collect 10 Tera Shards");
        q(add, "tera.submit.description", zh, "任意属性的太晶碎块合计达到 10 个后，前往琉璃市镜璃博士研究所。奖励：2000 元、星晶太晶碎块 x3。", "Collect 10 Tera Shards of any types, then visit Prof. Crystal's Lapilaz City laboratory. Reward: 2,000 CobbleDollars and Stellar Tera Shard x3.");
        q(add, "tera.submit.objective", zh, "向镜璃博士提交太晶碎块 x10", "Deliver 10 Tera Shards to Prof. Crystal");

        q(add, "wild.title", zh, "击败野生宝可梦：%s属性", "Defeat Wild %s-type Pokémon");
        q(add, "wild.description", zh, "在主世界收集与指定属性野生宝可梦战斗的数据。", "Gather battle data from wild Pokémon of the assigned type in the Overworld.");
        q(add, "wild.defeat.name", zh, "击败%s属性宝可梦", "Defeat %s-type Pokémon");
        q(add, "wild.defeat.description", zh, "仅在主世界中计数。击败 3 只%s属性的野生宝可梦。", "Only Overworld battles count. Defeat 3 wild %s-type Pokémon.");
        q(add, "wild.defeat.objective", zh, "击败%s属性野生宝可梦 x3", "Defeat wild %s-type Pokémon x3");
        q(add, "wild.report.name", zh, "向训练师协会提交数据", "Report to the Trainer Association");
        q(add, "wild.report.description", zh, "回到巨龙之息旅馆（结构 ID：bca:village/fighting_large），向协会接待员提交战斗数据。奖励：3000 元、努力值增强剂 x1。", "Return to a Wyrm's Rest inn (structure ID: bca:village/fighting_large) and submit the battle data. Reward: 3,000 CobbleDollars and one vitamin.");
        q(add, "wild.report.objective", zh, "在巨龙之息旅馆（结构 ID：bca:village/fighting_large）与训练师协会接待员对话", "Speak with a Trainer Association receptionist at a Wyrm's Rest inn (structure ID: bca:village/fighting_large)");

        q(add, "bonus.title", zh, "每日委托完成奖励", "Daily Commission Completion Reward");
        q(add, "bonus.description", zh, "今天已完成三个每日委托。前往巨龙之息旅馆（结构 ID：bca:village/fighting_large）的训练师协会领取额外奖励。", "You completed three commissions today. Visit the Trainer Association at a Wyrm's Rest inn (structure ID: bca:village/fighting_large) for an extra reward.");
        q(add, "bonus.claim.name", zh, "领取每日额外奖励", "Claim the Daily Bonus");
        q(add, "bonus.claim.description", zh, "奖励：2000 元、经验糖果 L x1、高级球 x2、全复药 x1。", "Reward: 2,000 CobbleDollars, Exp. Candy L x1, Ultra Ball x2, and Full Restore x1.");
        q(add, "bonus.claim.objective", zh, "在巨龙之息旅馆（结构 ID：bca:village/fighting_large）与训练师协会接待员对话", "Speak with a Trainer Association receptionist at a Wyrm's Rest inn (structure ID: bca:village/fighting_large)");

        d(add, "choice.accept", zh, "接受", "Accept");
        d(add, "choice.decline", zh, "不接受", "Decline");
        d(add, "choice.depart", zh, "我这就出发。", "I will leave at once.");
        d(add, "choice.collect", zh, "收下报酬。", "Accept the payment.");
        d(add, "choice.prepare", zh, "我再准备一下。", "I will gather them first.");
        d(add, "package.offer", zh, "训练师，这里有一件重要包裹需要交给%s。确认送达后，协会会立即结算报酬。你愿意接受这个委托吗？", "Trainer, an important package needs to be delivered to %s. The Association will issue your payment as soon as delivery is confirmed. Will you accept this commission?");
        d(add, "package.accepted", zh, "这是寄给%s的委托包裹，请务必亲手交给本人。任务标记已经更新，一路小心！", "Here is the package for %s. Please deliver it directly to the recipient. Your quest marker has been updated. Travel safely!");
        d(add, "package.recipient_greeting", zh, "%s，你来啦！是训练师协会请你送东西过来的吗？", "%s, good to see you! Did the Trainer Association ask you to deliver something?");
        d(add, "package.choice.commission", zh, "我在训练师协会接了个委托。", "I accepted a Trainer Association commission.");
        d(add, "package.player_commission", zh, "我在训练师协会接了个委托。", "I accepted a Trainer Association commission.");
        d(add, "package.choice.package", zh, "这是你的包裹。", "This package is for you.");
        d(add, "package.recipient_received", zh, "原来是协会送来的包裹！一路辛苦了，谢谢你专程送来！", "So this is the Association package! Thank you for bringing it all this way!");
        d(add, "package.choice.pay", zh, "协会说，送达后会结算报酬。", "The Association said payment would be issued after delivery.");
        d(add, "package.recipient_caught", zh, "当然！我已经完成签收，协会很快就会把报酬发给你。", "Of course! I have confirmed receipt, and the Association will send your payment shortly.");
        d(add, "package.reward", zh, "（%s获得了 2000 元、经验糖果 M x2！）", "(%s received 2,000 CobbleDollars and Exp. Candy M x2!)");

        d(add, "shadow.offer", zh, "训练师，近期有一伙暗影队成员非常猖獗。他们在琉璃市外抢夺训练师的宝可梦，许多还不够强大的训练师苦不堪言。你愿意去帮忙驱逐他们吗？", "Trainer, Shadow Team has become brazen lately. They are stealing Pokémon outside Lapilaz City, and less experienced Trainers cannot stop them. Will you drive them away?");
        d(add, "shadow.accepted", zh, "谢谢你！目击地点已经标进任务系统。那里有两名成员，千万不要大意。", "Thank you! The sighting is marked in your quest system. There are two members, so stay alert.");

        d(add, "mineral.thanks", zh, "叮叮当当！这批矿料成色正合适！训练师，多亏你跑一趟，这是报酬——真男人说到做到！", "Clang, clang! These materials are just right! Thanks for making the trip, Trainer. Here is your reward. A real man keeps his word!");
        d(add, "mineral.choice.submit", zh, "提交收集到的矿物。", "Deliver the collected minerals.");
        d(add, "mineral.reward", zh, "（%s获得了 %s 元！）", "(%s received %s CobbleDollars!)");
        d(add, "mineral.reminder", zh, "炉火生好了，材料还差一些。请带来：%s。我的神镐已经饥渴难耐了！", "The forge is ready, but I still need: %s. My Divine Pickaxe is hungry for work!");

        d(add, "tumblestone.thanks", zh, "……嗯，成色不错，辛苦你了！给你报酬——好了，训练师，继续加油！", "...Yes, the quality is good. Thanks for your work! Here is your reward. Keep it up, Trainer!");
        d(add, "tumblestone.choice.submit", zh, "提交玉石。", "Deliver the Tumblestones.");
        d(add, "tumblestone.reward", zh, "（%s获得了 3000 元、古代精灵球 x3！）", "(%s received 3,000 CobbleDollars and Ancient Poké Ball x3!)");
        d(add, "tumblestone.reminder", zh, "制作古代精灵球的材料还差一点。需要：%s。我的神镐可等着呢！", "The ancient Poke Balls still need a little more material: %s. My Divine Pickaxe is waiting!");

        d(add, "berry.thanks", zh, "感谢你，热心的训练师。这些树果够宝可梦们好好吃一顿了，这是我给你的报酬。", "Thank you, kind Trainer. These Berries will make a fine meal for the Pokémon. Here is your payment.");
        d(add, "berry.choice.submit", zh, "提交收集到的树果。", "Deliver the collected Berries.");
        d(add, "berry.reward", zh, "（%s获得了 2000 元、树果汁 x3！）", "(%s received 2,000 CobbleDollars and Berry Juice x3!)");
        d(add, "berry.reminder", zh, "宝可梦们已经闻到树果香啦，不过委托需要的是：%s。", "The Pokémon can already smell Berries, but the commission calls for: %s.");

        d(add, "tera.greeting", zh, "哎呀，%s，好久不见！收集到我需要的太晶碎块了吗？", "Oh, %s, long time no see! Did you collect the Tera Shards I need?");
        d(add, "tera.choice.submit", zh, "这是我收集到的太晶碎块。", "Here are the Tera Shards I collected.");
        d(add, "tera.thanks", zh, "太好了，谢谢你，这是报酬。", "Wonderful, thank you. Here is your payment.");
        d(add, "tera.reward", zh, "（%s获得了 2000 元、星晶太晶碎块 x3！）", "(%s received 2,000 CobbleDollars and Stellar Tera Shard x3!)");
        d(add, "tera.reminder", zh, "研究需要任意属性的太晶碎块共 10 个。等收集齐了，再带来给我看看吧。", "The research needs 10 Tera Shards of any types. Bring them to me once you have all ten.");

        d(add, "wild.thanks", zh, "感谢您的帮助，这是委托人承诺的报酬。", "Thank you for your help. Here is the reward promised by the client.");
        d(add, "wild.choice.report", zh, "提交战斗数据。", "Submit the battle data.");
        d(add, "wild.reward", zh, "（%s获得了 3000 元、%s x1！）", "(%s received 3,000 CobbleDollars and %s x1!)");

        d(add, "bonus.thanks", zh, "向着星……你好，训练师！你今天已经完成了三个委托。感谢你为联盟做出的贡献，这是训练师协会给予您的报酬。", "To the sta... hello, Trainer! You completed three commissions today. Thank you for supporting the League. This is the Trainer Association's reward.");
        d(add, "bonus.choice.claim", zh, "领取今日额外奖励。", "Claim today's extra reward.");
        d(add, "bonus.reward", zh, "（%s获得了 2000 元、经验糖果 L x1、高级球 x2、全复药 x1！）", "(%s received 2,000 CobbleDollars, Exp. Candy L x1, Ultra Ball x2, and Full Restore x1!)");

        // Reward and marker keys use their own prefixes. Their texts must match what
        // BadgeScaledMoneyReward, SelectedVitaminReward and marker() look up.
        add.accept("reward.incandescentveritycore.daily.badge_scaled_money", zh ? "宝可梦币 × 2000～10000（按徽章数计算）" : "2,000-10,000 CobbleDollars (based on Badges)");
        add.accept("reward.incandescentveritycore.daily.selected_vitamin", zh ? "随机努力值增强剂 × 1" : "Random vitamin x1");
        add.accept("marker.incandescentveritycore.daily.package.receptionist", zh ? "训练师协会接待员" : "Trainer Association Receptionist");
        add.accept("marker.incandescentveritycore.daily.package.professor", zh ? "研究所的霍林博士" : "Prof. Hollis at the Laboratory");
        add.accept("marker.incandescentveritycore.daily.package.prof_jingli", zh ? "琉璃市的镜璃博士" : "Prof. Crystal in Lapilaz City");
        add.accept("marker.incandescentveritycore.daily.package.rock_leader", zh ? "岩石系道馆主：籽岷" : "Rock-type Gym Leader ZiMin");
        add.accept("marker.incandescentveritycore.daily.package.grass_leader", zh ? "草系道馆主：草间拓真" : "Grass-type Gym Leader Takuma Kusama");
        add.accept("marker.incandescentveritycore.daily.package.ghost_leader", zh ? "幽灵系道馆主：大村" : "Ghost-type Gym Leader Omura");
        add.accept("marker.incandescentveritycore.daily.package.ice_leader", zh ? "冰系道馆主：镜璃" : "Ice-type Gym Leader Crystal");
        add.accept("marker.incandescentveritycore.daily.package.ground_leader", zh ? "地面系道馆主：秋" : "Ground-type Gym Leader Qiu");
        add.accept("marker.incandescentveritycore.daily.package.fire_leader", zh ? "火系道馆主" : "Fire-type Gym Leader");
        add.accept("marker.incandescentveritycore.daily.package.dark_leader", zh ? "恶系道馆主：桑白" : "Dark-type Gym Leader Sangbai");
        add.accept("marker.incandescentveritycore.daily.package.electric_leader", zh ? "电系道馆主" : "Electric-type Gym Leader");
        add.accept("location.incandescentveritycore.daily.package.research_institute", zh ? "霍林博士的研究所" : "Prof. Hollis's Laboratory");
        add.accept("location.incandescentveritycore.daily.package.jingli_lab", zh ? "琉璃市镜璃博士的研究点" : "Prof. Crystal's research post in Lapilaz City");
        add.accept("location.incandescentveritycore.daily.package.rock_gym", zh ? "岩石系道馆" : "the Rock-type Gym");
        add.accept("location.incandescentveritycore.daily.package.grass_gym", zh ? "草系道馆" : "the Grass-type Gym");
        add.accept("location.incandescentveritycore.daily.package.ghost_gym", zh ? "幽灵系道馆" : "the Ghost-type Gym");
        add.accept("location.incandescentveritycore.daily.package.ice_gym", zh ? "冰系道馆" : "the Ice-type Gym");
        add.accept("location.incandescentveritycore.daily.package.ground_gym", zh ? "地面系道馆" : "the Ground-type Gym");
        add.accept("location.incandescentveritycore.daily.package.fire_gym", zh ? "火系道馆" : "the Fire-type Gym");
        add.accept("location.incandescentveritycore.daily.package.dark_gym", zh ? "恶系道馆" : "the Dark-type Gym");
        add.accept("location.incandescentveritycore.daily.package.electric_gym", zh ? "电系道馆" : "the Electric-type Gym");
        add.accept("msg.incandescentveritycore.quest_character_occupied", zh ? "该角色正在被其它任务占用" : "This character is currently occupied by another quest.");
        add.accept("marker.incandescentveritycore.daily.shadow.receptionist", zh ? "训练师协会接待员" : "Trainer Association Receptionist");
        add.accept("marker.incandescentveritycore.daily.mineral.blacksmith", zh ? "琉璃市磐铁锻造铺" : "Rocksteel Forge, Lapilaz City");
        add.accept("marker.incandescentveritycore.daily.tumblestone.leader", zh ? "岩石系道馆主：籽岷" : "Rock-type Gym Leader ZiMin");
        add.accept("marker.incandescentveritycore.daily.berry.leader", zh ? "草系道馆主：草间拓真" : "Grass-type Gym Leader Takuma Kusama");
        add.accept("marker.incandescentveritycore.daily.tera.professor", zh ? "镜璃博士研究所" : "Prof. Crystal's Laboratory");
        add.accept("marker.incandescentveritycore.daily.wild.receptionist", zh ? "训练师协会接待员" : "Trainer Association Receptionist");
        add.accept("marker.incandescentveritycore.daily.bonus.receptionist", zh ? "训练师协会接待员" : "Trainer Association Receptionist");
        add.accept("item.incandescentveritycore.trainer_association_package", zh ? "训练师协会的重要包裹" : "Trainer Association Package");
        add.accept("item.incandescentveritycore.trainer_association_package.description", zh ? "需要亲手交给指定收件人的每日委托包裹" : "A daily commission package to be delivered directly to its recipient");
        // The shadow commission adds its own strings last, through the same consumer and language
        // flag.
        CIVDailyShadowCommission.addTranslations(add, zh);
    }

    /**
     * Quest-text helper: the key becomes "quest.incandescentveritycore.daily.<path>".
     */
    private static void q(BiConsumer<String, String> add, String path,
                          boolean zh, String chinese, String english) {
        add.accept("quest.incandescentveritycore.daily." + path, zh ? chinese : english);
    }

    /**
     * Dialogue-text helper: the key becomes "dialogue.incandescentveritycore.daily.<path>".
     */
    private static void d(BiConsumer<String, String> add, String path,
                          boolean zh, String chinese, String english) {
        add.accept("dialogue.incandescentveritycore.daily." + path, zh ? chinese : english);
    }

    // endregion

    private record ItemRequirement(Item item, int count) {}

    /**
     * One mineral commission: quest id, list icon, flat money reward and the materials handed to
     * the blacksmith.
     */
    private record MaterialCommission(String questId, Item icon, int money,
                                      List<ItemRequirement> items) {}

    /**
     * One package commission, holding the recipient's translation keys, marker label and
     * placement, plus the flags that gate the offer (availability) and show the recipient
     * (visibility).
     */
    private record PackageCommission(String questId, String recipientId, String speakerKey,
                                     String locationKey, String markerKey,
                                     ResourceKey<Level> dimension, BlockPos position,
                                     CIVPlayerDataManager.BoolData availability,
                                     CIVPlayerDataManager.BoolData visibility) {
        /**
         * A null availability flag means the package is open to everyone.
         */
        private boolean isAvailableTo(Player player) {
            return availability == null || availability.get(player);
        }
    }

    /**
     * Callback run from a dialogue choice event with the talking player.
     */
    @FunctionalInterface
    private interface PlayerAction {
        void run(ServerPlayer player);
    }

    /**
     * Money is computed when granted, so badges earned after accepting still raise the payout.
     */
    private static final class BadgeScaledMoneyReward implements IReward {
        @Override
        public void grant(ServerPlayer player) {
            CIVCobbleDollarsReward.grant(player, CIVDailyCommissionSetup.badgeScaledReward(player));
        }

        /**
         * Returns the translated fixed range text rather than the exact amount.
         */
        public String describe() {
            return Component.translatable("reward.incandescentveritycore.daily.badge_scaled_money").getString();
        }
    }

    /**
     * Gives one of the vitamin picked by the commission state when the wild report phase
     * completes.
     */
    private static final class SelectedVitaminReward implements IReward {
        @Override
        public void grant(ServerPlayer player) {
            CIVDailyCommissionSetup.giveItem(player, CIVDailyCommissionSetup.selectedVitamin(player), 1);
        }

        public String describe() {
            return Component.translatable("reward.incandescentveritycore.daily.selected_vitamin").getString();
        }
    }
}
