/*
 * Defines the scripted legendary quest chains as static phase and objective tables and registers
 * each chain as a quest. It also turns server events into progress on those quests. PHASES is
 * built once and shared by every method. registerQuest reads it to build the quest graph, and the
 * event handlers and tickPlayer walk the same table through forEachActiveObjective to find the
 * objectives of a player's currently active phases. Each objective's custom resource id is derived
 * from chain, phase and suffix, so registration and QuestEventManager.notifyCustom always name the
 * same objective. That only holds while every ObjectiveSpec passes through PhaseSpec's binding
 * constructor.
 */
package com.garlania.civ.quest.legendary;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestMarkerResolvers;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.minechat.CIVMineChatStoryTriggers;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.garlania.civ.worldgen.CIVJirachiDreamDeployment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.quest.api.IReward;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.builder.QuestBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;
import org.arcadia.arc_quest.questmarker.api.MarkActivations;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerType;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Scripted phases, objectives, markers and server-side triggers of the legendary quest chains.
 */
public final class CIVLegendaryQuestContent {
    /**
     * Built once during class initialisation and keyed by chain id, for example "chain_1" or
     * "solo_jirachi". Each list is in phase order, and the default successor rule in nextPhaseIds
     * links index i to i + 1, so reordering a list changes the quest flow. Map.copyOf makes the
     * map unmodifiable, and its iteration order is not the insertion order.
     */
    private static final Map<String, List<PhaseSpec>> PHASES = buildPhases();

    /**
     * Holds static content only and is never instantiated.
     */
    private CIVLegendaryQuestContent() {
    }

    /**
     * Fails fast with IllegalStateException when a catalog chain has no scripted phases, so a
     * catalog entry without a matching PHASES key stops registration instead of producing an empty
     * quest. The sort order is offset by 10: order 0 sorts as 10, order 3 as 13. Every quest needs
     * the opening quest and completes only when all phases are done.
     */
    public static void registerQuest(CIVLegendaryQuestCatalog.Chain chain, int order) {
        List<PhaseSpec> phases = PHASES.get(chain.id());
        if (phases == null || phases.isEmpty()) {
            throw new IllegalStateException("Missing scripted legendary phases for " + chain.id());
        }
        QuestBuilder quest = CIVQuestBuilder.create(chain.questId())
                .category(QuestCategory.ARCHON)
                .themeColor(ChatFormatting.WHITE)
                .sortOrder(10 + order)
                .icon(Items.NETHER_STAR)
                .repeatable()
                .requiresQuest(CIVLegendaryQuestSetup.OPENING_QUEST_ID)
                .completionPolicy(QuestCompletionPolicy.ALL)
                .displayName(QuestText.translatable(chain.questTitleKey()))
                .description(QuestText.translatable(chain.questDescriptionKey()));
        // Reward previews are attached to the quest definition before any phase is added.
        rewardPreviews(chain).forEach(quest::reward);
        // The loop index is passed to nextPhaseIds, which needs it to find the next entry of a
        // linear chain.
        for (int i = 0; i < phases.size(); i++) {
            PhaseSpec spec = phases.get(i);
            PhaseBuilder phase = PhaseBuilder.create(spec.id())
                    .historyImage(CIVQuestHistoryImages.legendary(chain.questId(), spec.id()))
                    .displayName(QuestText.translatable(spec.key("name")))
                    .description(phaseDescription(spec));
            // Objectives are registered in list order. notifyCustomObjective compares runtime
            // progress by this same index, so the two must stay aligned.
            for (ObjectiveSpec objective : spec.objectives()) {
                // Every objective is a custom objective keyed by its bound resource id. Progress
                // comes only from notifyCustom calls made elsewhere in this class, never from
                // built-in tracking.
                phase.objective(ObjectiveBuilder.custom(objective.resource(), objective.requiredCount())
                        .display(QuestText.translatable(objective.key())));
            }
            // A phase may lead to several next phases, which is how the fan-out into parallel
            // phases is expressed. For chain_3, obtain_poketreat_box leads to all three resolve_
            // beast phases at once.
            List<String> nextPhaseIds = nextPhaseIds(chain.id(), spec.id(), phases, i);
            for (String nextPhaseId : nextPhaseIds) {
                // A join phase, such as chain_2 report_birds, is reached from each parallel
                // branch. Without the condition, the first finished branch would jump straight
                // into the join.
                List<String> prerequisites = parallelPrerequisites(chain.id(), nextPhaseId);
                if (prerequisites.isEmpty()) {
                    phase.thenGoTo(nextPhaseId);
                } else {
                    // The guard reads the player's runtime at transition time. If awaken_moltres
                    // finishes while awaken_zapdos is still open, this edge is refused and the
                    // join is entered only by whichever branch completes last. A null player
                    // always blocks the transition.
                    phase.thenGoTo(nextPhaseId, (player, completed, flags, variables) ->
                            player != null && arePhasesCompleted(player, chain.questId(), prerequisites));
                }
            }
            // markerFor returns null for phases that have no world marker, and such phases get
            // none.
            MarkSpec marker = markerFor(chain.id(), spec.id());
            if (marker != null) {
                phase.markRelatedObject(marker);
            }
            quest.phase(phase);
        }
        // The built definition goes to the quest API only after all phases are added, so a quest
        // is registered whole or, on a thrown exception, not at all.
        ArcQuestAPI.registerQuest(quest.build());
    }

    /**
     * Only the two orb phases have a %s in their description, at the spot where the drop key is
     * named. They get the player's bound drop key as a gold keybind component, so the text shows
     * the player's own binding instead of a fixed key name. Every other phase uses its plain
     * description key.
     */
    private static QuestText phaseDescription(PhaseSpec spec) {
        return "resolve_groudon".equals(spec.id()) || "resolve_kyogre".equals(spec.id())
                ? QuestText.translatable(spec.key("description"), QuestText.Arg.constant(
                Component.keybind("key.drop").withStyle(ChatFormatting.GOLD)))
                : QuestText.translatable(spec.key("description"));
    }

    /**
     * Previews are chosen by chain id. Chains not listed here, and solo_jirachi, show only the
     * text reward named by the catalog's rewardKey. The "money" entries are text rewards and not
     * items.
     */
    private static List<IReward> rewardPreviews(CIVLegendaryQuestCatalog.Chain chain) {
        return switch (chain.id()) {
            case "solo_mewtwo" -> List.of(rewardItem("lost_lore:binding_armor", 1), rewardItem("horizoncobblemonitems:golden_bottle_cap", 1));
            case "solo_mew" -> List.of(rewardItem("horizoncobblemonitems:prismatic_carat", 1));
            case "chain_5" -> List.of(rewardItem("mega_showdown:red_orb", 1), rewardItem("mega_showdown:blue_orb", 1),
                    rewardItem("horizoncobblemonitems:golden_bottle_cap", 4));
            case "chain_4" -> List.of(rewardItem("horizoncobblemonitems:prismatic_carat", 1),
                    rewardItem("legendarymonuments:titan_core", 1), rewardItem("horizoncobblemonitems:golden_bottle_cap", 1));
            case "chain_3" -> List.of(rewardItem("horizoncobblemonitems:prismatic_carat", 1),
                    rewardItem("horizoncobblemonitems:golden_bottle_cap", 1));
            case "chain_2" -> List.of(CIVQuestRewards.text("reward.incandescentveritycore.legendary.chain_2.money"),
                    rewardItem("cobblemon:ability_capsule", 1), rewardItem("lost_lore:shadow_energy", 1),
                    rewardItem("horizoncobblemonitems:golden_bottle_cap", 1));
            case "chain_1" -> List.of(CIVQuestRewards.text("reward.incandescentveritycore.legendary.chain_1.money"),
                    rewardItem("cobblemon:exp_candy_xl", 3), rewardItem("horizoncobblemonitems:prismatic_carat", 1));
            case "solo_celebi" -> List.of(CIVQuestRewards.text("reward.incandescentveritycore.legendary.solo_celebi.money"),
                    rewardItem("cobblemon:full_restore", 3));
            case "solo_latias", "solo_latios" -> List.of(rewardItem("horizoncobblemonitems:prismatic_carat", 1));
            case "solo_jirachi" -> List.of(CIVQuestRewards.text(chain.rewardKey()));
            default -> List.of(CIVQuestRewards.text(chain.rewardKey()));
        };
    }

    /**
     * Parses a namespaced item id string into a preview item reward of the given count.
     */
    private static IReward rewardItem(String item, int count) {
        return CIVQuestRewards.item(ResourceLocation.parse(item), count);
    }

