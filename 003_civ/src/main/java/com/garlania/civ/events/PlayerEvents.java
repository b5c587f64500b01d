/*
 * Routes server-side player, battle and interaction events to the quest chapters, side quests and
 * story helpers. Cobblemon events are subscribed once through registerCobblemonListeners, while
 * the static @SubscribeEvent methods receive NeoForge events. A single-player battle that ends
 * with a temporary-trainer result animation is parked in a per-player pending map, and an
 * interaction lock is set. The player tick counts both down, dispatches the held victory or flee
 * to the chapter handlers, and later releases the lock. When a story battle is cut short by death,
 * logout, a login without an active battle or a command stop, findStoryBattleRecoveryTargets works
 * out which chapters own the leftover temporary trainers and Pokemon, and
 * cleanupInterruptedStoryBattle resets them. The per-player state sits in concurrent maps keyed by
 * UUID, and logout clears those maps.
 */
package com.garlania.civ.events;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokeball.ThrownPokeballHitEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.HatchEggEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonFaintedEvent;
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionTestedEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.nbp.cobblemon_smartphone.registry.CobblemonSmartphoneItems;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.level.CIVMainSavedData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.debug.CIVDeveloperMode;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractLostCastleShadowEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.entity.DailyShadowDialogueActorEntity;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.entity.WyrmsRestReceptionistEntity;
import com.garlania.civ.guide.CIVGuideUnlockTriggers;
import com.garlania.civ.guide.CIVGuideUnlocks;
import com.garlania.civ.integration.beyonddimensions.CIVBeyondDimensions;
import com.garlania.civ.integration.rct.CIVRCTTrainerDialogue;
import com.garlania.civ.network.LapilazWaypointsPacket;
import com.garlania.civ.network.PlayerDataSyncPacket;
import com.garlania.civ.network.UltraSpaceTeleportPacket;
import com.garlania.civ.quest.CIVCobbleDollarsReward;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter1.CIVFirstBadgeSideQuestSetup;
import com.garlania.civ.quest.chapter10.CIVEliteFourChapterSetup;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.quest.chapter4.CIVGhostGymChapterSetup;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.daily.CIVDailyShadowCommission;
import com.garlania.civ.quest.decorative.CIVLapilazServiceDialogueSetup;
import com.garlania.civ.quest.decorative.CIVNpcPokeballEasterEggSetup;
import com.garlania.civ.quest.decorative.CIVTrainerHomeInnDialogueSetup;
import com.garlania.civ.quest.decorative.CIVXiaoYaoAttackEasterEggSetup;
import com.garlania.civ.quest.dialogue.CIVStoryDialogueActorRouter;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryHoennCrisis;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestContent;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.quest.prologue.CIVPrologueBattleHandler;
import com.garlania.civ.quest.prologue.CIVPrologueContinuationSetup;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.quest.sidequest.CIVHoopaDungeonSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVSafariZoneSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTeraPowerSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTrainerGrowthQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTumblestoneSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVUltraBeastCollectionSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVWildEggSideQuestSetup;
import com.garlania.civ.util.NpcInteractionLockManager;
import com.garlania.civ.util.StoryEntityVisibility;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.CobblemonStarterUtils;
import com.garlania.civ.util.cobblemon.RivalStarterUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.garlania.civ.worldgen.CIVDragonSpiralTowerDeployment;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.blay09.mods.waystones.api.MutableWaystone;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.blay09.mods.waystones.api.event.WaystoneInitializedEvent;
import net.blay09.mods.waystones.block.WaystoneBlockBase;
import net.blay09.mods.waystones.core.PlayerWaystoneManager;
import net.blay09.mods.waystones.core.WaystoneManagerImpl;
import net.blay09.mods.waystones.core.WaystoneSyncManager;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.dialogue.api.IDialogueNpc;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSession;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

@EventBusSubscriber(modid = "incandescentveritycore")
public class PlayerEvents {
    /**
     * Number of player ticks a victory or flee waits before dispatch. The pending record starts at
     * 65 and is dispatched on the tick where it has reached 1, which is the 65th tick, about 3.25
     * seconds at 20 ticks per second.
     */
    private static final int STORY_BATTLE_RESULT_ANIMATION_TICKS = 65;
    /**
     * Extra ticks the interaction lock outlives the delayed dispatch. The lock starts at 65 + 10 =
     * 75, so when the result is dispatched on tick 65 the player is still locked for about ten
     * more ticks.
     */
    private static final int STORY_BATTLE_RESULT_INTERACTION_GRACE_TICKS = 10;

    /**
     * Remaining ticks before the research boundary message may be shown again. Presence in the map
     * means the cooldown is running, and the player tick removes the entry once it reaches 1.
     */
    private static final Map<UUID, Integer> RESEARCH_BOUNDARY_MESSAGE_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * Game time at or after which the "NPC interaction during battle" message may be sent again to
     * a player. A missing entry reads as 0, so the first blocked click sends the message.
     */
    private static final Map<UUID, Long> BATTLE_NPC_INTERACTION_MESSAGE_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * Holds at most one delayed victory per player. A new put for the same player replaces an
     * earlier one that has not been dispatched yet.
     */
    private static final Map<UUID, PendingBattleVictory> PENDING_BATTLE_VICTORIES = new ConcurrentHashMap<>();
    /**
     * Delayed flee results, kept in the same one-per-player way as PENDING_BATTLE_VICTORIES and
     * counted down independently of them.
     */
    private static final Map<UUID, PendingBattleFled> PENDING_BATTLE_FLEES = new ConcurrentHashMap<>();
    /**
     * Remaining ticks of the post-battle interaction lock. While a player has an entry, battle
     * starts, item use and clicks on trainers or dialogue actors are refused.
     */
    private static final Map<UUID, Integer> STORY_BATTLE_RESULT_INTERACTION_LOCKS = new ConcurrentHashMap<>();
    /**
     * Recovery targets recorded at the moment of death. They are consumed by onPlayerRespawn, so
     * the cleanup runs on the respawned player rather than the dead one.
     */
    private static final Map<UUID, EnumSet<StoryBattleRecoveryTarget>> PENDING_STORY_BATTLE_DEATH_RECOVERY = new ConcurrentHashMap<>();
    /**
     * Key of the per-player compound tag that records which evolution notifications have already
     * been shown.
     */
    private static final String EVOLUTION_MESSAGES_SHOWN_KEY = "evolutionMessagesShown";
    /**
     * Horizontal distance from the origin beyond which a player in the research institute
     * dimension is pulled back. It is compared squared, so the limit is 130 × 130 = 16900.
     */
    private static final double RESEARCH_BOUNDARY_RADIUS = 130.0D;
    /**
     * Radius the player is placed at when pulled back. It is two blocks inside the 130 trigger
     * radius, so the very next tick does not fire again.
     */
    private static final double RESEARCH_BOUNDARY_RETURN_RADIUS = 128.0D;

    /**
     * Lookup key for NAMED_WAYSTONES. Record equality compares the dimension and the exact block
     * position, so a lookup must use the waystone's base block and not its upper half.
     */
    private record WaystoneLocation(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * Fixed translation keys for waystones at known positions in the story dimensions.
     * Map.ofEntries builds an unmodifiable map and throws at class initialisation if two entries
     * share a location.
     */
    private static final Map<WaystoneLocation, String> NAMED_WAYSTONES = Map.ofEntries(
            Map.entry(new WaystoneLocation(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, new BlockPos(159, 8, 19)),
                    "waystones.incandescentveritycore.lapilaz.battle_tower"),
            Map.entry(new WaystoneLocation(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, new BlockPos(-56, 10, 23)),
                    "waystones.incandescentveritycore.lapilaz.pokemon_center"),
            Map.entry(new WaystoneLocation(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, new BlockPos(4, 14, -217)),
                    "waystones.incandescentveritycore.lapilaz.mystery_shop"),
            Map.entry(new WaystoneLocation(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, new BlockPos(-162, 51, 22)),
                    "waystones.incandescentveritycore.lapilaz.cherry_tree"),
            Map.entry(new WaystoneLocation(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, new BlockPos(-124, 43, 144)),
                    "waystones.incandescentveritycore.lapilaz.berry_house"),
            Map.entry(new WaystoneLocation(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, new BlockPos(10, 66, 4)),
                    "waystones.incandescentveritycore.research_institute"),
            Map.entry(new WaystoneLocation(CIVDimensions.GYMS_LEVEL_KEY, new BlockPos(-9, 52, -139)),
                    "waystones.incandescentveritycore.gym.rock"),
            Map.entry(new WaystoneLocation(CIVDimensions.GYMS_LEVEL_KEY, new BlockPos(-108, 47, -107)),
                    "waystones.incandescentveritycore.gym.grass"),
            Map.entry(new WaystoneLocation(CIVDimensions.GYMS_LEVEL_KEY, new BlockPos(-144, 52, 7)),
                    "waystones.incandescentveritycore.gym.ghost"),
            Map.entry(new WaystoneLocation(CIVDimensions.GYMS_LEVEL_KEY, new BlockPos(-121, 57, 116)),
                    "waystones.incandescentveritycore.gym.ice"),
            Map.entry(new WaystoneLocation(CIVDimensions.GYMS_LEVEL_KEY, new BlockPos(-5, 49, 134)),
                    "waystones.incandescentveritycore.gym.ground"),
            Map.entry(new WaystoneLocation(CIVDimensions.GYMS_LEVEL_KEY, new BlockPos(107, 55, 125)),
                    "waystones.incandescentveritycore.gym.fire"),
            Map.entry(new WaystoneLocation(CIVDimensions.GYMS_LEVEL_KEY, new BlockPos(125, 61, 5)),
                    "waystones.incandescentveritycore.gym.dark"),
            Map.entry(new WaystoneLocation(CIVDimensions.GYMS_LEVEL_KEY, new BlockPos(87, 56, -106)),
                    "waystones.incandescentveritycore.gym.electric")
    );
    /**
     * Guard flag read and written only inside the synchronized registerCobblemonListeners, so
     * repeated calls subscribe nothing twice.
     */
    private static boolean cobblemonListenersRegistered;

    /**
     * Subscribes the Cobblemon battle, capture, evolution, ride and hatch listeners once per class
     * load. The flag is set only after every subscription succeeded, so a reflective failure
     * part-way leaves the flag false and a later call subscribes again from the start.
     * BATTLE_STARTED_PRE goes to onBattleStarted, which can cancel a battle before it begins. The
     * two POST listeners run after the battle has started.
     */
    public static synchronized void registerCobblemonListeners() {
        if (cobblemonListenersRegistered) return;
        subscribeCobblemonEvent(CobblemonEvents.BATTLE_FAINTED, PlayerEvents::onBattlePokemonFainted);
        subscribeCobblemonEvent(CobblemonEvents.POKEMON_FAINTED, PlayerEvents::onPokemonFainted);
        subscribeCobblemonEvent(CobblemonEvents.BATTLE_VICTORY, PlayerEvents::onBattleVictory);
        subscribeCobblemonEvent(CobblemonEvents.BATTLE_FLED, PlayerEvents::onBattleFled);
        subscribeCobblemonEvent(CobblemonEvents.BATTLE_STARTED_PRE, PlayerEvents::onBattleStarted);
        subscribeCobblemonEvent(CobblemonEvents.BATTLE_STARTED_POST, CIVGuideUnlockTriggers::onBattleStarted);
        subscribeCobblemonEvent(CobblemonEvents.BATTLE_STARTED_POST, CIVDeveloperMode::onBattleStarted);
        subscribeCobblemonEvent(CobblemonEvents.THROWN_POKEBALL_HIT, PlayerEvents::onThrownPokeBallHit);
        subscribeCobblemonEvent(CobblemonEvents.POKEMON_CAPTURED, PlayerEvents::onPokemonCaptured);
        subscribeCobblemonEvent(CobblemonEvents.RIDE_EVENT_POST, CIVNurseRequestSideQuestSetup::onRidePokemon);
        subscribeCobblemonEvent(CobblemonEvents.EVOLUTION_TESTED, PlayerEvents::onEvolutionTested);
        subscribeCobblemonEvent(CobblemonEvents.HATCH_EGG_POST, PlayerEvents::onEggHatched);
        cobblemonListenersRegistered = true;
        CIVCoreMod.LOGGER.info("[PlayerEvents] Registered Cobblemon quest Pokemon listeners");
    }

    // Subscribes reflectively so the listener type does not have to match the observable's generic signature.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> void subscribeCobblemonEvent(Object observable, Consumer<T> listener) {
        try {
            // Looks up a public method named subscribe that takes one Consumer on the runtime
            // class. A missing method or a failed invoke is rethrown as IllegalStateException,
            // which stops registration instead of silently skipping the listener.
            Method subscribe = observable.getClass().getMethod("subscribe", Consumer.class);
            subscribe.invoke(observable, listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to subscribe to Cobblemon event", e);
        }
    }

    /**
     * Both handlers receive every fainted event in order and must each decide for themselves
     * whether the battle concerns them.
     */
    private static void onBattlePokemonFainted(BattleFaintedEvent event) {
        CIVPrologueBattleHandler.onBattlePokemonFainted(event);
        CIVLegendaryQuestContent.handlePokemonFainted(event);
    }

    /**
     * Any hatched egg reports its player to the wild egg side quest, which then decides what
     * completing a hatch means for that player.
     */
    private static void onEggHatched(HatchEggEvent.Post event) {
        CIVWildEggSideQuestSetup.completeHatch(event.getPlayer());
    }

    /**
     * Shows a one-time action-bar hint when Cobblemon reports that a Pokemon can evolve. The id is
     * the Pokemon's UUID, a "|" and its species identifier. After the Pokemon evolves its species
     * changes, so the next possible evolution gets a new id and notifies again. A null or false
     * result, or a Pokemon without an online owner, returns early.
     */
    private static void onEvolutionTested(EvolutionTestedEvent event) {
        if (!Boolean.TRUE.equals(event.getResult())) {
            return;
        }
        Pokemon pokemon = event.getPokemon();
        ServerPlayer player = pokemon.getOwnerPlayer();
        if (player == null) {
            return;
        }
        // The UUID and species together make the key, so the same Pokemon tested again at the same
        // species is skipped by the check below.
        String notificationId = pokemon.getUuid() + "|" + pokemon.getSpecies().getResourceIdentifier();
        CompoundTag shown = CIVPlayerDataManager.getCompoundData(player, EVOLUTION_MESSAGES_SHOWN_KEY);
        if (shown.getBoolean(notificationId)) {
            return;
        }
        // The updated tag is written back through putCompoundData, so the shown flag persists with
        // the player's data.
        shown.putBoolean(notificationId, true);
        CIVPlayerDataManager.putCompoundData(player, EVOLUTION_MESSAGES_SHOWN_KEY, shown);
        // Passing true shows the text in the action bar. The keybind component renders whatever
        // key the player has bound to the Cobblemon summary screen.
        player.displayClientMessage(Component.translatable("message.incandescentveritycore.pokemon_evolution_available",
                pokemon.getDisplayName(false), Component.keybind("key.cobblemon.summary")), true);
    }

    /**
     * Forwards every fainted Pokemon to the prologue handler, which does its own filtering.
     */
    private static void onPokemonFainted(PokemonFaintedEvent event) {
        CIVPrologueBattleHandler.onPokemonFainted(event);
    }

    /**
     * Loan Pokemon are discarded and formal-battle state is cleared straight away, even when the
     * quest dispatch is delayed. For a battle with exactly one player, if the temporary trainer
     * result animation starts, the dispatch is parked for 65 ticks and the player is locked.
     * Battles with more players, or without an animation, are dispatched at once.
     */
    private static void onBattleVictory(BattleVictoryEvent event) {
        StoryTrainerUtils.discardTemporaryLoanPokemon(event.getBattle());
        event.getBattle().getPlayers().forEach(StoryTrainerUtils::clearFormalBattle);
        // The size check comes first, so the animation is not started for battles with more than
        // one player.
        if (event.getBattle().getPlayers().size() == 1 && StoryTrainerUtils.playTemporaryTrainerResultAnimations(event)) {
            ServerPlayer player = event.getBattle().getPlayers().getFirst();
            lockStoryBattleResultInteraction(player);
            // Keyed by the single player. tickPendingBattleResult later calls
            // dispatchBattleVictory with this stored event.
            PENDING_BATTLE_VICTORIES.put(player.getUUID(), new PendingBattleVictory(event, STORY_BATTLE_RESULT_ANIMATION_TICKS));
            return;
        }
        dispatchBattleVictory(event);
    }

    /**
     * Every chapter handler receives the victory in this fixed order. Each one checks whether the
     * battle belongs to it, so adding a chapter means adding its call here as well as to
     * dispatchBattleFled.
     */
    private static void dispatchBattleVictory(BattleVictoryEvent event) {
        CIVLegendaryQuestContent.handleBattleVictory(event);
        CIVLegendaryQuestSetup.handleLegendaryBattleVictory(event);
        AbstractLostCastleShadowEntity.handleBattleVictory(event);
        CIVPrologueBattleHandler.onBattleVictory(event);
        CIVDailyCommissionSetup.handleBattleVictory(event);
        CIVGymMinionSetup.handleBattleVictory(event);
        CIVChapter1Setup.handleShadowTrainerVictory(event);
        CIVRockGymChapterSetup.handleTrainerBattleVictory(event);
        CIVGrassGymChapterSetup.handleTrainerBattleVictory(event);
        CIVGhostGymChapterSetup.handleTrainerBattleVictory(event);
        CIVIceGymChapterSetup.handleTrainerBattleVictory(event);
        CIVGroundGymChapterSetup.handleTrainerBattleVictory(event);
        CIVFireGymChapterSetup.handleTrainerBattleVictory(event);
        CIVDarkGymChapterSetup.handleTrainerBattleVictory(event);
        CIVElectricGymChapterSetup.handleTrainerBattleVictory(event);
        CIVEliteFourChapterSetup.handleTrainerBattleVictory(event);
    }

    /**
     * Cancels a battle before it starts. It does so when any player in it is under the post-battle
     * lock, when the prologue refuses it, or when the first chapter that claims an actor refuses
     * it. For each actor the chain tests chapter ownership in a fixed order. The first matching
     * chapter's canStartTrainerBattle decides, and continue skips the remaining checks for that
     * actor. Actors that are neither an NPC trainer nor a Pokemon actor, such as the players
     * themselves, pass without any check.
     */
    private static void onBattleStarted(BattleStartedEvent.Pre event) {
        // Stops a new battle from being opened while a previous story battle's result animation
        // and grace period are still running.
        if (event.getBattle().getPlayers().stream().anyMatch(player -> isStoryBattleResultInteractionLocked(player.getUUID()))) {
            event.cancel();
            return;
        }
        if (!CIVPrologueBattleHandler.canStartBattle(event)) {
            event.cancel();
            return;
        }
        // A single refused actor cancels the whole battle. Actors after it are not examined.
        for (BattleActor actor : event.getBattle().getActors()) {
            NPCEntity npc = StoryTrainerUtils.getNpcTrainer(actor);
            if (npc != null && CIVChapter1Setup.isShadowBattleTrainer(npc)) {
                if (!CIVChapter1Setup.canStartShadowTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVRockGymChapterSetup.isChapterTrainer(npc)) {
                if (!CIVRockGymChapterSetup.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVGrassGymChapterSetup.isGrassGymLeader(npc)) {
                if (!CIVGrassGymChapterSetup.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVGhostGymChapterSetup.isChapterTrainer(npc)) {
                if (!CIVGhostGymChapterSetup.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVIceGymChapterSetup.isChapterTrainer(npc)) {
                if (!CIVIceGymChapterSetup.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVGroundGymChapterSetup.isGroundGymLeader(npc)) {
                if (!CIVGroundGymChapterSetup.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVFireGymChapterSetup.isFireGymLeader(npc)) {
                if (!CIVFireGymChapterSetup.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVDarkGymChapterSetup.isChapterTrainer(npc)) {
                if (!CIVDarkGymChapterSetup.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVElectricGymChapterSetup.isChapterTrainer(npc)) {
                if (!CIVElectricGymChapterSetup.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVEliteFourChapterSetup.isChapterTrainer(npc)) {
                if (!CIVEliteFourChapterSetup.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            if (npc != null && CIVLegendaryHoennCrisis.isTrainer(npc)) {
                if (!CIVLegendaryHoennCrisis.canStartTrainerBattle(event, npc)) {
                    event.cancel();
                    return;
                }
                continue;
            }
            // Wild Pokemon actors. Without a loaded entity there is nothing to check, so the actor
            // is allowed.
            if (actor instanceof PokemonBattleActor pokemonActor) {
                PokemonEntity entity = pokemonActor.getEntity();
                if (entity == null) {
                    continue;
                }
                // The story Mew has its own gate and skips the legendary and scene checks below.
                if (CIVGroundGymChapterSetup.isStoryMew(entity)) {
                    if (!CIVGroundGymChapterSetup.canStartMewBattle(event, entity)) {
                        event.cancel();
                        return;
                    }
                    continue;
                }
                // Every other wild Pokemon must pass the legendary gate, whose result decides
                // whether the battle may start.
                if (!CIVLegendaryQuestSetup.canStartLegendaryBattle(event, entity)) {
                    event.cancel();
                    return;
                }
                // Scene Pokemon that are only decoration can never be battled.
                if (CobblemonPokemonUtils.isNonInteractiveScenePokemon(entity)) {
                    event.cancel();
                    return;
                }
            }
        }
    }

    /**
     * Same delay scheme as onBattleVictory, keyed on the fleeing player. When the player entity is
     * null there is nothing to lock or key on, so the flee is dispatched immediately.
     */
    private static void onBattleFled(BattleFledEvent event) {
        StoryTrainerUtils.discardTemporaryLoanPokemon(event.getBattle());
        ServerPlayer player = event.getPlayer().getEntity();
        if (player != null) {
            StoryTrainerUtils.clearFormalBattle(player);
        }
        if (player != null && StoryTrainerUtils.playTemporaryTrainerResultAnimations(event)) {
            lockStoryBattleResultInteraction(player);
            PENDING_BATTLE_FLEES.put(player.getUUID(), new PendingBattleFled(event, STORY_BATTLE_RESULT_ANIMATION_TICKS));
            return;
        }
        dispatchBattleFled(event);
    }

    /**
     * Mirrors dispatchBattleVictory with the flee handler of each chapter, called in the same
     * order.
     */
    private static void dispatchBattleFled(BattleFledEvent event) {
        CIVLegendaryQuestContent.handleBattleFled(event);
        CIVLegendaryQuestSetup.handleLegendaryBattleFled(event);
        AbstractLostCastleShadowEntity.handleBattleFled(event);
        CIVPrologueBattleHandler.onBattleFled(event);
        CIVDailyCommissionSetup.handleBattleFled(event);
        CIVGymMinionSetup.handleBattleFled(event);
        CIVChapter1Setup.handleShadowTrainerFled(event);
        CIVRockGymChapterSetup.handleTrainerBattleFled(event);
        CIVGrassGymChapterSetup.handleTrainerBattleFled(event);
        CIVGhostGymChapterSetup.handleTrainerBattleFled(event);
        CIVIceGymChapterSetup.handleTrainerBattleFled(event);
        CIVGroundGymChapterSetup.handleTrainerBattleFled(event);
        CIVFireGymChapterSetup.handleTrainerBattleFled(event);
        CIVDarkGymChapterSetup.handleTrainerBattleFled(event);
        CIVElectricGymChapterSetup.handleTrainerBattleFled(event);
        CIVEliteFourChapterSetup.handleTrainerBattleFled(event);
    }

    /**
     * Decides whether a thrown Poke Ball's hit counts. For the story Mew only the Mew rule
     * applies, and the ball is cancelled when the thrower may not use it. Otherwise a true return
     * from the prologue handler means it took care of the hit. Failing that, scene Pokemon reject
     * the ball.
     */
    private static void onThrownPokeBallHit(ThrownPokeballHitEvent event) {
        PokemonEntity pokemon = event.getPokemon();
        if (CIVGroundGymChapterSetup.isStoryMew(pokemon)) {
            Entity thrower = event.getPokeBall().getOwner();
            if (!CIVGroundGymChapterSetup.canPlayerUseStoryMew(pokemon, thrower)) {
                event.cancel();
            }
            return;
        }
        if (CIVPrologueBattleHandler.onThrownPokeBallHit(event)) {
            return;
        }
        if (CobblemonPokemonUtils.isNonInteractiveScenePokemon(pokemon)) {
            event.cancel();
        }
    }

    /**
     * Every capture reaches all of these handlers. The chapter 1 and safari steps receive only the
     * player and do their own quest-state checks.
     */
    private static void onPokemonCaptured(PokemonCapturedEvent event) {
        CIVLegendaryQuestContent.handlePokemonCaptured(event);
        CIVLegendaryQuestSetup.handleLegendaryPokemonCaptured(event);
        CIVGroundGymChapterSetup.handleMewCaptured(event);
        CIVChapter1Setup.completeCapturePokemon(event.getPlayer());
        CIVSafariZoneSideQuestSetup.completeCapturePokemon(event.getPlayer());
        CIVPrologueBattleHandler.onPokemonCaptured(event);
    }

    /**
     * Any dying PokemonEntity is reported to the prologue handler, whatever killed it.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof PokemonEntity pokemonEntity) {
            CIVPrologueBattleHandler.onPokemonDeath(pokemonEntity);
        }
    }

    /**
     * Runs at the lowest priority, so a handler that cancels the death has already had its turn
     * and a cancelled death records nothing. It only records what needs cleaning. The cleanup
     * itself waits for onPlayerRespawn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeathDuringStoryBattle(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        EnumSet<StoryBattleRecoveryTarget> targets = findStoryBattleRecoveryTargets(player);
        if (!targets.isEmpty()) {
            PENDING_STORY_BATTLE_DEATH_RECOVERY.put(player.getUUID(), targets);
        }
    }

    /**
     * Handles block right-clicks with the main hand first, at highest priority. On the client it
     * can only cancel, so the client does not predict an interaction the server will refuse. On
     * the server, waystone naming is queued before anything can cancel. Then the first of the
     * facility or Jirachi bed handlers that claims the click cancels it. The Mew pedestal
     * handler's outcome does not affect the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (event.getLevel().isClientSide()) {
            if (CIVFacilityAdventureQuestSetup.shouldCancelClientBlockInteraction(event.getEntity(), event.getLevel().getBlockState(event.getPos()))) {
                event.setCancellationResult(InteractionResult.FAIL);
                event.setCanceled(true);
            }
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // Called before the cancelling handlers, so a click on a known waystone still queues
            // its name even if a later handler cancels the event.
            nameKnownWaystone(player, event.getPos());
            if (CIVFacilityAdventureQuestSetup.handleBlockInteraction(player, event.getLevel().getBlockState(event.getPos()))) {
                // The facility quest supplies its own cancellation result rather than a fixed one.
                event.setCancellationResult(CIVFacilityAdventureQuestSetup.unionPcCancellationResult());
                event.setCanceled(true);
                return;
            }
            if (CIVLegendaryQuestContent.handleJirachiBedInteraction(player, event.getLevel().getBlockState(event.getPos()))) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
                return;
            }
            CIVGroundGymChapterSetup.handleMewPedestalInteraction(player, event.getPos(), event.getItemStack());
        }
    }

    /**
     * Refuses beds in the research institute, Lapilaz City and gyms dimensions on both sides, so
     * the client does not start sleeping either. The early return skips server-side events whose
     * entity is not a ServerPlayer. The message is sent only from the server, while cancellation
     * with FAIL happens on both sides.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void refuseStoryDimensionBeds(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || (!event.getLevel().isClientSide() && !(event.getEntity() instanceof ServerPlayer))) {
            return;
        }
        if ((!event.getLevel().dimension().equals(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY)
                && !event.getLevel().dimension().equals(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY)
                && !event.getLevel().dimension().equals(CIVDimensions.GYMS_LEVEL_KEY))
                || !event.getLevel().getBlockState(event.getPos()).is(BlockTags.BEDS)) {
            return;
        }
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("message.incandescentveritycore.bed_sleep_forbidden"), true);
        }
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    public static void onWaystoneInitialized(WaystoneInitializedEvent event) {
        Waystone waystone = event.getWaystone();
        String nameKey = NAMED_WAYSTONES.get(new WaystoneLocation(waystone.getDimension(), waystone.getPos()));
        if (nameKey != null && !waystone.hasName()) {
            setKnownWaystoneName(waystone, nameKey);
        }
    }

    /**
     * Names a known waystone when a player clicks it for the first time. Clicking the upper half
     * maps to the block below. For example, a click at (159, 9, 19) on an UPPER half in Lapilaz
     * City resolves to (159, 8, 19), the battle tower entry. Renaming is queued only when the name
     * is empty or the default untitled one and the player has not yet activated this waystone.
     */
    private static void nameKnownWaystone(ServerPlayer player, BlockPos clickedPos) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        BlockState state = level.getBlockState(clickedPos);
        if (!(state.getBlock() instanceof WaystoneBlockBase)) {
            return;
        }
        // Waystones are two blocks tall, and the table stores the lower block, so an upper-half
        // click is shifted down by one.
        BlockPos basePos = state.hasProperty(WaystoneBlockBase.HALF)
                && state.getValue(WaystoneBlockBase.HALF) == DoubleBlockHalf.UPPER ? clickedPos.below() : clickedPos;
        String nameKey = NAMED_WAYSTONES.get(new WaystoneLocation(level.dimension(), basePos));
        if (nameKey == null) {
            return;
        }
        WaystonesAPI.getWaystoneAt(level, basePos).ifPresent(waystone -> {
            if (waystone instanceof MutableWaystone && isReplaceableWaystoneName(waystone)
                    && !PlayerWaystoneManager.isWaystoneActivated(player, waystone)) {
                CIVCoreMod.LOGGER.debug("[Waystone] Queued configured name {} for {} at {} (activated={})",
                        nameKey, waystone.getWaystoneUid(), basePos,
                        PlayerWaystoneManager.isWaystoneActivated(player, waystone));
                // Deferred to the next server task so the waystone's own activation runs first.
                level.getServer().execute(() -> WaystonesAPI.getWaystoneAt(level, basePos).ifPresent(currentWaystone -> {
                    // The waystone is fetched again inside the task, because it may have changed
                    // or been removed since the click.
                    if (!(currentWaystone instanceof MutableWaystone)) {
                        return;
                    }
                    // If the waystone's own activation did not run for this player, it is
                    // activated here, so the renamed waystone is also usable.
                    if (!PlayerWaystoneManager.isWaystoneActivated(player, currentWaystone)) {
                        PlayerWaystoneManager.activateWaystone(player, currentWaystone);
                        CIVCoreMod.LOGGER.warn("[Waystone] Repaired missing activation for {} at {}",
                                currentWaystone.getWaystoneUid(), basePos);
                    }
                    setKnownWaystoneName(currentWaystone, nameKey, level.getServer());
                    CIVCoreMod.LOGGER.debug("[Waystone] Persisted configured name {} for {} at {} (activated={})",
                            nameKey, currentWaystone.getWaystoneUid(), basePos,
                            PlayerWaystoneManager.isWaystoneActivated(player, currentWaystone));
                }));
            }
        });
    }

    /**
     * Convenience overload for callers without a server reference. When no server is running,
     * nothing is renamed.
     */
    private static void setKnownWaystoneName(Waystone waystone, String nameKey) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            setKnownWaystoneName(waystone, nameKey, server);
        }
    }

    /**
     * Stores a translatable name, so each client renders the name in its own language.
     * updateWaystone records the change in the waystone manager, and sendWaystoneUpdateToAll
     * pushes it to every connected player. Waystones that are not MutableWaystone are left as they
     * are.
     */
    private static void setKnownWaystoneName(Waystone waystone, String nameKey, MinecraftServer server) {
        if (!(waystone instanceof MutableWaystone mutable)) {
            return;
        }
        mutable.setName(Component.translatable(nameKey));
        WaystoneManagerImpl.get(server).updateWaystone(waystone);
        WaystoneSyncManager.sendWaystoneUpdateToAll(server, waystone);
    }

    /**
     * A waystone counts as unnamed when it has no name or its name equals the default untitled
     * translatable component. A player-chosen name is therefore never overwritten.
     */
    private static boolean isReplaceableWaystoneName(Waystone waystone) {
        return !waystone.hasName() || waystone.getName().equals(Component.translatable("waystones.untitled_waystone"));
    }

    /**
     * While a story battle result is playing, item right-clicks on the server fail. This covers
     * throwing a Poke Ball or using battle items.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && isStoryBattleResultInteractionLocked(player.getUUID())) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /**
     * Refuses an NPC click when NpcInteractionLockManager reports the target busy for this player.
     * Unlike the active-battle message, this one has no cooldown and is sent on every refused
     * click.
     */
    private static boolean blockNpcInteractionDuringAnotherPlayersBattle(Player player, Entity target) {
        if (player instanceof ServerPlayer serverPlayer && NpcInteractionLockManager.isInteractionBlocked(serverPlayer, target)) {
            serverPlayer.sendSystemMessage(Component.translatable("msg.incandescentveritycore.npc_battling_another_player"), true);
            return true;
        }
        return false;
    }

    /**
     * Refuses clicks on NPC-like entities while the player is in any registered battle. Every such
     * click is cancelled, but the message is limited to once per 20 game ticks. For example, a
     * click at game time 1000 sends it and stores 1020, so clicks at 1001 to 1019 are silent and
     * one at 1020 messages again.
     */
    private static boolean blockNpcInteractionDuringActiveBattle(Player player, Entity target) {
        if (!(player instanceof ServerPlayer serverPlayer)
                || !isNpcInteractionTarget(target)
                || BattleRegistry.getBattleByParticipatingPlayer(serverPlayer) == null) {
            return false;
        }
        long now = serverPlayer.serverLevel().getGameTime();
        long nextMessageAt = BATTLE_NPC_INTERACTION_MESSAGE_COOLDOWN.getOrDefault(serverPlayer.getUUID(), 0L);
        if (now >= nextMessageAt) {
            serverPlayer.sendSystemMessage(Component.translatable("msg.incandescentveritycore.npc_interaction_during_battle"), true);
            BATTLE_NPC_INTERACTION_MESSAGE_COOLDOWN.put(serverPlayer.getUUID(), now + 20L);
        }
        return true;
    }

    /**
     * Entities treated as NPCs for the active-battle check: dialogue NPCs, the mod's own NPCs,
     * Cobblemon NPCs and trainer mobs.
     */
    private static boolean isNpcInteractionTarget(Entity target) {
        return target instanceof IDialogueNpc
                || target instanceof CIVNPCEntity
                || target instanceof NPCEntity
                || target instanceof TrainerMob;
    }

    /**
     * During the post-battle lock, refuses clicks on temporary battle trainers and on dialogue
     * actors. That means any CIVNPCEntity or an entity hidden from this player as a dialogue
     * actor. Other entities, such as Pokemon or blocks, stay interactive.
     */
    private static boolean blockInteractionDuringStoryBattleResult(Player player, Entity target) {
        if (!(player instanceof ServerPlayer serverPlayer) || !isStoryBattleResultInteractionLocked(serverPlayer.getUUID())) {
            return false;
        }
        boolean temporaryTrainer = target instanceof NPCEntity npc && StoryTrainerUtils.isTemporaryBattleTrainer(npc);
        boolean dialogueActor = target instanceof CIVNPCEntity
                || StoryTrainerUtils.isDialogueActorHiddenFor(target, serverPlayer.getUUID());
        return temporaryTrainer || dialogueActor;
    }

    /**
     * Entity clicks run through a chain in which the first handler that returns true cancels the
     * event with SUCCESS, so the entity's default interaction does not run. The two block checks
     * come before the main-hand filter, so off-hand clicks are refused as well. Duplicate cleanup
     * and the receptionist run before the other-player lock, so the receptionist stays reachable
     * while its NPC lock is held.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (blockNpcInteractionDuringActiveBattle(event.getEntity(), event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (blockInteractionDuringStoryBattleResult(event.getEntity(), event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (event.getTarget() instanceof CIVNPCEntity npc) {
            // Clicking one of the mod's NPCs first removes other copies of it standing on the same
            // block.
            npc.removeSameBlockDuplicates();
        }
        if (handleReceptionistInteraction(event.getEntity(), event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (blockNpcInteractionDuringAnotherPlayersBattle(event.getEntity(), event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        // The chapter 10 actor can return false when it won't talk to this player, letting the
        // click fall through to the next handlers.
        if (event.getTarget() instanceof AbstractChapter10ActorEntity actor
                && event.getEntity() instanceof ServerPlayer player
                && handleChapter10ActorInteraction(player, actor)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof AbstractStoryDialogueActorEntity actor
                && event.getEntity() instanceof ServerPlayer player
                && CIVStoryDialogueActorRouter.handleInteraction(player, actor)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof DailyShadowDialogueActorEntity actor
                && event.getEntity() instanceof ServerPlayer player
                && CIVDailyShadowCommission.handleInteraction(player, actor)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof LegendaryStoryActorEntity actor
                && event.getEntity() instanceof ServerPlayer player
                && handleLegendaryActorInteraction(player, actor)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        // Temporary battle trainers consume the click, so the Cobblemon NPC's own interaction does
        // not start alongside the story flow.
        if (event.getTarget() instanceof NPCEntity npc
                && event.getEntity() instanceof ServerPlayer player
                && handleStoryTrainerInteraction(player, npc)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof PokemonEntity pokemon
                && event.getEntity() instanceof ServerPlayer player
                && CIVLegendaryHoennCrisis.handlePokemonInteraction(player, pokemon)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        // Runs for any player type, since the prologue handler takes the base Player rather than a
        // ServerPlayer.
        if (event.getTarget() instanceof PokemonEntity pokemon
                && CIVPrologueBattleHandler.handlePokemonInteraction(pokemon, event.getEntity())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    /**
     * Applies the same gates and handler chain as onEntityInteract to the position-specific
     * interaction event, so both events for a click are treated alike. Here the Hoenn Pokemon
     * handler is tried before the story trainer check.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (blockNpcInteractionDuringActiveBattle(event.getEntity(), event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (blockInteractionDuringStoryBattleResult(event.getEntity(), event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (event.getTarget() instanceof CIVNPCEntity npc) {
            npc.removeSameBlockDuplicates();
        }
        if (handleReceptionistInteraction(event.getEntity(), event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (blockNpcInteractionDuringAnotherPlayersBattle(event.getEntity(), event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof AbstractChapter10ActorEntity actor
                && event.getEntity() instanceof ServerPlayer player
                && handleChapter10ActorInteraction(player, actor)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof AbstractStoryDialogueActorEntity actor
                && event.getEntity() instanceof ServerPlayer player
                && CIVStoryDialogueActorRouter.handleInteraction(player, actor)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof DailyShadowDialogueActorEntity actor
                && event.getEntity() instanceof ServerPlayer player
                && CIVDailyShadowCommission.handleInteraction(player, actor)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof LegendaryStoryActorEntity actor
                && event.getEntity() instanceof ServerPlayer player
                && handleLegendaryActorInteraction(player, actor)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof PokemonEntity pokemon
                && event.getEntity() instanceof ServerPlayer player
                && CIVLegendaryHoennCrisis.handlePokemonInteraction(player, pokemon)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof NPCEntity npc
                && event.getEntity() instanceof ServerPlayer player
                && handleStoryTrainerInteraction(player, npc)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof PokemonEntity pokemon
                && CIVPrologueBattleHandler.handlePokemonInteraction(pokemon, event.getEntity())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    /**
     * Returns false if the actor won't talk, so later handlers may act. With no open dialogue
     * session the actor starts one. With a session open, only the HOST restarts it. That happens
     * when the session names a non-negative entity id that no longer resolves, or when it belongs
     * to a different chapter 10 actor. In every other case the click is consumed and the current
     * dialogue is left alone.
     */
    private static boolean handleChapter10ActorInteraction(ServerPlayer player, AbstractChapter10ActorEntity actor) {
        if (!actor.canDialogueWith(player)) {
            return false;
        }
        DialogueSessionManager dialogueManager = DialogueSessionManager.INSTANCE;
        DialogueSession session = dialogueManager.getSession(player);
        if (session == null) {
            actor.startDialogueWith(player);
            return true;
        }
        if (actor.getRole() == Chapter10ActorRole.HOST) {
            Entity sessionEntity = session.getEntity();
            // A non-negative id with no entity means the actor the dialogue was bound to has been
            // unloaded or removed.
            boolean missingChapter10Actor = session.getEntityId() >= 0 && sessionEntity == null;
            boolean staleChapter10Actor = sessionEntity instanceof AbstractChapter10ActorEntity oldActor && oldActor != actor;
            if (missingChapter10Actor || staleChapter10Actor) {
                dialogueManager.endDialogue(player);
                actor.startDialogueWith(player);
            }
        }
        return true;
    }

    /**
     * While the Hoenn crisis has a trainer battle pending, legendary actor clicks are swallowed
     * without starting anything. Otherwise an actor that will talk starts a dialogue, but only
     * when the player is not already in one.
     */
    private static boolean handleLegendaryActorInteraction(ServerPlayer player, LegendaryStoryActorEntity actor) {
        if (CIVLegendaryHoennCrisis.isTrainerBattlePending(player)) {
            return true;
        }
        if (!actor.canDialogueWith(player)) {
            return false;
        }
        if (!DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            actor.startDialogueWith(player);
        }
        return true;
    }

    /**
     * Every click on the receptionist is consumed, including on the client where no dialogue is
     * started. The dialogue opens on the server only if the player has none running.
     */
    private static boolean handleReceptionistInteraction(Player player, Entity target) {
        if (target instanceof WyrmsRestReceptionistEntity receptionist) {
            if (player instanceof ServerPlayer serverPlayer
                    && !DialogueSessionManager.INSTANCE.isInDialogue(serverPlayer)) {
                receptionist.startDialogueWith(serverPlayer);
            }
            return true;
        }
        return false;
    }

    /**
     * True just for temporary battle trainers, so the caller cancels the click on them.
     */
    private static boolean handleStoryTrainerInteraction(ServerPlayer player, NPCEntity npc) {
        return StoryTrainerUtils.isTemporaryBattleTrainer(npc);
    }

    /**
     * Melee attacks are cancelled for several targets. These are story entities hidden from the
     * attacker, the Xiao Yao easter egg NPC when its handler claims the hit, any NPC-type entity
     * anywhere, and Pokemon in a dimension for which DimensionProtectionEvents.isProtectedDim
     * returns true. A server-side attacker gets the fair battle message, and protected Pokemon
     * hits are also passed to the prologue handler.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        Entity target = event.getTarget();
        if (event.getEntity() instanceof ServerPlayer player && StoryEntityVisibility.shouldHide(target, player)) {
            event.setCanceled(true);
            return;
        }
        if (target instanceof CIVNPCEntity npc
                && event.getEntity() instanceof ServerPlayer player
                && CIVXiaoYaoAttackEasterEggSetup.tryHandle(player, npc)) {
            event.setCanceled(true);
            return;
        }
        boolean protectedNpc = isProtectedNpc(target);
        // The dimension is taken from the attacker's level here, whereas onProtectedEntityDamage
        // uses the target's level.
        boolean protectedPokemon = target instanceof PokemonEntity && DimensionProtectionEvents.isProtectedDim(event.getEntity().level());
        if (!protectedNpc && !protectedPokemon) {
            return;
        }

        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            notifyFairBattle(player);
        }
        if (protectedPokemon) {
            CIVPrologueBattleHandler.handleProtectedPokemonAttack((PokemonEntity) target, event.getEntity());
        }
    }

    /**
     * NPC-type entities that can never be hit by players, regardless of dimension.
     */
    private static boolean isProtectedNpc(Entity entity) {
        return entity instanceof CIVNPCEntity
                || entity instanceof NPCEntity
                || entity instanceof TrainerMob;
    }

    private static void notifyFairBattle(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.trainer_fair_battle"), true);
    }

    /**
     * Fans a finished dialogue out to every listener below in order. Each checks whether the
     * dialogue was one of its own.
     */
    @SubscribeEvent
    public static void onDialogueEnded(DialogueEndedEvent event) {
        AbstractLostCastleShadowEntity.handleDialogueEnded(event);
        CIVPrologueBattleHandler.onDialogueEnded(event);
        CIVRCTTrainerDialogue.onDialogueEnded(event);
        CIVChapter1Setup.onDialogueEnded(event);
        CIVRockGymChapterSetup.onDialogueEnded(event);
        CIVGrassGymChapterSetup.onDialogueEnded(event);
        CIVGhostGymChapterSetup.onDialogueEnded(event);
        CIVIceGymChapterSetup.onDialogueEnded(event);
        CIVDarkGymChapterSetup.onDialogueEnded(event);
    }

    /**
     * A trident thrown by a player that hits something touches the legendary chain's Manaphy spot
     * at the hit position.
     */
    @SubscribeEvent
    public static void onTridentImpact(ProjectileImpactEvent event) {
        if (event.getProjectile() instanceof ThrownTrident trident && trident.getOwner() instanceof ServerPlayer player) {
            CIVLegendaryQuestContent.handleManaphyTridentTouch(player, event.getRayTraceResult().getLocation());
        }
    }

    /**
     * The prologue handler sees every incoming damage event first, whatever the source. After
     * that, only damage whose responsible entity is a server player is filtered. For projectiles
     * that is the shooter, not the projectile. The same hidden, NPC and protected Pokemon rules as
     * onAttackEntity then apply, using the target's level.
     */
    @SubscribeEvent
    public static void onProtectedEntityDamage(LivingIncomingDamageEvent event) {
        CIVPrologueBattleHandler.onStoryPokemonDamage(event);
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Entity target = event.getEntity();
        if (StoryEntityVisibility.shouldHide(target, player)) {
            event.setCanceled(true);
            return;
        }

        boolean protectedPokemon = target instanceof PokemonEntity && DimensionProtectionEvents.isProtectedDim(target.level());
        if (!isProtectedNpc(target) && !protectedPokemon) {
            return;
        }

        event.setCanceled(true);
        notifyFairBattle(player);
    }

    /**
     * Runs the story and quest ticks for server players, then enforces the research institute
     * boundary. The boundary message cooldown counts down before the dimension check, so it keeps
     * running while the player is in other dimensions.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        releasePendingElectricGymChapter(player);
        // Keeps the NPC in the player's open dialogue turned toward the player.
        faceNativeNpcDuringDialogue(player);
        CIVLapilazServiceDialogueSetup.tickPlayer(player);
        CIVTrainerHomeInnDialogueSetup.tickPlayer(player);
        QuestEvents.tickPlayer(player);
        CIVRCTTrainerDialogue.tickPlayer(player);
        CIVGymMinionSetup.tickPlayer(player);
        tickPlayerStory(player);

        UUID playerId = player.getUUID();
        // Returning null from computeIfPresent removes the entry. A cooldown set to 40 after a
        // message therefore disappears 40 ticks later, so the message can repeat at most every two
        // seconds.
        RESEARCH_BOUNDARY_MESSAGE_COOLDOWN.computeIfPresent(playerId, (id, ticks) -> ticks <= 1 ? null : ticks - 1);
        if (!CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(player.level().dimension())) {
            return;
        }

        // Only horizontal distance from the world origin counts, so height plays no part in the
        // boundary.
        double x = player.getX();
        double z = player.getZ();
        double distanceSqr = x * x + z * z;
        double radiusSqr = RESEARCH_BOUNDARY_RADIUS * RESEARCH_BOUNDARY_RADIUS;
        if (distanceSqr <= radiusSqr) {
            return;
        }

        // Pull the player back inside the circular boundary around the origin and nudge them inward.
        double distance = Math.sqrt(distanceSqr);
        // Worked example: a player at x = 130, z = 40 has distance √18500 ≈ 136.01, so scale ≈
        // 0.9411 and the target is about (122.34, 37.64). The inward unit vector is about (−0.956,
        // −0.294), which becomes a velocity of about (−0.239, −0.074).
        double scale = RESEARCH_BOUNDARY_RETURN_RADIUS / distance;
        double targetX = x * scale;
        double targetZ = z * scale;
        double inwardX = -x / distance;
        double inwardZ = -z / distance;
        // Keeps the player's height, facing and vertical velocity, and changes only the horizontal
        // position and motion.
        player.teleportTo(player.serverLevel(), targetX, player.getY(), targetZ, player.getYRot(), player.getXRot());
        player.setDeltaMovement(inwardX * 0.25D, player.getDeltaMovement().y, inwardZ * 0.25D);

        // The message is sent only when no cooldown is running. Teleporting still happens on every
        // tick outside the boundary.
        if (!RESEARCH_BOUNDARY_MESSAGE_COOLDOWN.containsKey(playerId)) {
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.research_boundary"), true);
            RESEARCH_BOUNDARY_MESSAGE_COOLDOWN.put(playerId, 40);
        }
    }

    /**
     * Turns a Cobblemon NPC in the player's dialogue toward the player by at most 15 degrees per
     * tick. Minecraft yaw 0 faces +Z, hence atan2 minus 90. A player straight +Z of the NPC gives
     * atan2 = 90°, so the target yaw is 0. An NPC at yaw 180 needs 12 ticks to turn fully, because
     * approachDegrees takes the shorter way round. If the session's entity is not a Cobblemon NPC,
     * nothing turns.
     */
    private static void faceNativeNpcDuringDialogue(ServerPlayer player) {
        DialogueSession session = DialogueSessionManager.INSTANCE.getSession(player);
        if (session == null) {
            return;
        }
        Entity entity = player.serverLevel().getEntity(session.getEntityId());
        if (!(entity instanceof NPCEntity npc)) {
            return;
        }
        double dx = player.getX() - npc.getX();
        double dz = player.getZ() - npc.getZ();
        // When the player and the NPC share almost the same x and z, the direction is undefined,
        // so the NPC keeps its rotation.
        if (dx * dx + dz * dz < 1.0E-6D) {
            return;
        }
        float targetYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float yaw = Mth.approachDegrees(npc.getYRot(), targetYaw, 15.0F);
        npc.setYRot(yaw);
        npc.setYBodyRot(yaw);
        npc.setYHeadRot(yaw);
        npc.getLookControl().setLookAt(player, 30.0F, 30.0F);
    }

    /**
     * Login work in order. First the process exits if the DLC is not loaded. Then client-side
     * events are ignored, and stale story battle state is reconciled. The daylight cycle rule is
     * turned on and deferred chapters are released. Gym chapter quests are queued along the chain,
     * player data and waypoints are synced, and the starter is locked. The first-join setup runs
     * last.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!CIVCoreMod.isDlcLoaded()) {
            CIVCoreMod.LOGGER.error("[Incandescent Verity]: DLC isn't loaded, please restart!");
            // System.exit ends the whole Java process with status 0, not just this player's
            // session.
            System.exit(0);
        }
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        ServerPlayer serverPlayer = (ServerPlayer) event.getEntity();
        reconcileInterruptedStoryBattleVisibility(serverPlayer);
        // Re-enabled on every login, whatever it was set to before.
        serverPlayer.server.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(true, serverPlayer.server);
        // The ice gym chapter waits until the player is outside the gyms dimension. The same
        // release happens in onPlayerChangedDimension.
        if (CIVPlayerDataManager.pendingIceGymChapter.get(serverPlayer)
                && !CIVDimensions.GYMS_LEVEL_KEY.equals(serverPlayer.level().dimension())) {
            CIVPlayerDataManager.pendingIceGymChapter.markFalse(serverPlayer);
            QuestEvents.queueQuestStart(serverPlayer, CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST);
        }
        releasePendingElectricGymChapter(serverPlayer);
        releasePendingEliteFourChapter(serverPlayer);
        ArcQuestPlayer questData = ArcQuestPlayerManager.getOrCreate(serverPlayer);
        reconcilePendingGymLeaderRewards(serverPlayer);
        // Each completed chapter queues the next one if that one is neither active nor completed.
        // With Ice and Ground completed and Fire untouched, only the Fire check matches, because
        // Ground is already completed. At most one step of the chain is therefore queued per
        // completed chapter.
        if (questData.isQuestCompleted(CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST)
                && !questData.isQuestActive(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)
                && !questData.isQuestCompleted(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)) {
            QuestEvents.queueQuestStart(serverPlayer, CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST);
        }
        if (questData.isQuestCompleted(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)
                && !questData.isQuestActive(CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST)
                && !questData.isQuestCompleted(CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST)) {
            QuestEvents.queueQuestStart(serverPlayer, CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST);
        }
        if (questData.isQuestCompleted(CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST)
                && !questData.isQuestActive(CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST)
                && !questData.isQuestCompleted(CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST)) {
            QuestEvents.queueQuestStart(serverPlayer, CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST);
        }
        if (questData.isQuestCompleted(CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST)
                && !questData.isQuestActive(CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST)
                && !questData.isQuestCompleted(CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST)) {
            // Inside the gyms dimension the electric chapter is only flagged.
            // releasePendingElectricGymChapter queues it once the player is elsewhere.
            if (CIVDimensions.GYMS_LEVEL_KEY.equals(serverPlayer.level().dimension())) {
                CIVPlayerDataManager.pendingElectricGymChapter.markTrue(serverPlayer);
            } else {
                QuestEvents.queueQuestStart(serverPlayer, CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST);
            }
        }
        syncPlayerData(serverPlayer);
        sendLapilazWaypoints(serverPlayer, CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(serverPlayer.level().dimension()));
        if (CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(serverPlayer.level().dimension())) {
            CIVFacilityAdventureQuestSetup.handleEnterLapilaz(serverPlayer);
        }
        CobblemonStarterUtils.lockStarter(serverPlayer);
        ServerLevel overworld = serverPlayer.server.overworld();
        // First-join setup. firstJoinDone is marked only at the end, so if the research institute
        // level is missing the method returns before marking and the whole setup is retried at the
        // next login.
        if (!CIVPlayerDataManager.firstJoinDone.get(serverPlayer)) {
            ServerLevel researchInstitute = serverPlayer.server.getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);
            if (researchInstitute == null) {
                CIVCoreMod.LOGGER.error("[PlayerEvents] Research institute level is unavailable for {}", serverPlayer.getName().getString());
                return;
            }
            CIVPlayerDataManager.smartphoneXaeroMapApp.markTrue(serverPlayer);
            CIVPlayerDataManager.smartphonePokemonInfoApp.markTrue(serverPlayer);
            CIVPlayerDataManager.smartphoneMineChatApp.markTrue(serverPlayer);
            CIVPlayerDataManager.smartphoneCloudApp.markTrue(serverPlayer);
            CIVGuideUnlocks.grant(serverPlayer, "smartphone", "rescue_signal", "trainer_basics", "quick_action_wheel",
                    "jei_basics", "beyond_dimensions");
            CIVBeyondDimensions.addBeyondDimensionNet(serverPlayer);
            ItemStack smartphone = new ItemStack(CobblemonSmartphoneItems.INSTANCE.getRED_SMARTPHONE());
            // The smartphone is dropped at the player's feet if the inventory has no room. The
            // bread is only offered through addItem.
            if (!serverPlayer.addItem(smartphone)) {
                serverPlayer.drop(smartphone, false);
            }
            serverPlayer.addItem(new ItemStack(Items.BREAD, 16));
            // These game rules are server-wide and are set again whenever any player completes a
            // first join.
            serverPlayer.server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(true, serverPlayer.server);
            serverPlayer.server.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(false, serverPlayer.server);
            serverPlayer.server.getGameRules().getRule(GameRules.RULE_DISABLE_RAIDS).set(true, serverPlayer.server);
            // The village position is shared world data. While it equals BlockPos.ZERO it is
            // computed, from the nearest tagged village structure if one is found or else from the
            // surface under the player, and then stored.
            BlockPos targetPos = CIVMainSavedData.get(overworld).getVillagePos();
            if (targetPos.equals(BlockPos.ZERO)) {
                BlockPos villageXZ = WorldUtils.getNearbyStructurePos(overworld, serverPlayer.position(), "#incandescentveritycore:villages_to_spawn");
                if (villageXZ != null) {
                    targetPos = WorldUtils.getSurfaceBlockPos(overworld, villageXZ.getX(), villageXZ.getZ());
                } else {
                    // Scan down from high up until the first non-air block.
                    for (targetPos = serverPlayer.blockPosition().atY(300); overworld.getBlockState(targetPos).isAir(); targetPos = targetPos.below()) {

                    }
                }
                // Saved so that later first joins reuse the position instead of searching again.
                CIVMainSavedData.get(overworld).setVillagePos(targetPos);
            }
            BlockPos researchSpawn = WorldUtils.researchInstituteSpawn;
            researchInstitute.setDefaultSpawnPos(researchSpawn, 0.0F);
            // The respawn point is set with forced true, so the institute is used as the respawn
            // point without a bed. The teleport centres the player on the spawn block with yaw 90.
            serverPlayer.setRespawnPosition(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, researchSpawn, 0.0F, true, false);
            serverPlayer.teleportTo(researchInstitute, researchSpawn.getX() + 0.5D, researchSpawn.getY(), researchSpawn.getZ() + 0.5D, 90.0F, 0.0F);
            // Schedules prologue acceptance 60 overworld ticks ahead. For example, a join at
            // overworld time 5000 stores 5060, which tickPlayerStory checks.
            CIVPlayerDataManager.prologueAcceptGameTime.put(serverPlayer, serverPlayer.server.overworld().getGameTime() + 60L);
            CIVCobbleDollarsReward.grant(serverPlayer, 3000);
            CIVPlayerDataManager.firstJoinDone.markTrue(serverPlayer);
        }
    }

    /**
     * On every dimension change, formal battle state is cleared, data is synced, deferred chapters
     * are released and weather is synchronised. The Lapilaz waypoint flag is updated for the
     * destination. Arrival hooks then fire for the destination dimension. A pending ice chapter is
     * queued only when the player is leaving the gyms dimension.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        StoryTrainerUtils.clearFormalBattle(serverPlayer);
        syncPlayerData(serverPlayer);
        releasePendingElectricGymChapter(serverPlayer);
        releasePendingEliteFourChapter(serverPlayer);
        CIVLegendaryHoennCrisis.synchronizeWeather(serverPlayer);
        sendLapilazWaypoints(serverPlayer, CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(event.getTo()));
        if (CIVDimensions.GYMS_LEVEL_KEY.equals(event.getFrom())
                && !CIVDimensions.GYMS_LEVEL_KEY.equals(event.getTo())
                && CIVPlayerDataManager.pendingIceGymChapter.get(serverPlayer)) {
            CIVPlayerDataManager.pendingIceGymChapter.markFalse(serverPlayer);
            QuestEvents.queueQuestStart(serverPlayer, CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST);
        }
        if (CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(event.getTo())) {
            CIVFacilityAdventureQuestSetup.handleEnterLapilaz(serverPlayer);
            if (CIVPrologueContinuationSetup.isGoToLapilazActive(serverPlayer)) {
                CIVPrologueContinuationSetup.completeEnterLapilaz(serverPlayer);
            }
            CIVGhostGymChapterSetup.completeEnterLapilaz(serverPlayer);
        }
        if (Level.OVERWORLD.equals(event.getTo())) {
            CIVChapter1Setup.completeEnterOverworld(serverPlayer);
        }
        // At this point the player's level is already the destination, so the tower check runs in
        // the End.
        if (Level.END.equals(event.getTo()) && serverPlayer.serverLevel() != null) {
            CIVDragonSpiralTowerDeployment.placeIfNeeded(serverPlayer.serverLevel());
        }
        if (CIVDimensions.GYMS_LEVEL_KEY.equals(event.getTo())) {
            CIVRockGymChapterSetup.completeEnterGyms(serverPlayer);
            CIVGrassGymChapterSetup.completeEnterGyms(serverPlayer);
            CIVGhostGymChapterSetup.completeEnterGyms(serverPlayer);
            CIVIceGymChapterSetup.completeEnterGyms(serverPlayer);
            CIVGroundGymChapterSetup.completeEnterGyms(serverPlayer);
            CIVFireGymChapterSetup.completeEnterGyms(serverPlayer);
            CIVDarkGymChapterSetup.completeEnterGyms(serverPlayer);
            CIVElectricGymChapterSetup.completeEnterGyms(serverPlayer);
        }
        if (CIVSafariZoneSideQuestSetup.SAFARI_DIMENSION.equals(event.getTo())) {
            CIVSafariZoneSideQuestSetup.completeEnterSafari(serverPlayer);
            CIVGuideUnlocks.grant(serverPlayer, "safari_zone", "safari_tools");
        }
        if (UltraSpaceTeleportPacket.ULTRA_SPACE.equals(event.getTo())) {
            CIVGuideUnlocks.grant(serverPlayer, "ultra_space");
        }
        // Called for every change, passing the destination so the handler can decide for itself.
        CIVEliteFourChapterSetup.handleChangedDimension(serverPlayer, event.getTo());
    }

    /**
     * Applies the recovery recorded at death, if any, to the respawned player and then resyncs
     * player data. remove() makes sure the cleanup runs once.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }
        EnumSet<StoryBattleRecoveryTarget> targets = PENDING_STORY_BATTLE_DEATH_RECOVERY.remove(serverPlayer.getUUID());
        if (targets != null) {
            cleanupInterruptedStoryBattle(serverPlayer, targets);
        }
        syncPlayerData(serverPlayer);
    }

    /**
     * Runs at login when the player is not in a registered battle. Leftover temporary trainers or
     * Pokemon trigger a full cleanup. If there are none, and no living temporary trainer remains
     * but dialogue actors are still hidden for the player, those actors are restored and quest
     * entity visibility is refreshed.
     */
    private static void reconcileInterruptedStoryBattleVisibility(ServerPlayer player) {
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        EnumSet<StoryBattleRecoveryTarget> targets = findStoryBattleRecoveryTargets(player);
        if (!targets.isEmpty()) {
            cleanupInterruptedStoryBattle(player, targets);
            return;
        }

        boolean hasAliveTemporaryTrainer = StoryTrainerUtils.getOwnedTemporaryBattleTrainers(player.getUUID()).stream().anyMatch(Entity::isAlive);
        if (!hasAliveTemporaryTrainer && StoryTrainerUtils.hasHiddenDialogueActors(player.getUUID())) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            CIVQuestEntityVisibility.refresh(player);
        }
    }

    /**
     * Lets each gym chapter settle leader rewards that are still pending for the player at login.
     */
    private static void reconcilePendingGymLeaderRewards(ServerPlayer player) {
        CIVRockGymChapterSetup.reconcilePendingLeaderRewards(player);
        CIVGrassGymChapterSetup.reconcilePendingLeaderRewards(player);
        CIVGhostGymChapterSetup.reconcilePendingLeaderRewards(player);
        CIVIceGymChapterSetup.reconcilePendingLeaderRewards(player);
        CIVGroundGymChapterSetup.reconcilePendingLeaderRewards(player);
        CIVFireGymChapterSetup.reconcilePendingLeaderRewards(player);
        CIVDarkGymChapterSetup.reconcilePendingLeaderRewards(player);
        CIVElectricGymChapterSetup.reconcilePendingLeaderRewards(player);
    }

    /**
     * Resets everything a cut-short story battle left behind. Pending results and the lock are
     * dropped first, so a stale victory or flee is not dispatched later. Each recorded target then
     * runs its chapter cleanup. COMMON adds nothing of its own but still gets the shared steps.
     * Temporary Pokemon and trainers are discarded before dialogue actors are restored and
     * visibility is refreshed.
     */
    private static void cleanupInterruptedStoryBattle(ServerPlayer player, EnumSet<StoryBattleRecoveryTarget> targets) {
        UUID playerId = player.getUUID();
        PENDING_BATTLE_VICTORIES.remove(playerId);
        PENDING_BATTLE_FLEES.remove(playerId);
        STORY_BATTLE_RESULT_INTERACTION_LOCKS.remove(playerId);
        StoryTrainerUtils.clearFormalBattle(player);
        for (StoryBattleRecoveryTarget target : targets) {
            switch (target) {
                case PROLOGUE -> CIVPrologueBattleHandler.cleanupPlayer(playerId);
                case CHAPTER_1 -> CIVChapter1Setup.cleanupPlayer(player);
                case ROCK -> CIVRockGymChapterSetup.cleanupPlayer(playerId);
                case GRASS -> CIVGrassGymChapterSetup.cleanupPlayer(playerId);
                case GHOST -> CIVGhostGymChapterSetup.cleanupPlayer(player);
                case ICE -> CIVIceGymChapterSetup.cleanupPlayer(playerId);
                case GROUND -> CIVGroundGymChapterSetup.cleanupPlayer(playerId);
                case FIRE -> CIVFireGymChapterSetup.cleanupPlayer(playerId);
                case DARK -> CIVDarkGymChapterSetup.cleanupPlayer(playerId);
                case ELECTRIC -> CIVElectricGymChapterSetup.cleanupPlayer(playerId);
                case CHAPTER_10 -> CIVEliteFourChapterSetup.cleanupPlayer(player);
                case DAILY_SHADOW -> CIVDailyShadowCommission.cleanupPlayer(playerId);
                case GYM_MINION -> CIVGymMinionSetup.cleanupPlayer(playerId);
                case LOST_CASTLE -> AbstractLostCastleShadowEntity.cleanupPlayer(player.getServer(), playerId);
                case HOENN_CRISIS -> CIVLegendaryHoennCrisis.cleanupPlayer(player);
                // For free-standing legendary battle Pokemon the only chapter state is the Mewtwo
                // battle flag, which is cleared.
                case LEGENDARY_POKEMON -> CIVPlayerDataManager.legendaryMewtwoBattleActive.markFalse(player);
                case COMMON -> {
                }
            }
        }
        CobblemonPokemonUtils.discardOwnedTemporaryBattlePokemon(player.getServer(), playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(new ConcurrentHashMap<>(), playerId);
        NpcInteractionLockManager.unlockPlayer(playerId);
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Entry point for callers outside this class, such as a command that stops a battle. A null or
     * removed player is ignored. Cleanup runs only when leftover story battle entities are found.
     */
    public static void recoverStoryBattleAfterCommandStop(ServerPlayer player) {
        if (player == null || player.isRemoved()) {
            return;
        }
        EnumSet<StoryBattleRecoveryTarget> targets = findStoryBattleRecoveryTargets(player);
        if (!targets.isEmpty()) {
            cleanupInterruptedStoryBattle(player, targets);
        }
    }

    /**
     * Works out which chapters own the player's leftover battle entities. Each owned temporary
     * trainer adds exactly one target, from the first predicate that matches in this else-if
     * chain, and unmatched trainers count as COMMON. Every loaded entity in every level is then
     * scanned for temporary battle Pokemon owned by the player. An empty result means nothing
     * needs recovery.
     */
    private static EnumSet<StoryBattleRecoveryTarget> findStoryBattleRecoveryTargets(ServerPlayer player) {
        UUID playerId = player.getUUID();
        EnumSet<StoryBattleRecoveryTarget> targets = EnumSet.noneOf(StoryBattleRecoveryTarget.class);
        for (NPCEntity npc : StoryTrainerUtils.getOwnedTemporaryBattleTrainers(playerId)) {
            if (CIVChapter1Setup.isShadowBattleTrainer(npc)) {
                targets.add(StoryBattleRecoveryTarget.CHAPTER_1);
            } else if (CIVRockGymChapterSetup.isChapterTrainer(npc)) {
                targets.add(StoryBattleRecoveryTarget.ROCK);
            } else if (CIVGrassGymChapterSetup.isGrassGymLeader(npc)) {
                targets.add(StoryBattleRecoveryTarget.GRASS);
            } else if (CIVGhostGymChapterSetup.isChapterTrainer(npc)) {
                targets.add(StoryBattleRecoveryTarget.GHOST);
            } else if (CIVIceGymChapterSetup.isChapterTrainer(npc)) {
                targets.add(StoryBattleRecoveryTarget.ICE);
            } else if (CIVGroundGymChapterSetup.isGroundGymLeader(npc)) {
                targets.add(StoryBattleRecoveryTarget.GROUND);
            } else if (CIVFireGymChapterSetup.isFireGymLeader(npc)) {
                targets.add(StoryBattleRecoveryTarget.FIRE);
            } else if (CIVDarkGymChapterSetup.isChapterTrainer(npc)) {
                targets.add(StoryBattleRecoveryTarget.DARK);
            } else if (CIVElectricGymChapterSetup.isChapterTrainer(npc)) {
                targets.add(StoryBattleRecoveryTarget.ELECTRIC);
            } else if (CIVEliteFourChapterSetup.isChapterTrainer(npc)) {
                targets.add(StoryBattleRecoveryTarget.CHAPTER_10);
            } else if (CIVDailyShadowCommission.isDailyShadowNpc(npc)) {
                targets.add(StoryBattleRecoveryTarget.DAILY_SHADOW);
            } else if (CIVGymMinionSetup.isGymMinion(npc)) {
                targets.add(StoryBattleRecoveryTarget.GYM_MINION);
            } else if (AbstractLostCastleShadowEntity.isBattleTrainer(npc)) {
                targets.add(StoryBattleRecoveryTarget.LOST_CASTLE);
            } else if (CIVLegendaryHoennCrisis.isTrainer(npc)) {
                targets.add(StoryBattleRecoveryTarget.HOENN_CRISIS);
            } else if (StoryTrainerUtils.matchesClass(npc, CIVPrologueContinuationSetup.XIAOYAO3_TRAINER_NPC_CLASS_ID)) {
                targets.add(StoryBattleRecoveryTarget.PROLOGUE);
            } else {
                targets.add(StoryBattleRecoveryTarget.COMMON);
            }
        }
        // The scan covers all levels on the server, so its cost grows with the number of loaded
        // entities.
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof PokemonEntity pokemon
                        && CobblemonPokemonUtils.isOwnedTemporaryBattlePokemon(pokemon, playerId)) {
                    // Pokemon tied to a Poochyena or Ditto battle owner belong to the prologue.
                    // Hoenn legendary battle Pokemon map to the crisis. Any other owned temporary
                    // Pokemon is treated as a legendary Pokemon battle.
                    if (CobblemonPokemonUtils.getBattlePoochyenaOwner(pokemon).isPresent()
                            || CobblemonPokemonUtils.getBattleDittoOwner(pokemon).isPresent()) {
                        targets.add(StoryBattleRecoveryTarget.PROLOGUE);
                    } else if (CIVLegendaryHoennCrisis.isOwnedLegendaryBattlePokemon(pokemon)) {
                        targets.add(StoryBattleRecoveryTarget.HOENN_CRISIS);
                    } else {
                        targets.add(StoryBattleRecoveryTarget.LEGENDARY_POKEMON);
                    }
                }
            }
        }
        return targets;
    }

    /**
     * Cleanup groups used by cleanupInterruptedStoryBattle. COMMON marks trainers no chapter
     * claims and has no chapter-specific cleanup.
     */
    private enum StoryBattleRecoveryTarget {
        PROLOGUE,
        CHAPTER_1,
        ROCK,
        GRASS,
        GHOST,
        ICE,
        GROUND,
        FIRE,
        DARK,
        ELECTRIC,
        CHAPTER_10,
        DAILY_SHADOW,
        GYM_MINION,
        LOST_CASTLE,
        HOENN_CRISIS,
        LEGENDARY_POKEMON,
        COMMON
    }

    /**
     * Sends the player's whole serialized data compound to their client. Login, dimension changes
     * and respawn each call this.
     */
    private static void syncPlayerData(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new PlayerDataSyncPacket(CIVPlayerDataManager.getPlayerData(player).serializeNBT()), new CustomPacketPayload[0]);
    }

    /**
     * Tells the client whether the player is currently in Lapilaz City.
     */
    private static void sendLapilazWaypoints(ServerPlayer player, boolean inLapilaz) {
        PacketDistributor.sendToPlayer(player, new LapilazWaypointsPacket(4, inLapilaz), new CustomPacketPayload[0]);
    }

    /**
     * Drops every per-player map entry, so a reconnecting player starts clean. A pending victory
     * or flee is discarded without being dispatched. The chapter cleanups then run
     * unconditionally, whether or not a battle was in progress. Some of them take the ServerPlayer
     * and are skipped if the entity is not one, while the rest take only the UUID.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().getUUID();
        PENDING_STORY_BATTLE_DEATH_RECOVERY.remove(playerId);
        RESEARCH_BOUNDARY_MESSAGE_COOLDOWN.remove(playerId);
        BATTLE_NPC_INTERACTION_MESSAGE_COOLDOWN.remove(playerId);
        PENDING_BATTLE_VICTORIES.remove(playerId);
        PENDING_BATTLE_FLEES.remove(playerId);
        STORY_BATTLE_RESULT_INTERACTION_LOCKS.remove(playerId);
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            AbstractLostCastleShadowEntity.cleanupPlayer(serverPlayer.getServer(), serverPlayer.getUUID());
            DialogueSessionManager.INSTANCE.onPlayerLogout(serverPlayer);
            CobblemonPokemonUtils.discardOwnedTemporaryBattlePokemon(serverPlayer.getServer(), serverPlayer.getUUID());
            CIVPrologueBattleHandler.cleanupPlayer(serverPlayer.getUUID());
            CIVChapter1Setup.cleanupPlayer(serverPlayer);
            CIVGhostGymChapterSetup.cleanupPlayer(serverPlayer);
            CIVRCTTrainerDialogue.cleanupPlayer(serverPlayer.getUUID());
            CIVXiaoYaoAttackEasterEggSetup.cleanup(serverPlayer.getUUID());
            CIVNpcPokeballEasterEggSetup.cleanup(serverPlayer.getUUID());
            CIVTrainerHomeInnDialogueSetup.cleanupPlayer(serverPlayer.getUUID());
        }
        NpcInteractionLockManager.unlockPlayer(event.getEntity().getUUID());
        CIVRockGymChapterSetup.cleanupPlayer(event.getEntity().getUUID());
        CIVGrassGymChapterSetup.cleanupPlayer(event.getEntity().getUUID());
        CIVIceGymChapterSetup.cleanupPlayer(event.getEntity().getUUID());
        CIVGroundGymChapterSetup.cleanupPlayer(event.getEntity().getUUID());
        CIVFireGymChapterSetup.cleanupPlayer(event.getEntity().getUUID());
        CIVDarkGymChapterSetup.cleanupPlayer(event.getEntity().getUUID());
        CIVElectricGymChapterSetup.cleanupPlayer(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            CIVEliteFourChapterSetup.cleanupPlayer(serverPlayer);
        }
        CIVTrainerAssociationSideQuestSetup.cleanupPlayer(event.getEntity().getUUID());
        CIVFacilityAdventureQuestSetup.cleanupPlayer(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            CIVDailyCommissionSetup.cleanupPlayer(serverPlayer);
        }
        CIVGymMinionSetup.cleanupPlayer(event.getEntity().getUUID());
    }

    /**
     * Per-tick story work. The lock is decremented before pending results are advanced, so on the
     * tick a result is dispatched the lock still holds its grace ticks. Prologue acceptance fires
     * once, on the first tick at or after the scheduled overworld time. The stored time is reset
     * to 0 before the quest is accepted.
     */
    private static void tickPlayerStory(ServerPlayer player) {
        tickStoryBattleResultInteractionLock(player.getUUID());
        tickPendingBattleResult(player);
        RivalStarterUtils.captureStarterIfAvailable(player);
        long prologueTime = CIVPlayerDataManager.prologueAcceptGameTime.get(player);
        if (prologueTime > 0L && player.server.overworld().getGameTime() >= prologueTime) {
            CIVPlayerDataManager.prologueAcceptGameTime.put(player, 0L);
            CIVPrologueSetup.acceptPrologueQuest(player);
        }
        CobblemonStarterUtils.tickBriefcaseChooser(player);
        CIVPrologueBattleHandler.tickPlayer(player);
        CIVChapter1Setup.tickPlayer(player);
        CIVRockGymChapterSetup.tickPlayer(player);
        CIVGrassGymChapterSetup.tickPlayer(player);
        CIVGhostGymChapterSetup.tickPlayer(player);
        CIVIceGymChapterSetup.tickPlayer(player);
        CIVGroundGymChapterSetup.tickPlayer(player);
        CIVFireGymChapterSetup.tickPlayer(player);
        CIVDarkGymChapterSetup.tickPlayer(player);
        CIVElectricGymChapterSetup.tickPlayer(player);
        CIVEliteFourChapterSetup.tickPlayer(player);
        CIVTeraPowerSideQuestSetup.tickPlayer(player);
        CIVHoopaDungeonSideQuestSetup.tickPlayer(player);
        CIVUltraBeastCollectionSideQuestSetup.tickPlayer(player);
        CIVFirstBadgeSideQuestSetup.tickPlayer(player);
        CIVTumblestoneSideQuestSetup.tickPlayer(player);
        CIVTrainerAssociationSideQuestSetup.tickPlayer(player);
        CIVTrainerGrowthQuestSetup.tickPlayer(player);
        CIVFacilityAdventureQuestSetup.tickPlayer(player);
        CIVDailyCommissionSetup.tickPlayer(player);
        CIVLegendaryQuestContent.tickPlayer(player);
        CIVLegendaryHoennCrisis.tickPlayer(player);
    }

    /**
     * Advances the held victory and flee independently. The replace and remove calls are
     * conditional on the record read at the start. If a cleanup or a newer battle changed the
     * entry in between, the stale record is neither advanced nor dispatched. A record at 65 is
     * dispatched on its 65th tick.
     */
    private static void tickPendingBattleResult(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingBattleVictory victory = PENDING_BATTLE_VICTORIES.get(playerId);
        if (victory != null) {
            if (victory.remainingTicks() > 1) {
                PENDING_BATTLE_VICTORIES.replace(playerId, victory, victory.tick());
            } else if (PENDING_BATTLE_VICTORIES.remove(playerId, victory)) {
                dispatchBattleVictory(victory.event());
            }
        }
        PendingBattleFled fled = PENDING_BATTLE_FLEES.get(playerId);
        if (fled != null) {
            if (fled.remainingTicks() > 1) {
                PENDING_BATTLE_FLEES.replace(playerId, fled, fled.tick());
            } else if (PENDING_BATTLE_FLEES.remove(playerId, fled)) {
                dispatchBattleFled(fled.event());
            }
        }
    }

    /**
     * Starts the lock at 65 + 10 = 75 ticks. A second lock for the same player restarts the count.
     */
    private static void lockStoryBattleResultInteraction(ServerPlayer player) {
        STORY_BATTLE_RESULT_INTERACTION_LOCKS.put(
                player.getUUID(),
                STORY_BATTLE_RESULT_ANIMATION_TICKS + STORY_BATTLE_RESULT_INTERACTION_GRACE_TICKS
        );
    }

    /**
     * Presence in the map alone marks the lock. The remaining count only decides when the entry is
     * removed.
     */
    private static boolean isStoryBattleResultInteractionLocked(UUID playerId) {
        return STORY_BATTLE_RESULT_INTERACTION_LOCKS.containsKey(playerId);
    }

    /**
     * Public check for other classes. A null player counts as not locked.
     */
    public static boolean isStoryBattleResultInteractionLocked(ServerPlayer player) {
        return player != null && isStoryBattleResultInteractionLocked(player.getUUID());
    }

    /**
     * A lock at 1 or below is removed. Starting from 75, the entry is gone after 75 ticks.
     */
    private static void tickStoryBattleResultInteractionLock(UUID playerId) {
        STORY_BATTLE_RESULT_INTERACTION_LOCKS.computeIfPresent(playerId, (ignored, remainingTicks) ->
                remainingTicks > 1 ? remainingTicks - 1 : null);
    }

    /**
     * Immutable countdown. tick() returns a new record one tick lower, which the conditional
     * replace relies on to compare old and new.
     */
    private record PendingBattleVictory(BattleVictoryEvent event, int remainingTicks) {
        private PendingBattleVictory tick() {
            return new PendingBattleVictory(event, remainingTicks - 1);
        }
    }

    /**
     * Same countdown for a flee, kept in its own map.
     */
    private record PendingBattleFled(BattleFledEvent event, int remainingTicks) {
        private PendingBattleFled tick() {
            return new PendingBattleFled(event, remainingTicks - 1);
        }
    }

    /**
     * Queues the electric gym chapter once its pending flag is set and the player is outside the
     * gyms dimension, then clears the flag. The player tick, login and dimension change each call
     * it.
     */
    private static void releasePendingElectricGymChapter(ServerPlayer player) {
        if (!CIVPlayerDataManager.pendingElectricGymChapter.get(player)
                || CIVDimensions.GYMS_LEVEL_KEY.equals(player.level().dimension())) {
            return;
        }
        CIVPlayerDataManager.pendingElectricGymChapter.markFalse(player);
        QuestEvents.queueQuestStart(player, CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST);
    }

    /**
     * Same deferral for the Elite Four chapter, except that it waits for the player to leave the
     * research institute dimension.
     */
    private static void releasePendingEliteFourChapter(ServerPlayer player) {
        if (!CIVPlayerDataManager.pendingEliteFourChapter.get(player)
                || CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(player.level().dimension())) {
            return;
        }
        CIVPlayerDataManager.pendingEliteFourChapter.markFalse(player);
        QuestEvents.queueQuestStart(player, CIVEliteFourChapterSetup.QUEST_ID);
    }

}