    /**
     * Captures pass true, so capture-only objectives such as obtaining Phione can progress here
     * but never on faint.
     */
    public static void handlePokemonCaptured(PokemonCapturedEvent event) {
        notifyPokemon(event.getPlayer(), event.getPokemon().getSpecies().getResourceIdentifier(), true);
    }

    /**
     * Credits a faint to every player in the battle who is not on the fainted Pokémon's side. In a
     * two-player battle, a player's own Pokémon fainting credits only the opponent.
     */
    public static void handlePokemonFainted(BattleFaintedEvent event) {
        Pokemon killed = event.getKilled().getEffectedPokemon();
        ResourceLocation species = killed.getSpecies().getResourceIdentifier();
        List<UUID> faintedSidePlayers = new ArrayList<>();
        // The actor's player UUIDs are copied into a list so each battle player can be checked
        // against the losing side by UUID.
        event.getKilled().getActor().getPlayerUUIDs().forEach(faintedSidePlayers::add);
        for (ServerPlayer player : event.getBattle().getPlayers()) {
            if (faintedSidePlayers.contains(player.getUUID())) {
                continue;
            }
            // Each credited player gets both a species notification, for catch-or-defeat
            // objectives, and a type-defeat check, for objectives that count defeats of a given
            // type.
            notifyPokemon(player, species, false);
            notifyDefeatedType(player, killed);
        }
    }

    /**
     * Only dream battles end the Jirachi phase. Every player in that battle is finished, and
     * finishJirachiDreamBattle ignores anyone whose battle phase is not active.
     */
    public static void handleBattleVictory(BattleVictoryEvent event) {
        if (!isJirachiDreamBattle(event.getBattle())) {
            return;
        }
        for (ServerPlayer player : event.getBattle().getPlayers()) {
            finishJirachiDreamBattle(player);
        }
    }

    /**
     * Fleeing also ends the dream phase, but only for the player who fled. The fled actor's entity
     * may be null, which finishJirachiDreamBattle tolerates.
     */
    public static void handleBattleFled(BattleFledEvent event) {
        if (isJirachiDreamBattle(event.getBattle())) {
            finishJirachiDreamBattle(event.getPlayer().getEntity());
        }
    }

    /**
     * A battle counts as the dream battle if it holds the deployed dream Jirachi entity. Failing
     * that, it counts if any player is in the dream dimension with solo_jirachi's battle_jirachi
     * phase active, so the phase can end even when no Jirachi entity is found among the actors.
     */
    private static boolean isJirachiDreamBattle(PokemonBattle battle) {
        if (containsDreamJirachi(battle)) {
            return true;
        }
        return battle.getPlayers().stream().anyMatch(player ->
                CIVDimensions.JIRACHI_DREAM_LEVEL_KEY.equals(player.level().dimension())
                        && isPhaseActive(player, "solo_jirachi", "battle_jirachi"));
    }

    /**
     * Only Pokémon actors with a live entity are checked. Player actors and entity-less actors are
     * skipped.
     */
    private static boolean containsDreamJirachi(PokemonBattle battle) {
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PokemonBattleActor pokemonActor
                    && pokemonActor.getEntity() != null
                    && CIVJirachiDreamDeployment.isDreamJirachi(pokemonActor.getEntity())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless battle_jirachi is active for this player, so a second victory or flee
     * event for the same player is a no-op.
     */
    private static void finishJirachiDreamBattle(ServerPlayer player) {
        if (player == null || !isPhaseActive(player, "solo_jirachi", "battle_jirachi")) {
            return;
        }
        PhaseSpec phase = phase("solo_jirachi", "battle_jirachi");
        if (phase == null) {
            return;
        }
        // The actual work runs as a server task rather than inside the battle event. The phase
        // check is repeated there because an earlier queued task may already have completed the
        // phase.
        player.server.execute(() -> {
            if (!isPhaseActive(player, "solo_jirachi", "battle_jirachi")) {
                return;
            }
            // battle_jirachi has exactly one objective, so getFirst is the "battle" objective.
            // Completing it is notified before the teleport.
            QuestEventManager.notifyCustom(player, phase.objectives().getFirst().resource());
            // Sends the player out of the dream to their respawn dimension. If that level is not
            // loaded, the overworld is used instead.
            ServerLevel destination = player.server.getLevel(player.getRespawnDimension());
            if (destination == null) {
                destination = player.server.overworld();
            }
            // Without a personal respawn point, the destination level's shared spawn is used. The
            // 0.5 offsets below place the player at the centre of that block.
            BlockPos spawn = player.getRespawnPosition();
            if (spawn == null) {
                spawn = destination.getSharedSpawnPos();
            }
            player.teleportTo(destination, spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D,
                    player.getRespawnAngle(), 0.0F);
        });
    }

    /**
     * Spawns at most one Manaphy per player. It needs chain_1's resolve_manaphy phase to be
     * active, the per-player triggered flag to be unset, and the touch position to lie inside the
     * ocean monument structure. Any failed condition returns silently.
     */
    public static void handleManaphyTridentTouch(ServerPlayer player, Vec3 position) {
        if (!isPhaseActive(player, "chain_1", "resolve_manaphy")
                || CIVPlayerDataManager.legendaryManaphyTridentTriggered.get(player)
                || !WorldUtils.isInStructure(player.serverLevel(), position, "betteroceanmonuments:ocean_monument")) {
            return;
        }
        triggerManaphy(player, position);
    }

    /**
     * Builds a level-50 Manaphy aimed at one player. It returns null when the species is not
     * registered or the entity cannot be added to the level, and the caller uses that null to
     * leave the trigger flag unset.
     */
    private static PokemonEntity spawnManaphy(ServerLevel level, Vec3 position, UUID playerId) {
        Species species = PokemonSpecies.getByIdentifier(resource("cobblemon", "manaphy"));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[LegendaryPath] Cannot spawn Manaphy: species is missing");
            return null;
        }
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(50);
        // nextInt(64) == 0 makes a shiny roll one in sixty-four.
        pokemon.setShiny(level.random.nextInt(64) == 0);
        List<Stat> stats = new ArrayList<>(List.of(Stats.HP, Stats.ATTACK, Stats.DEFENCE,
                Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED));
        // Three distinct random stats get perfect IVs
        for (int i = 0; i < 3; i++) {
            // Each removal shrinks the list, so the draws range over 6, 5 and then 4 stats and can
            // never pick one stat twice. Drawing 0, 0, 0 gives perfect HP, Attack and Defence.
            pokemon.getIvs().set(stats.remove(level.random.nextInt(stats.size())), 31);
        }
        pokemon.initializeMoveset(true);
        // The cobblemon:pokemon entity type is looked up from the registry at spawn time, and the
        // cast assumes that registry entry is the Pokémon entity type.
        EntityType<PokemonEntity> type = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE.get(
                resource("cobblemon", "pokemon"));
        PokemonEntity entity = new PokemonEntity(level, pokemon, type);
        // The yaw is random in 0 to 360 degrees and the pitch is level.
        entity.moveTo(position.x(), position.y(), position.z(), level.random.nextFloat() * 360.0F, 0.0F);
        // Persistence keeps the spawned Manaphy from despawning. The two persistent data tags mark
        // it as the quest Manaphy and record which player it was spawned for.
        entity.setPersistenceRequired();
        entity.getPersistentData().putBoolean("civ_legendary_manaphy", true);
        entity.getPersistentData().putUUID("civ_target_player", playerId);
        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[LegendaryPath] Failed to add Manaphy at {}", position);
            return null;
        }
        return entity;
    }

    /**
     * The pending Mewtwo battle is advanced every tick. Everything after the early return runs
     * only when the player's tick count is a multiple of 20, once a second at the normal tick
     * rate.
     */
    public static void tickPlayer(ServerPlayer player) {
        CIVLegendaryQuestSetup.tickPendingMewtwoBattle(player);
        if (player.tickCount % 20 != 0) {
            return;
        }
        CIVLegendaryQuestSetup.syncMewtwoSceneVisibility(player);
        CIVMineChatStoryTriggers.tickLegendaryMessages(player);
        // An item objective is notified every second for as long as the player holds any listed
        // item or has ever crafted one. Crafting a vortex stone and then discarding it still
        // counts.
        forEachActiveObjective(player, objective -> {
            if (!objective.items().isEmpty() && objective.items().stream().anyMatch(id -> hasOrCrafted(player, id))) {
                QuestEventManager.notifyCustom(player, objective.resource());
            }
        });
        // Phione can come from hatching rather than capture, so ownership in party or PC is polled
        // here instead of relying on the capture event.
        if (isPhaseActive(player, "chain_1", "hatch_phione") && ownsSpecies(player, resource("cobblemon", "phione"))) {
            PhaseSpec phase = phase("chain_1", "hatch_phione");
            if (phase != null) {
                QuestEventManager.notifyCustom(player, phase.objectives().getFirst().resource());
            }
        }
    }

    /**
     * Runs repairParallelJoin for the three join phases of chains 2, 3 and 4.
     */
    private static void repairParallelJoinProgress(ServerPlayer player) {
        repairParallelJoin(player, "chain_2", "report_birds");
        repairParallelJoin(player, "chain_3", "craft_rainbow_feather");
        repairParallelJoin(player, "chain_4", "return_tablets");
    }

    /**
     * Moves a player straight into a join phase when every prerequisite phase is completed but the
     * join is neither active nor completed. This is a runtime state the conditional thenGoTo edge
     * from registerQuest does not move on its own. It does nothing for unknown chains, quests that
     * are not active, or phases with no prerequisites.
     */
    private static void repairParallelJoin(ServerPlayer player, String chainId, String phaseId) {
        CIVLegendaryQuestCatalog.Chain chain = CIVLegendaryQuestCatalog.chains().stream()
                .filter(candidate -> candidate.id().equals(chainId))
                .findFirst()
                .orElse(null);
        if (chain == null) {
            return;
        }
        ArcQuestPlayer playerData = ArcQuestPlayerManager.getOrCreate(player);
        QuestRuntimeData runtime = playerData.getActiveQuest(chain.questId());
        if (runtime == null || runtime.isPhaseActive(phaseId) || runtime.isPhaseCompleted(phaseId)) {
            return;
        }
        List<String> prerequisites = parallelPrerequisites(chainId, phaseId);
        // Any single unfinished prerequisite blocks the repair. chain_4 with four of its five
        // awaken_ phases done stays where it is.
        if (prerequisites.isEmpty() || prerequisites.stream().anyMatch(prerequisite -> !runtime.isPhaseCompleted(prerequisite))) {
            return;
        }
        // The definition is looked up by the chain's quest id. If no quest is registered under
        // that id, nothing is advanced.
        QuestDefinition quest = QuestRegistry.get(ResourceLocation.parse(chain.questId()));
        if (quest != null) {
            QuestProgressHandler.advanceToPhase(player, playerData, runtime, quest, phaseId);
        }
    }

    /**
     * The triggered flag is set only after a successful spawn, so a failed spawn leaves the
     * trident touch able to retry.
     */
    private static void triggerManaphy(ServerPlayer player, Vec3 position) {
        PokemonEntity manaphy = spawnManaphy(player.serverLevel(), position, player.getUUID());
        if (manaphy != null) {
            CIVPlayerDataManager.legendaryManaphyTridentTriggered.markTrue(player);
        }
    }

    /**
     * Returns true only when the interaction is used to enter the dream, which lets the caller
     * tell whether the bed interaction was consumed. Every false return leaves the player where
     * they are.
     */
    public static boolean handleJirachiBedInteraction(ServerPlayer player, BlockState state) {
        CIVLegendaryQuestCatalog.Chain chain = CIVLegendaryQuestCatalog.chains().stream()
                .filter(candidate -> candidate.id().equals("solo_jirachi"))
                .findFirst().orElse(null);
        // All of these must hold: the solo_jirachi chain exists, its quest is being tracked, the
        // sleep phase is active, the block is in the beds tag and it is night in the player's
        // level.
        if (chain == null || !CIVQuestTracking.isTracked(player, chain.questId())
                || !isPhaseActive(player, "solo_jirachi", "sleep")
                || !state.is(BlockTags.BEDS) || !player.level().isNight()) {
            return false;
        }
        // A missing dream level or a missing spawn point is reported with an action-bar message
        // and does not advance the quest.
        ServerLevel dreamLevel = player.server.getLevel(CIVDimensions.JIRACHI_DREAM_LEVEL_KEY);
        if (dreamLevel == null) {
            player.sendSystemMessage(Component.translatable(
                    "msg.incandescentveritycore.legendary.jirachi_dimension_missing"), true);
            return false;
        }
        BlockPos target = CIVJirachiDreamDeployment.prepareAndFindSpawn(dreamLevel);
        if (target == null) {
            player.sendSystemMessage(Component.translatable(
                    "msg.incandescentveritycore.legendary.jirachi_structure_missing"), true);
            return false;
        }
        PhaseSpec phase = phase("solo_jirachi", "sleep");
        if (phase == null) {
            return false;
        }
        // The sleep objective is notified before the teleport, so the phase advances even though
        // the player moves dimension right after.
        QuestEventManager.notifyCustom(player, phase.objectives().getFirst().resource());
        // The player lands at the centre of the prepared spawn block and keeps their current
        // facing.
        player.teleportTo(dreamLevel, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D,
                player.getYRot(), player.getXRot());
        return true;
    }

    /**
     * Emits a name key, a description key and one key per objective for every phase of every
     * chain. The zh flag picks the Chinese or English text. The keys come from the same key
     * methods used at registration, so the two cannot drift apart.
     */
    public static void addTranslations(BiConsumer<String, String> add, boolean zh) {
        for (List<PhaseSpec> chainPhases : PHASES.values()) {
            for (PhaseSpec phase : chainPhases) {
                add.accept(phase.key("name"), zh ? phase.zhName() : phase.enName());
                add.accept(phase.key("description"), zh ? phase.zhDescription() : phase.enDescription());
                for (ObjectiveSpec objective : phase.objectives()) {
                    add.accept(objective.key(), zh ? objective.zhText() : objective.enText());
                }
            }
        }
    }

    /**
     * Capture-only objectives skip defeats, and every other species objective accepts either a
     * capture or a defeat. Matching compares full resource ids, for example cobblemon:lugia.
     */
    private static void notifyPokemon(ServerPlayer player, ResourceLocation species, boolean captured) {
        forEachActiveObjective(player, objective -> {
            if (objective.captureOnly() && !captured) {
                return;
            }
            if (objective.species().contains(species)) {
                QuestEventManager.notifyCustom(player, objective.resource());
            }
        });
    }

    /**
     * Counts a defeat only for objectives with a non-blank defeated type and a required item, and
     * only while that item is anywhere in the player's inventory. It is not limited to the item in
     * hand.
     */
    private static void notifyDefeatedType(ServerPlayer player, Pokemon killed) {
        forEachActiveObjective(player, objective -> {
            if (objective.defeatedType().isBlank() || objective.requiredHeldItem() == null
                    || !inventoryContains(player, objective.requiredHeldItem())) {
                return;
            }
            // Matches when any of the fainted Pokémon's types has a name equal to the objective's
            // type string. A dual-type Pokémon with one matching type counts once.
            boolean matches = killed.getTypes().iterator().hasNext()
                    && StreamSupport.stream(killed.getTypes().spliterator(), false)
                    .anyMatch(type -> objective.defeatedType().equals(type.getName()));
            if (matches) {
                QuestEventManager.notifyCustom(player, objective.resource());
            }
        });
    }

    /**
     * Visits every objective of every active phase in every scripted chain the player has active.
     * Parallel branches are active at the same time, so chain_4 after consult_simon yields the
     * objectives of all five awaken_ phases together.
     */
    private static void forEachActiveObjective(ServerPlayer player, Consumer<ObjectiveSpec> consumer) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        for (CIVLegendaryQuestCatalog.Chain chain : CIVLegendaryQuestCatalog.chains()) {
            if (!chain.scripted()) {
                continue;
            }
            QuestRuntimeData runtime = data.getActiveQuest(chain.questId());
            if (runtime == null) {
                continue;
            }
            // A chain marked scripted but absent from PHASES contributes nothing instead of
            // failing.
            for (PhaseSpec phase : PHASES.getOrDefault(chain.id(), List.of())) {
                if (runtime.isPhaseActive(phase.id())) {
                    phase.objectives().forEach(consumer);
                }
            }
        }
    }

    /**
     * Registry lookups of an unknown id give air, which is treated as not owned. Otherwise it
     * checks every inventory slot, and then the crafted statistic, so a past craft counts even
     * after the item is gone.
     */
    private static boolean hasOrCrafted(ServerPlayer player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            return false;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.is(item)) {
                return true;
            }
        }
        return player.getStats().getValue(net.minecraft.stats.Stats.ITEM_CRAFTED.get(item)) > 0;
    }

    /**
     * Same slot scan as hasOrCrafted but without the crafting statistic, so only items currently
     * carried count.
     */
    private static boolean inventoryContains(ServerPlayer player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            return false;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the party first and then the PC. Either storage holding one Pokémon of the species is
     * enough.
     */
    private static boolean ownsSpecies(ServerPlayer player, ResourceLocation species) {
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (pokemon.getSpecies().getResourceIdentifier().equals(species)) {
                return true;
            }
        }
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getPC(player)) {
            if (pokemon.getSpecies().getResourceIdentifier().equals(species)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the chain by id on every call and gives false for an unknown chain, a quest that is
     * not active, or an inactive phase.
     */
    private static boolean isPhaseActive(ServerPlayer player, String chainId, String phaseId) {
        CIVLegendaryQuestCatalog.Chain chain = CIVLegendaryQuestCatalog.chains().stream()
                .filter(candidate -> candidate.id().equals(chainId))
                .findFirst()
                .orElse(null);
        if (chain == null) {
            return false;
        }
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(chain.questId());
        return runtime != null && runtime.isPhaseActive(phaseId);
    }

    /**
     * Finds a phase spec by chain and phase id, or null when either is absent.
     */
    private static PhaseSpec phase(String chainId, String phaseId) {
        return PHASES.getOrDefault(chainId, List.of()).stream()
                .filter(candidate -> candidate.id().equals(phaseId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Advances one objective, named by its suffix, of an active phase. Only the first objective
     * with that suffix whose stored progress is still below its required count gets one
     * notification, so repeated calls after completion do nothing. For reach_sky_pillar,
     * "draconid_2" is index 1 and is notified only while its progress is 0.
     */
    static void notifyCustomObjective(ServerPlayer player, String chainId, String phaseId, String objectiveId) {
        PhaseSpec phase = phase(chainId, phaseId);
        if (phase == null) {
            return;
        }
        CIVLegendaryQuestCatalog.Chain chain = CIVLegendaryQuestCatalog.chains().stream()
                .filter(candidate -> candidate.id().equals(chainId))
                .findFirst().orElse(null);
        if (chain == null) {
            return;
        }
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(chain.questId());
        if (runtime == null || !runtime.isPhaseActive(phaseId)) {
            return;
        }
        for (int index = 0; index < phase.objectives().size(); index++) {
            ObjectiveSpec objective = phase.objectives().get(index);
            if (objective.suffix().equals(objectiveId)
                    && runtime.getObjectiveProgress(phaseId, index) < objective.requiredCount()) {
                QuestEventManager.notifyCustom(player, objective.resource());
                return;
            }
        }
    }

    /**
     * Each chain's list order defines its default linear order. Bilingual texts are written inline
     * here, and addTranslations reads them back out.
     */
    private static Map<String, List<PhaseSpec>> buildPhases() {
        Map<String, List<PhaseSpec>> phases = new LinkedHashMap<>();
        phases.put("solo_mew", List.of(
                phase("solo_mew", "purchase_map", "购买古老海图", "Purchase the Old Sea Map",
                        "向接待员支付 50,000 元并取得古老海图。",
                        "Pay the receptionist 50,000 CobbleDollars and receive the Old Sea Map.",
                        custom("purchase", "向接待员购买古老海图", "Purchase the Old Sea Map")),
                phase("solo_mew", "resolve_mew", "最终岛屿的梦幻", "Mew of Faraway Island",
                        "前往最终岛屿，使用古老海图召唤梦幻并捕获或击败它。结构 ID：legendarymonuments:final_island。",
                        "Travel to Faraway Island, summon Mew with the Old Sea Map, then catch or defeat it. Structure ID: legendarymonuments:final_island.",
                        pokemon("mew", "mew", "捕获或击败梦幻", "Catch or defeat Mew"))));

        phases.put("solo_mewtwo", List.of(
                phase("solo_mewtwo", "reach_cloning_lab", "博士的求救", "The Professor's Distress Call",
                        "阅读塔明博士的短信，前往研究所克隆实验室。", "Read Prof. Tamsin's message and reach the research institute's cloning laboratory.",
                        custom("reach_lab", "到达克隆实验室", "Reach the cloning laboratory")),
                phase("solo_mewtwo", "resolve_mewtwo", "失控的超梦", "Mewtwo Out of Control",
                        "保护博士，与超梦对战并控制局面。", "Protect the professor and battle Mewtwo to bring the situation under control.",
                        pokemon("mewtwo", "mewtwo", "捕获或击败超梦", "Catch or defeat Mewtwo")),
                phase("solo_mewtwo", "debrief_professor", "实验事故", "The Cloning Accident",
                        "听塔明博士说明克隆实验发生了什么。", "Hear Prof. Tamsin's explanation of the cloning accident.",
                        custom("debrief", "与塔明博士对话", "Speak with Prof. Tamsin"))));

        phases.put("chain_1", List.of(
                phase("chain_1", "accept_ocean_investigation", "海底异变", "Disturbance Beneath the Sea",
                        "向接待员了解海底神殿发生的异变。", "Ask the receptionist about the disturbance at the ocean monument.",
                        custom("briefing", "接受海底神殿调查", "Accept the ocean monument investigation")),
                phase("chain_1", "resolve_manaphy", "海底神殿的三叉戟", "The Ocean Monument Trident",
                        "在海底神殿取得三叉戟，调查出现的玛纳霏。结构 ID：betteroceanmonuments:ocean_monument。",
                        "Take the trident at the ocean monument and investigate the Manaphy that appears. Structure ID: betteroceanmonuments:ocean_monument.",
                        pokemon("manaphy", "manaphy", "捕获或击败玛纳霏", "Catch or defeat Manaphy")),
                phase("chain_1", "report_manaphy", "报告海中异变", "Report the Ocean Investigation",
                        "回到巨龙之息旅馆，将调查结果告诉接待员。", "Return to Wyrm's Rest and report the investigation to the receptionist.",
                        custom("report", "向接待员报告", "Report to the receptionist")),
                phase("chain_1", "hatch_phione", "玛纳霏的后代", "Manaphy's Offspring",
                        "让玛纳霏与百变怪在牧场生蛋，孵化并获得霏欧纳。", "Breed Manaphy with Ditto at a pasture, hatch the Egg, and obtain Phione.",
                        pokemonCapture("phione", "phione", "获得霏欧纳", "Obtain Phione"))));

        phases.put("chain_2", List.of(
                phase("chain_2", "buy_urns", "三件古代瓮", "Three Ancient Urns",
                        "向接待员支付 60,000 元并取得三件古代瓮。", "Pay the receptionist 60,000 CobbleDollars and receive the three ancient urns.",
                        custom("purchase", "购买三件古代瓮", "Purchase the three ancient urns")),
                phase("chain_2", "consult_jingli", "研究古代瓮", "Study the Ancient Urns",
                        "前往琉璃市，请镜璃博士鉴定三件古代瓮。", "Visit Prof. Jingli in Lapilaz City and ask her to identify the ancient urns.",
                        custom("consult", "与镜璃博士对话", "Speak with Prof. Jingli")),
                birdPhase("moltres", "fire", "urn_of_embers", "余烬之瓮", "Urn of Embers", "火焰鸟", "Moltres"),
                birdPhase("zapdos", "electric", "urn_of_storms", "风暴之瓮", "Urn of Storms", "闪电鸟", "Zapdos"),
                birdPhase("articuno", "ice", "urn_of_frost", "冰霜之瓮", "Urn of Frost", "急冻鸟", "Articuno"),
                phase("chain_2", "report_birds", "提交三神鸟报告", "Report the Legendary Birds",
                        "回到巨龙之息旅馆，将三神鸟的调查结果告诉接待员。",
                        "Return to Wyrm's Rest and report the Legendary Bird investigation.",
                        custom("report", "向接待员报告", "Report to the receptionist")),
                phase("chain_2", "craft_vortex_stone", "合成漩涡之石", "Craft the Vortex Stone",
                        "将熔岩之石、雷电之石和极寒之石合成为漩涡之石。", "Combine the Molten, Zap, and Arctic Stones into a Vortex Stone.",
                        item("vortex", "legendarymonuments:vortex_stone", "合成漩涡之石", "Craft a Vortex Stone")),
                phase("chain_2", "resolve_lugia", "洛奇亚神殿", "Lugia Temple",
                        "前往洛奇亚神殿，使用漩涡之石召唤并捕获或击败洛奇亚。结构 ID：legendarymonuments:lugia_temple。",
                        "Travel to Lugia Temple and use the Vortex Stone to summon and catch or defeat Lugia. Structure ID: legendarymonuments:lugia_temple.",
                        pokemon("lugia", "lugia", "捕获或击败洛奇亚", "Catch or defeat Lugia"))));

        phases.put("chain_3", List.of(
                phase("chain_3", "obtain_poketreat_box", "宝可梦方块盒", "The Poketreat Box",
                        "前往树果零食专卖店，从宝可梦食物商人处购买宝可梦方块盒。",
                        "Buy a Poketreat Box from the Pokemon food merchant at the Berry Snack Shop.",
                        item("box", "legendarymonuments:poketreat_box", "获得宝可梦方块盒", "Obtain a Poketreat Box")),
                beastPhase("entei", "炎帝", "Entei"),
                beastPhase("raikou", "雷公", "Raikou"),
                beastPhase("suicune", "水君", "Suicune"),
                phase("chain_3", "craft_rainbow_feather", "合成虹色羽毛", "Craft the Rainbow Feather",
                        "将三种羽毛合成为虹色羽毛。曾经合成过也会计入进度。",
                        "Combine the three feathers into a Rainbow Feather. A previous craft also counts.",
                        item("rainbow", "legendarymonuments:rainbow_feather", "合成虹色羽毛", "Craft a Rainbow Feather")),
                phase("chain_3", "resolve_hooh", "铃铛塔之巅", "Atop the Bell Tower",
                        "登上铃铛塔，使用虹色羽毛召唤并处理凤王。结构 ID：legendarymonuments:traditional_village/ecruteak。",
                        "Climb the Bell Tower and use the Rainbow Feather to summon and confront Ho-Oh. Structure ID: legendarymonuments:traditional_village/ecruteak.",
                        pokemon("hooh", "hooh", "捕获或击败凤王", "Catch or defeat Ho-Oh"))));

        phases.put("solo_celebi", List.of(
                phase("solo_celebi", "meet_nurse_joy", "乔伊护士的旧精灵球", "Nurse Joy's Old Poke Ball",
                        "阅读乔伊护士的短信，前往琉璃市精灵中心。", "Read Nurse Joy's message and visit the Pokemon Center in Lapilaz City.",
                        custom("meet_joy", "与乔伊护士对话", "Speak with Nurse Joy")),
                phase("solo_celebi", "receive_gs_ball", "GS 球", "The GS Ball",
                        "从乔伊护士处取得 GS 球，并查看她发来的桐树林祠堂照片。",
                        "Receive the GS Ball from Nurse Joy and view her photo of the Ilex Shrine.",
                        item("gs_ball", "legendarymonuments:gs_ball", "获得 GS 球", "Obtain the GS Ball")),
                phase("solo_celebi", "resolve_celebi", "桐树林祠堂", "Ilex Shrine",
                        "在森林中寻找桐树林祠堂，使用 GS 球召唤并捕获或击败时拉比。该目标是生成特征而非结构；生成特征 ID：legendarymonuments:ilex_shrine_placed。",
                        "Find an Ilex Shrine in a forest and use the GS Ball to summon and catch or defeat Celebi. This target is a placed feature rather than a structure; placed feature ID: legendarymonuments:ilex_shrine_placed.",
                        pokemon("celebi", "celebi", "捕获或击败时拉比", "Catch or defeat Celebi")),
                phase("solo_celebi", "show_celebi", "履行约定", "Keep the Promise",
                        "带着时拉比回到琉璃市精灵中心，让乔伊护士看看它。",
                        "Return to the Lapilaz City Pokemon Center with Celebi and show it to Nurse Joy.",
                        custom("show", "向乔伊护士展示时拉比", "Show Celebi to Nurse Joy"))));

        phases.put("solo_latias", eonPhases("solo_latias", "latias", "拉帝亚斯", "Latias"));
        phases.put("solo_latios", eonPhases("solo_latios", "latios", "拉帝欧斯", "Latios"));

        phases.put("solo_jirachi", List.of(
                phase("solo_jirachi", "sleep", "久违的好梦", "A Long-Awaited Rest",
                        "追踪本任务，在夜晚与任意床交互，进入群星照耀的梦境。",
                        "Track this quest and interact with any bed at night to enter a starlit dream.",
                        custom("sleep", "夜晚与床交互并进入梦境", "Interact with a bed at night and enter the dream")),
                phase("solo_jirachi", "battle_jirachi", "梦中的基拉祈", "Jirachi in the Dream",
                        "在梦境维度中找到无法捕获的基拉祈并与它对战。",
                        "Find the uncapturable Jirachi in the dream dimension and battle it.",
                        custom("battle", "完成与基拉祈的对战", "Complete the battle with Jirachi"))));

        phases.put("chain_4", List.of(
                phase("chain_4", "receive_golem_scrap", "古代残骸", "Ancient Golem Scrap",
                        "从接待员处取得古代残骸，并带去给岩石道馆主籽岷。", "Receive the ancient Golem Scrap and take it to Rock Gym Leader ZiMin.",
                        custom("accept", "接受古代残骸委托", "Accept the Golem Scrap commission")),
                phase("chain_4", "consult_simon", "籽岷的古老配方", "ZiMin's Ancient Recipe",
                        "向籽岷展示古代残骸，了解五种属性魔像钥匙。", "Show ZiMin the Golem Scrap and learn about the five elemental Golem Keys.",
                        custom("consult", "与籽岷对话", "Speak with ZiMin")),
                regiPhase("regirock", "rock", "雷吉洛克", "Regirock"),
                regiPhase("regice", "ice", "雷吉艾斯", "Regice"),
                regiPhase("registeel", "steel", "雷吉斯奇鲁", "Registeel"),
                regiPhase("regieleki", "electric", "雷吉艾勒奇", "Regieleki"),
                regiPhase("regidrago", "dragon", "雷吉铎拉戈", "Regidrago"),
                phase("chain_4", "return_tablets", "五块古代石板", "The Five Ancient Tablets",
                        "将五块石板带回去给籽岷研究。", "Bring all five tablets back to ZiMin for study.",
                        custom("return", "向籽岷展示五块石板", "Show the five tablets to ZiMin")),
                phase("chain_4", "craft_titan_key", "合成巨人钥匙", "Craft the Titan Key",
                        "使用五块石板合成巨人钥匙。曾经合成过也会计入进度。",
                        "Craft the Titan Key from the five tablets. A previous craft also counts.",
                        item("titan_key", "legendarymonuments:titan_key", "合成巨人钥匙", "Craft the Titan Key")),
                phase("chain_4", "resolve_regigigas", "神柱王苏醒", "The Colossal Pokemon Awakens",
                        "前往雪峰神殿顶部，复活并捕获或击败雷吉奇卡斯。结构 ID：legendarymonuments:snowpoint_temple。",
                        "Reach the top of Snowpoint Temple, awaken Regigigas, and catch or defeat it. Structure ID: legendarymonuments:snowpoint_temple.",
                        pokemon("regigigas", "regigigas", "捕获或击败雷吉奇卡斯", "Catch or defeat Regigigas"))));

        phases.put("chain_5", List.of(
                customPhase("chain_5", "accept_weather_investigation", "异常天象", "Abnormal Weather",
                        "向接待员了解水舰队与火岩队的异常活动。",
                        "Ask the receptionist about Team Aqua and Team Magma's unusual activity.",
                        "接受调查委托", "Accept the investigation"),
                customPhase("chain_5", "investigate_terra_cave", "前往火山洞穴", "Investigate Terra Cave",
                        "前往火山洞穴，找到火岩队首领赤焰松。结构 ID：ptl_structures:terra_cave。",
                        "Travel to Terra Cave and find Team Magma's leader, Maxie. Structure ID: ptl_structures:terra_cave.",
                        "找到赤焰松", "Find Maxie"),
                customPhase("chain_5", "defeat_maxie", "阻止赤焰松", "Stop Maxie",
                        "在火山洞穴击败赤焰松，调查固拉多突然离开的原因。结构 ID：ptl_structures:terra_cave。",
                        "Defeat Maxie in Terra Cave and investigate why Groudon suddenly departed. Structure ID: ptl_structures:terra_cave.",
                        "击败赤焰松", "Defeat Maxie"),
                customPhase("chain_5", "investigate_marine_cave", "前往海洋洞穴", "Investigate Marine Cave",
                        "前往海洋洞穴，找到水舰队首领水梧桐。结构 ID：ptl_structures:marine_cave。",
                        "Travel to Marine Cave and find Team Aqua's leader, Archie. Structure ID: ptl_structures:marine_cave.",
                        "找到水梧桐", "Find Archie"),
                customPhase("chain_5", "defeat_archie", "阻止水梧桐", "Stop Archie",
                        "在海洋洞穴击败水梧桐，并见证盖欧卡被错误的宝珠唤醒。结构 ID：ptl_structures:marine_cave。",
                        "Defeat Archie in Marine Cave and witness Kyogre awaken to the wrong orb. Structure ID: ptl_structures:marine_cave.",
                        "击败水梧桐", "Defeat Archie"),
                customPhase("chain_5", "lapilaz_crisis", "固拉多、盖欧卡", "Groudon and Kyogre",
                        "赶往琉璃市，与众人商议如何阻止两只超古代宝可梦。",
                        "Hurry to Lapilaz City and determine how to stop the two super-ancient Pokemon.",
                        "到达琉璃市危机现场", "Reach the crisis in Lapilaz City"),
                phase("chain_5", "reach_sky_pillar", "天空之柱的试炼", "The Sky Pillar Trial",
                        "与阿卡迪亚前往天空之柱，请求烈空坐出面恢复平衡。结构 ID：ptl_structures:sky_pillar。",
                        "Travel to Sky Pillar with Arcadia and ask Rayquaza to restore balance. Structure ID: ptl_structures:sky_pillar.",
                        custom("draconid_1", "击败第一位流星之民", "Defeat the first Draconid Trainer"),
                        custom("draconid_2", "击败第二位流星之民", "Defeat the second Draconid Trainer"),
                        custom("draconid_3", "击败第三位流星之民", "Defeat the third Draconid Trainer"),
                        custom("recognition", "取得烈空坐的认可", "Earn Rayquaza's recognition")),
                customPhase("chain_5", "restore_balance", "恢复天地平衡", "Restore the Balance",
                        "返回琉璃市，见证烈空坐平息固拉多与盖欧卡的争斗。",
                        "Return to Lapilaz City and witness Rayquaza end the clash between Groudon and Kyogre.",
                        "完成琉璃市危机剧情", "Complete the Lapilaz City crisis"),
                phase("chain_5", "resolve_rayquaza", "调查烈空坐", "Investigate Rayquaza",
                        "返回天空之柱，挑战并捕获或击败烈空坐。结构 ID：ptl_structures:sky_pillar。",
                        "Return to Sky Pillar and catch or defeat Rayquaza. Structure ID: ptl_structures:sky_pillar.",
                        pokemon("rayquaza", "rayquaza", "捕获或击败烈空坐", "Catch or defeat Rayquaza")),
                phase("chain_5", "resolve_groudon", "调查固拉多", "Investigate Groudon",
                        "在火山洞穴按【%s】丢出朱红色宝珠召唤固拉多，并捕获或击败它。结构 ID：ptl_structures:terra_cave。",
                        "Press [%s] in Terra Cave to throw the Red Orb and summon Groudon, then catch or defeat it. Structure ID: ptl_structures:terra_cave.",
                        pokemon("groudon", "groudon", "捕获或击败固拉多", "Catch or defeat Groudon")),
                phase("chain_5", "resolve_kyogre", "调查盖欧卡", "Investigate Kyogre",
                        "在海洋洞穴按【%s】丢出靛蓝色宝珠召唤盖欧卡，并捕获或击败它。结构 ID：ptl_structures:marine_cave。",
                        "Press [%s] in Marine Cave to throw the Blue Orb and summon Kyogre, then catch or defeat it. Structure ID: ptl_structures:marine_cave.",
                        pokemon("kyogre", "kyogre", "捕获或击败盖欧卡", "Catch or defeat Kyogre")),
                phase("chain_5", "resolve_deoxys", "调查代欧奇希斯", "Investigate Deoxys",
                        "前往诞生之岛，捕获或击败代欧奇希斯。结构 ID：mythical:birth_island。",
                        "Travel to Birth Island and catch or defeat Deoxys. Structure ID: mythical:birth_island.",
                        pokemon("deoxys", "deoxys", "捕获或击败代欧奇希斯", "Catch or defeat Deoxys"))));
        // The copy is unmodifiable, so the table cannot be altered after class initialisation.
        return Map.copyOf(phases);
    }

    /**
     * Builds the shared three-phase flow for Latias and Latios. Only the species and its names
     * differ, and the treat item id is built as the species plus "_treat", for example
     * latias_treat. Both chains therefore use the phase ids obtain_poketreat_box, craft_eon_treat
     * and resolve_eon.
     */
    private static List<PhaseSpec> eonPhases(String chain, String species, String zh, String en) {
        return List.of(
                phase(chain, "obtain_poketreat_box", "宝可梦方块盒", "The Poketreat Box",
                        "从树果零食专卖店的宝可梦食物商人处购买宝可梦方块盒。",
                        "Buy a Poketreat Box from the Pokemon food merchant at the Berry Snack Shop.",
                        item("box", "legendarymonuments:poketreat_box", "获得宝可梦方块盒", "Obtain a Poketreat Box")),
                phase(chain, "craft_eon_treat", "合成" + zh + "方块", "Craft a " + en + " Treat",
                        "合成" + zh + "方块。曾经合成过也会计入进度。",
                        "Craft a " + en + " Treat. A previous craft also counts.",
                        item("eon_treat", "legendarymonuments:" + species + "_treat", "合成" + zh + "方块", "Craft a " + en + " Treat")),
                phase(chain, "resolve_eon", "南方岛屿的" + zh, en + " of Southern Island",
                        "前往南方岛屿，用" + zh + "方块盒右击无限宝可梦基座，召唤并捕获或击败" + zh + "。结构 ID：legendarymonuments:southern_island。",
                        "Travel to Southern Island, use the " + en + " Treat on the Infinite Pokemon Pedestal, then catch or defeat " + en + ". Structure ID: legendarymonuments:southern_island.",
                        pokemon("eon", species, "捕获或击败" + zh, "Catch or defeat " + en)));
    }

    /**
     * Builds a chain_4 awaken_ phase with two item objectives. The key id comes from the type and
     * the tablet id from the species: regice gives ice_golem_key and regice_tablet.
     */
    private static PhaseSpec regiPhase(String species, String type, String zh, String en) {
        return phase("chain_4", "awaken_" + species, "唤醒" + zh, "Awaken " + en,
                "制作对应魔像钥匙，在雪峰神殿完成机关，唤醒" + zh + "并取得石板。结构 ID：legendarymonuments:snowpoint_temple。",
                "Craft the matching Golem Key, solve its Snowpoint Temple chamber, awaken " + en + ", and obtain its tablet. Structure ID: legendarymonuments:snowpoint_temple.",
                item("key", "legendarymonuments:" + type + "_golem_key", "制作" + zh + "的魔像钥匙", "Craft the Golem Key for " + en),
                item("tablet", "legendarymonuments:" + species + "_tablet", "获得" + zh + "石板", "Obtain the " + en + " Tablet"));
    }

    /**
     * Builds a chain_2 awaken_ phase whose only objective is to catch or defeat the bird. The type
     * is used only through typeName in the description text, and the urn names appear only in the
     * display strings.
     */
    private static PhaseSpec birdPhase(String species, String type, String item, String zhItem,
                                       String enItem, String zh, String en) {
        return phase("chain_2", "awaken_" + species, zhItem + "：" + zh, enItem + ": " + en,
                "携带" + zhItem + "击败 30 只" + typeName(type, true) + "属性宝可梦，再召唤并处理" + zh + "。",
                "While carrying the " + enItem + ", defeat 30 " + typeName(type, false) + "-type Pokemon, then summon and confront " + en + ".",
                pokemon(species, species, "捕获或击败" + zh, "Catch or defeat " + en));
    }

    /**
     * Builds a chain_3 resolve_ phase with two objectives, crafting the species treat and then
     * catching or defeating the beast. For entei the phase id is resolve_entei and the item is
     * entei_treat.
     */
    private static PhaseSpec beastPhase(String species, String zh, String en) {
        return phase("chain_3", "resolve_" + species, "烧焦塔的" + zh, en + " of the Burned Tower",
                "制作对应方块并前往烧焦塔，召唤并处理" + zh + "。曾经合成过也会计入进度。结构 ID：legendarymonuments:traditional_village/ecruteak。",
                "Craft the matching Treat, then summon and confront " + en + " at the Burned Tower. A previous craft also counts. Structure ID: legendarymonuments:traditional_village/ecruteak.",
                item("treat", "legendarymonuments:" + species + "_treat", "制作" + zh + "方块", "Craft an " + en + " Treat"),
                pokemon(species, species, "捕获或击败" + zh, "Catch or defeat " + en));
    }

    /**
     * Shortcut for a phase with one custom objective whose suffix is always "complete".
     */
    private static PhaseSpec customPhase(String chain, String id, String zh, String en, String zhDescription,
                                         String enDescription, String objectiveZh, String objectiveEn) {
        return phase(chain, id, zh, en, zhDescription, enDescription, custom("complete", objectiveZh, objectiveEn));
    }

    /**
     * The varargs objectives are frozen into a list. PhaseSpec's constructor then binds each of
     * them to this chain and phase id.
     */
    private static PhaseSpec phase(String chain, String id, String zh, String en, String zhDescription,
                                   String enDescription, ObjectiveSpec... objectives) {
        return new PhaseSpec(chain, id, zh, en, zhDescription, enDescription, List.of(objectives));
    }

    private static ObjectiveSpec custom(String suffix, String zh, String en) {
        // A plain one-step objective with no species, items or type rule. Its chain and phase are
        // blank until PhaseSpec binds them.
        return new ObjectiveSpec(suffix, zh, en, 1, List.of(), List.of(), false, "", null, "", "");
    }

    /**
     * Catch-or-defeat objective for one species under the cobblemon namespace, with a required
     * count of 1.
     */
    private static ObjectiveSpec pokemon(String suffix, String species, String zh, String en) {
        return pokemonAny(suffix, List.of(species), false, zh, en);
    }

    /**
     * As pokemon, but it progresses only on capture, so fainting the species does not count.
     */
    private static ObjectiveSpec pokemonCapture(String suffix, String species, String zh, String en) {
        return pokemonAny(suffix, List.of(species), true, zh, en);
    }

    /**
     * Multi-species variant that accepts defeats as well as captures.
     */
    private static ObjectiveSpec pokemonAny(String suffix, List<String> species, String zh, String en) {
        return pokemonAny(suffix, species, false, zh, en);
    }

    /**
     * Species paths are namespaced to cobblemon here, so callers pass bare paths such as "mew".
     */
    private static ObjectiveSpec pokemonAny(String suffix, List<String> species, boolean captureOnly,
                                            String zh, String en) {
        return new ObjectiveSpec(suffix, zh, en, 1,
                species.stream().map(path -> resource("cobblemon", path)).toList(),
                List.of(), captureOnly, "", null, "", "");
    }

    /**
     * Single-item objective; the item id must be a full namespaced id.
     */
    private static ObjectiveSpec item(String suffix, String item, String zh, String en) {
        return itemAny(suffix, List.of(item), zh, en);
    }

    /**
     * Item ids are parsed here, so a malformed id string throws while PHASES is being built.
     */
    private static ObjectiveSpec itemAny(String suffix, List<String> items, String zh, String en) {
        return new ObjectiveSpec(suffix, zh, en, 1, List.of(),
                items.stream().map(ResourceLocation::parse).toList(), false, "", null, "", "");
    }

    /**
     * Builds a counted type-defeat objective. notifyDefeatedType progresses it only while the
     * player carries the given item.
     */
    private static ObjectiveSpec typeDefeats(String suffix, String type, String item, int count, String zh, String en) {
        return new ObjectiveSpec(suffix, zh, en, count, List.of(), List.of(), false, type, ResourceLocation.parse(item), "", "");
    }

    /**
     * Localises the three type names the bird phases use. Any other type falls through unchanged
     * in both languages.
     */
    private static String typeName(String type, boolean zh) {
        return zh ? switch (type) {
            case "fire" -> "火";
            case "electric" -> "电";
            case "ice" -> "冰";
            default -> type;
        } : switch (type) {
            case "fire" -> "Fire";
            case "electric" -> "Electric";
            case "ice" -> "Ice";
            default -> type;
        };
    }

    /**
     * Gives the phase ids that follow a phase. Chains 2, 3 and 4 fan out into parallel phases and
     * fan back into one join. In chain_5, restore_balance opens four final phases, and none of
     * them has a successor. All other chains move to the next list entry: in chain_1, index 0
     * leads to resolve_manaphy and the last index leads nowhere.
     */
    private static List<String> nextPhaseIds(String chain, String phaseId, List<PhaseSpec> phases, int index) {
        return switch (chain) {
            case "chain_2" -> switch (phaseId) {
                case "buy_urns" -> List.of("consult_jingli");
                case "consult_jingli" -> List.of("awaken_moltres", "awaken_zapdos", "awaken_articuno");
                case "awaken_moltres", "awaken_zapdos", "awaken_articuno" -> List.of("report_birds");
                case "report_birds" -> List.of("craft_vortex_stone");
                case "craft_vortex_stone" -> List.of("resolve_lugia");
                default -> List.of();
            };
            case "chain_3" -> switch (phaseId) {
                case "obtain_poketreat_box" -> List.of("resolve_entei", "resolve_raikou", "resolve_suicune");
                case "resolve_entei", "resolve_raikou", "resolve_suicune" -> List.of("craft_rainbow_feather");
                case "craft_rainbow_feather" -> List.of("resolve_hooh");
                default -> List.of();
            };
            case "chain_4" -> switch (phaseId) {
                case "receive_golem_scrap" -> List.of("consult_simon");
                case "consult_simon" -> List.of("awaken_regirock", "awaken_regice", "awaken_registeel",
                        "awaken_regieleki", "awaken_regidrago");
                case "awaken_regirock", "awaken_regice", "awaken_registeel", "awaken_regieleki",
                     "awaken_regidrago" -> List.of("return_tablets");
                case "return_tablets" -> List.of("craft_titan_key");
                case "craft_titan_key" -> List.of("resolve_regigigas");
                default -> List.of();
            };
            case "chain_5" -> switch (phaseId) {
                case "restore_balance" -> List.of("resolve_rayquaza", "resolve_groudon", "resolve_kyogre", "resolve_deoxys");
                case "resolve_rayquaza", "resolve_groudon", "resolve_kyogre", "resolve_deoxys" -> List.of();
                // The early chain_5 phases up to restore_balance still follow list order.
                default -> index + 1 < phases.size() ? List.of(phases.get(index + 1).id()) : List.of();
            };
            default -> index + 1 < phases.size() ? List.of(phases.get(index + 1).id()) : List.of();
        };
    }

    /**
     * Lists the parallel phases a join needs. These lists must match the fan-in cases in
     * nextPhaseIds, or the join's guard would wait on phases that never run.
     */
    private static List<String> parallelPrerequisites(String chain, String phaseId) {
        if ("chain_2".equals(chain) && "report_birds".equals(phaseId)) {
            return List.of("awaken_moltres", "awaken_zapdos", "awaken_articuno");
        }
        if ("chain_3".equals(chain) && "craft_rainbow_feather".equals(phaseId)) {
            return List.of("resolve_entei", "resolve_raikou", "resolve_suicune");
        }
        if ("chain_4".equals(chain) && "return_tablets".equals(phaseId)) {
            return List.of("awaken_regirock", "awaken_regice", "awaken_registeel", "awaken_regieleki",
                    "awaken_regidrago");
        }
        return List.of();
    }

    /**
     * Gives false when the quest is no longer active, even if the listed phases were done earlier.
     */
    private static boolean arePhasesCompleted(ServerPlayer player, String questId, List<String> phaseIds) {
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(questId);
        return runtime != null && phaseIds.stream().allMatch(runtime::isPhaseCompleted);
    }

    /**
     * Picks a world marker for a phase, and the first matching rule wins. Several rules test the
     * phase id alone, so obtain_poketreat_box gets the food merchant marker in chain_3,
     * solo_latias and solo_latios alike. Phases matched by no rule get null and no marker.
     */
    private static MarkSpec markerFor(String chain, String phaseId) {
        if (Set.of("purchase_map", "buy_urns", "report_birds", "receive_golem_scrap",
                "accept_weather_investigation").contains(phaseId)) {
            // Phases that involve the receptionist reuse the marker set up by the trainer
            // association side quest.
            return CIVTrainerAssociationSideQuestSetup.receptionistMarker();
        }
        if ("consult_jingli".equals(phaseId)) {
            return positionMarker("entity.incandescentveritycore.prof_jingli",
                    CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.profJingliLapilazCity);
        }
        if ("meet_nurse_joy".equals(phaseId) || "show_celebi".equals(phaseId)) {
            return positionMarker("entity.incandescentveritycore.nurse_joy",
                    CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.nurseJoy1LapilazCity);
        }
        if ("consult_simon".equals(phaseId) || "return_tablets".equals(phaseId)) {
            return positionMarker("entity.incandescentveritycore.rock_gym_leader",
                    CIVDimensions.GYMS_LEVEL_KEY, WorldUtils.rockGymLeader1Gyms);
        }
        if ("obtain_poketreat_box".equals(phaseId)) {
            return positionMarker("entity.incandescentveritycore.merchant_pokemon_food",
                    CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.pokemonFoodMerchantLapilazCity);
        }
        if (("solo_mewtwo".equals(chain) && "reach_cloning_lab".equals(phaseId))
                || ("solo_mewtwo".equals(chain) && "debrief_professor".equals(phaseId))) {
            return positionMarker("entity.incandescentveritycore.prof_tamsin",
                    CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                    WorldUtils.legendaryMewtwoProfessorResearchInstitute);
        }
        if ("solo_mew".equals(chain) && "resolve_mew".equals(phaseId)) {
            return structureMarker("final_island", "legendarymonuments:final_island", 235);
        }
        if ("chain_1".equals(chain) && "resolve_manaphy".equals(phaseId)) {
            return structureMarker("ocean_monument", "betteroceanmonuments:ocean_monument");
        }
        if ("chain_2".equals(chain) && "resolve_lugia".equals(phaseId)) {
            return structureMarker("lugia_temple", "legendarymonuments:lugia_temple");
        }
        if ("chain_3".equals(chain)
                && ("resolve_entei".equals(phaseId) || "resolve_raikou".equals(phaseId)
                || "resolve_suicune".equals(phaseId) || "resolve_hooh".equals(phaseId))) {
            return structureMarker("ecruteak", "legendarymonuments:traditional_village/ecruteak");
        }
        // Both eon chains share one southern island marker for their resolve_eon phase.
        if ("solo_latias".equals(chain) || "solo_latios".equals(chain)) {
            if ("resolve_eon".equals(phaseId)) {
                return structureMarker("southern_island", "legendarymonuments:southern_island");
            }
        }
        if ("chain_4".equals(chain)
                && ("awaken_regirock".equals(phaseId) || "awaken_regice".equals(phaseId)
                || "awaken_registeel".equals(phaseId) || "awaken_regieleki".equals(phaseId)
                || "awaken_regidrago".equals(phaseId) || "resolve_regigigas".equals(phaseId))) {
            return structureMarker("snowpoint_temple", "legendarymonuments:snowpoint_temple");
        }
        // chain_5 phases mostly prefer a tagged NPC entity and fall back to the structure. The
        // Lapilaz crisis phases use a fixed position, and unlisted chain_5 phases get no marker.
        if ("chain_5".equals(chain)) {
            return switch (phaseId) {
                case "investigate_terra_cave", "defeat_maxie", "resolve_groudon" ->
                        entityOrStructureMarker("terra_cave", "legendary_terra_maxie",
                                "ptl_structures:terra_cave");
                case "investigate_marine_cave", "defeat_archie", "resolve_kyogre" ->
                        entityOrStructureMarker("marine_cave", "legendary_marine_archie",
                                "ptl_structures:marine_cave");
                // The sky pillar phase lists all of its trainer and companion entity ids together,
                // and the marker can resolve to any of them.
                case "reach_sky_pillar" ->
                        entityOrStructureMarker("sky_pillar", List.of("legendary_sky_pillar_draconid_1",
                                        "legendary_sky_pillar_draconid_2",
                                        "legendary_sky_pillar_draconid_3",
                                        "legendary_sky_pillar_arcadia"),
                                "ptl_structures:sky_pillar");
                case "resolve_rayquaza" -> scenePokemonOrStructureMarker("sky_pillar",
                        "civ_scene_legendary_sky_pillar_rayquaza", "ptl_structures:sky_pillar");
                case "lapilaz_crisis", "restore_balance" ->
                        positionMarker("marker.incandescentveritycore.legendary.crisis",
                                CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, WorldUtils.legendaryLapilazProfessor);
                case "resolve_deoxys" -> structureMarker("birth_island", "mythical:birth_island");
                default -> null;
            };
        }
        return null;
    }

    /**
     * Marks the nearest structure with this id. The marker's translation key is built from the id,
     * for example marker.incandescentveritycore.legendary.lugia_temple.
     */
    private static MarkSpec structureMarker(String id, String structure) {
        return new MarkSpec("marker.incandescentveritycore.legendary." + id,
                MarkableObject.StructureNearest.of(ResourceLocation.parse(structure), 100, true),
                MarkActivations.always(), MarkActivations.never(), QuestMarkerType.LOCATION,
                20, 40000, 200, false, false, Map.of());
    }

    /**
     * Same as the other structureMarker except that a fixed height is passed to the structure
     * lookup in place of the boolean.
     */
    private static MarkSpec structureMarker(String id, String structure, int height) {
        return new MarkSpec("marker.incandescentveritycore.legendary." + id,
                MarkableObject.StructureNearest.of(ResourceLocation.parse(structure), 100, height),
                MarkActivations.always(), MarkActivations.never(), QuestMarkerType.LOCATION,
                20, 40000, 200, false, false, Map.of());
    }

    /**
     * Wraps a single entity id into the list form.
     */
    private static MarkSpec entityOrStructureMarker(String id, String entityId, String structure) {
        return entityOrStructureMarker(id, List.of(entityId), structure);
    }

    /**
     * The structure string is reused as a structure tag key of the same id. Entity ids are
     * namespaced under incandescentveritycore before being given to the resolver.
     */
    private static MarkSpec entityOrStructureMarker(String id, List<String> entityIds, String structure) {
        TagKey<Structure> tag = TagKey.create(Registries.STRUCTURE, ResourceLocation.parse(structure));
        return new MarkSpec("marker.incandescentveritycore.legendary." + id,
                CIVQuestMarkerResolvers.entityOrStructure(
                        entityIds.stream().map(entityId -> resource("incandescentveritycore", entityId)).toList(),
                        96, tag, 100, null, true),
                MarkActivations.always(), MarkActivations.never(), QuestMarkerType.LOCATION,
                20, 40000, 200, true, false, Map.of());
    }

    /**
     * Resolves to the scene Pokémon that carries the given aspect, with the structure tag as
     * fallback, using the same tag construction as entityOrStructureMarker.
     */
    private static MarkSpec scenePokemonOrStructureMarker(String id, String aspect, String structure) {
        TagKey<Structure> tag = TagKey.create(Registries.STRUCTURE, ResourceLocation.parse(structure));
        return new MarkSpec("marker.incandescentveritycore.legendary." + id,
                CIVQuestMarkerResolvers.scenePokemonOrStructure(aspect, 96, tag, 100, null, true),
                MarkActivations.always(), MarkActivations.never(), QuestMarkerType.LOCATION,
                20, 40000, 200, true, false, Map.of());
    }

    /**
     * The marker is raised two blocks above the stored position.
     */
    private static MarkSpec positionMarker(String id, ResourceKey<Level> dimension, BlockPos position) {
        return MarkSpec.of(id, new MarkableObject.DimensionPos(dimension,
                position.getX(), position.getY() + 2, position.getZ()));
    }

    /**
     * Builds a namespaced resource id; shared by species, entity and objective ids.
     */
    private static ResourceLocation resource(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    private record PhaseSpec(String chain, String id, String zhName, String enName, String zhDescription,
                             String enDescription, List<ObjectiveSpec> objectives) {
        /**
         * Every objective is rebound with this phase's chain and id, so helper-built objectives,
         * which start with blank chain and phase, get their final resource ids and keys here.
         */
        private PhaseSpec {
            objectives = objectives.stream().map(objective -> objective.bind(chain, id)).toList();
        }

        /**
         * For chain_1 and hatch_phione, key("name") gives
         * quest.incandescentveritycore.legendary.script.chain_1.hatch_phione.name.
         */
        private String key(String part) {
            return "quest.incandescentveritycore.legendary.script." + chain + "." + id + "." + part;
        }
    }

    private record ObjectiveSpec(String suffix, String zhText, String enText, int requiredCount,
                                 List<ResourceLocation> species, List<ResourceLocation> items,
                                 boolean captureOnly,
                                 String defeatedType, ResourceLocation requiredHeldItem,
                                 String chain, String phase) {
        /**
         * The species and item lists are copied into unmodifiable lists, and List.copyOf rejects
         * null elements.
         */
        private ObjectiveSpec {
            species = List.copyOf(species);
            items = List.copyOf(items);
        }

        /**
         * The objective id that both registration and notifyCustom use. The hatch_phione objective
         * in chain_1 becomes incandescentveritycore:legendary_chain_1_hatch_phione_phione, so it
         * stays unique only while suffixes are unique within a phase.
         */
        private ResourceLocation resource() {
            return ResourceLocation.fromNamespaceAndPath("incandescentveritycore",
                    "legendary_" + chain + "_" + phase + "_" + suffix);
        }

        /**
         * The objective's translation key sits under its phase, for example
         * ...script.chain_5.reach_sky_pillar.objective.draconid_1.
         */
        private String key() {
            return "quest.incandescentveritycore.legendary.script." + chain + "." + phase
                    + ".objective." + suffix;
        }

        /**
         * Returns a copy with only chain and phase replaced; all other fields are carried over
         * unchanged.
         */
        private ObjectiveSpec bind(String chainId, String phaseId) {
            return new ObjectiveSpec(suffix, zhText, enText, requiredCount, species, items,
                    captureOnly, defeatedType, requiredHeldItem, chainId, phaseId);
        }
    }
}
