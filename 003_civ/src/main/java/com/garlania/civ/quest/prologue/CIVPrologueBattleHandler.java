/*
 * Runs a player's prologue story battles: a Poochyena and a Ditto spawned for that player, and a
 * temporary trainer tied to the Xiao Yao 3 story actor. Cobblemon battle, capture, damage and
 * dialogue events write outcomes into static concurrent maps keyed by player UUID, or by Pokemon
 * UUID for ownership. tickPlayer later reads these maps to count down delays, start battles, open
 * dialogues, heal parties and complete quest phases. A story Pokemon's owner is known from a
 * marker written on the entity through CobblemonPokemonUtils and from the in-memory owner maps.
 * Lookups check both sources, so either one alone is enough.
 */
package com.garlania.civ.quest.prologue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokeball.ThrownPokeballHitEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonFaintedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.XiaoYao4Entity;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.util.StoryDialogueActorUtils;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVXiaoYaoTeams;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.event.dialogue.DialogueEndedEvent;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.npc.spec.NpcInteractionPolicy;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.tracking.QuestEventManager;

/**
 * Static-only holder with a private constructor. All state sits in static maps shared across every
 * player, which is why each map is a ConcurrentHashMap or one of its key sets.
 */
public final class CIVPrologueBattleHandler {
    /**
     * Spot the player is teleported to, next to the opponent, before a Poochyena battle. The
     * values go to StoryTrainerUtils.teleportPlayerForBattle.
     */
    private static final double POOCHYENA_PLAYER_BATTLE_X = 49.5;
    private static final double POOCHYENA_PLAYER_BATTLE_Y = 70.0;
    private static final double POOCHYENA_PLAYER_BATTLE_Z = 48.5;
    /**
     * Spot the player is teleported to before both the Ditto battle and the Xiao Yao 3 trainer
     * battle.
     */
    private static final double LATE_PROLOGUE_PLAYER_BATTLE_X = 78.5;
    private static final double LATE_PROLOGUE_PLAYER_BATTLE_Y = 66.5;
    private static final double LATE_PROLOGUE_PLAYER_BATTLE_Z = 5.5;
    /**
     * Player UUID to the entity UUID of a Poochyena that was just spawned. tickBattlePoochyena
     * moves it to ACTIVE_BATTLE_POOCHYENA once it finds that entity alive.
     */
    private static final Map<UUID, UUID> PENDING_POOCHYENA_SPAWN = new ConcurrentHashMap<>();
    /**
     * Player UUID to the entity UUID (not the Pokemon UUID) of that player's tracked story
     * Poochyena.
     */
    private static final Map<UUID, UUID> ACTIVE_BATTLE_POOCHYENA = new ConcurrentHashMap<>();
    /**
     * Keyed by the Pokemon UUID, not the entity UUID, with the owning player as the value. Player
     * cleanup therefore removes entries by matching the value.
     */
    private static final Map<UUID, UUID> BATTLE_POOCHYENA_OWNERS = new ConcurrentHashMap<>();
    /**
     * Players whose story Poochyena has been seen fainting, dying or losing. tickBattlePoochyena
     * consumes the flag with remove and then completes the phase.
     */
    private static final Set<UUID> DEFEATED_BATTLE_POOCHYENA = ConcurrentHashMap.newKeySet();
    /**
     * Delayed automatic start of the Poochyena battle for each player, counted down in
     * tickPendingPoochyenaBattle.
     */
    private static final Map<UUID, PendingPoochyenaBattleStart> PENDING_POOCHYENA_BATTLES = new ConcurrentHashMap<>();
    /**
     * Player UUID to the entity UUID of the tracked story Ditto. It is filled by trackBattleDitto
     * and cleared by completeDittoEncounter.
     */
    private static final Map<UUID, UUID> ACTIVE_BATTLE_DITTO = new ConcurrentHashMap<>();
    /**
     * Pokemon UUID of a story Ditto to its owning player, the in-memory twin of the Ditto marker.
     */
    private static final Map<UUID, UUID> BATTLE_DITTO_OWNERS = new ConcurrentHashMap<>();
    /**
     * Tick countdowns per player for the Ditto intro dialogue, the Ditto battle start and the
     * Ditto result dialogue. Each counts down once per tickPlayer call and fires when it reaches
     * 1.
     */
    private static final Map<UUID, Integer> PENDING_DITTO_INTRO_DIALOGUE = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> PENDING_DITTO_BATTLE_START = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> PENDING_DITTO_RESULT_DIALOGUE = new ConcurrentHashMap<>();
    /**
     * Queued Xiao Yao 3 trainer battle per player, holding the dialogue actor's UUID, a countdown
     * and a retry count.
     */
    private static final Map<UUID, PendingTrainerBattleStart> PENDING_XIAOYAO_TRAINER_BATTLES = new ConcurrentHashMap<>();
    /**
     * Trainer NPC UUID to the player it was spawned for. canStartXiaoYaoTrainerBattle looks up
     * npc.getUUID() here, and StoryTrainerUtils uses the map to spawn and discard those trainers.
     */
    private static final Map<UUID, UUID> XIAOYAO_TRAINER_PARTY_OWNER = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> PENDING_XIAOYAO_VICTORY_DIALOGUE = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingXiaoYao3WarningDialogue> PENDING_XIAOYAO3_WARNING_DIALOGUE = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingXiaoYao4Dialogue> PENDING_XIAOYAO4_DIALOGUE = new ConcurrentHashMap<>();
    /**
     * Players whose story battle ended without a win. The next reset of their story Pokemon clears
     * this flag.
     */
    private static final Set<UUID> PENDING_STORY_BATTLE_REMATCH = ConcurrentHashMap.newKeySet();
    /**
     * Players who lost a story battle and get a full party heal when the rematch is prepared.
     */
    private static final Set<UUID> PENDING_STORY_PARTY_HEAL = ConcurrentHashMap.newKeySet();
    /**
     * Kind of story battle that canStartBattle let begin for each player. The tick handlers use it
     * to notice that the battle has ended.
     */
    private static final Map<UUID, StoryBattleKind> ACTIVE_STORY_BATTLES = new ConcurrentHashMap<>();
    /**
     * Most degrees a story Pokemon turns per tick toward its opponent, passed to
     * Mth.approachDegrees.
     */
    private static final float STORY_POKEMON_TURN_SPEED = 12.0F;
    /**
     * Persistent-data flag so that ensureDittoConfiguration rolls the ability, IVs and moves only
     * once per entity.
     */
    private static final String DITTO_CONFIGURATION_INITIALIZED_TAG = "civ_ditto_random_3v_initialized";

    private CIVPrologueBattleHandler() {
    }

    /**
     * Two routes record a Poochyena defeat. A wild-actor Poochyena of any owner counts for every
     * battle player who is in the defeat phase, and an owned one counts through its marker or
     * owner map.
     */
    public static void onBattlePokemonFainted(BattleFaintedEvent event) {
        if (event.getKilled().getActor() instanceof PokemonBattleActor
                && isSpecies(event.getKilled().getEffectedPokemon(), "poochyena")) {
            for (ServerPlayer player : event.getBattle().getPlayers()) {
                if (isDefeatPoochyenaPhaseActive(player)) {
                    DEFEATED_BATTLE_POOCHYENA.add(player.getUUID());
                }
            }
        }

        // Runs for every fainted battle Pokemon. markBattlePoochyenaDefeated does nothing when no
        // owner is found.
        markBattlePoochyenaDefeated(event.getKilled().getEntity(), event.getKilled().getUuid());
    }

    public static void onPokemonFainted(PokemonFaintedEvent event) {
        markBattlePoochyenaDefeated(event.getPokemon().getEntity(), event.getPokemon().getUuid());
    }

    /**
     * The trainer and Ditto outcomes are handled before the rematch check. prepareRematchAfterLoss
     * returns early when the story owner is among the winners, so only a loss or a draw queues a
     * rematch.
     */
    public static void onBattleVictory(BattleVictoryEvent event) {
        handleXiaoYaoTrainerVictory(event);
        handleDittoBattleVictory(event);
        prepareRematchAfterLoss(event);
        // Every Pokemon on each losing side is passed through, and ones without a Poochyena owner
        // are ignored.
        for (BattleActor loser : event.getLosers()) {
            for (BattlePokemon pokemon : loser.getPokemonList()) {
                markBattlePoochyenaDefeated(pokemon.getEntity(), pokemon.getUuid());
            }
        }
    }

    /**
     * Pre-battle veto, where false blocks the battle. The Xiao Yao 3 trainer may only fight the
     * single player it was spawned for. An owned story Pokemon may only fight its owner alone
     * while the matching quest phase is active. Wild Pokemon with no known owner pass.
     */
    public static boolean canStartBattle(BattleStartedEvent.Pre event) {
        for (BattleActor actor : event.getBattle().getActors()) {
            NPCEntity npc = StoryTrainerUtils.getNpcTrainer(actor);
            if (npc != null && CIVPrologueContinuationSetup.isXiaoYao3Trainer(npc)
                    && !canStartXiaoYaoTrainerBattle(event, npc)) {
                return false;
            }
            if (actor instanceof PokemonBattleActor pokemonActor) {
                PokemonEntity entity = pokemonActor.getEntity();
                // An actor with no loaded entity cannot be checked for markers, so it is not
                // vetoed.
                if (entity == null) {
                    continue;
                }
                var owner = getKnownStoryBattleOwner(entity);
                if (owner.isEmpty()) {
                    continue;
                }
                // For example, a Ditto owned by player A in a battle with players A and B is
                // refused, and so is a battle whose single player is B.
                if (event.getBattle().getPlayers().size() != 1
                        || !owner.get().equals(event.getBattle().getPlayers().getFirst().getUUID())) {
                    return false;
                }
                if (!isStoryBattleQuestActive(entity, event.getBattle().getPlayers().getFirst())) {
                    return false;
                }
                // The kind is recorded as soon as this actor passes, so that
                // consumeEndedStoryBattle can later tell that this player's story battle is over.
                StoryBattleKind kind = getStoryBattleKind(entity);
                if (kind != null) {
                    ACTIVE_STORY_BATTLES.put(owner.get(), kind);
                }
            }
        }
        return true;
    }

    /**
     * Fleeing drops the player's temporary trainer first. Fleeing the player's own Ditto or
     * Poochyena battle queues a rematch without a party heal, unlike a loss.
     */
    public static void onBattleFled(BattleFledEvent event) {
        handleXiaoYaoTrainerFled(event);
        ServerPlayer player = event.getPlayer().getEntity();
        StoryBattleInfo storyBattle = findStoryBattle(event.getBattle());
        if (player != null && storyBattle != null && storyBattle.owner().equals(player.getUUID())) {
            queueStoryBattleRematch(player, false);
        }
    }

    /**
     * Returns true when the ball hit a story Pokemon, and false for any other Pokemon. In the true
     * case the throw is cancelled unless a player who may use this Pokemon threw the ball.
     */
    public static boolean onThrownPokeBallHit(ThrownPokeballHitEvent event) {
        PokemonEntity pokemon = event.getPokemon();
        if (getKnownStoryBattleOwner(pokemon).isEmpty()) {
            return false;
        }
        net.minecraft.world.entity.Entity thrower = event.getPokeBall().getOwner();
        if (!(thrower instanceof Player player) || !canPlayerUseStoryPokemon(pokemon, player)) {
            event.cancel();
        }
        return true;
    }

    public static void onPokemonCaptured(PokemonCapturedEvent event) {
        UUID pokemonUuid = event.getPokemon().getUuid();
        // Any Ditto caught during the defeat_zorua phase completes the encounter, whether or not
        // it is the marked story Ditto.
        if (isSpecies(event.getPokemon(), "ditto")
                && CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(event.getPlayer(), "defeat_zorua")) {
            // The Pokemon is raised to level 10 and healed, and its story marker is cleared so it
            // behaves like a normal party member.
            prepareCapturedDitto(event.getPokemon());
            CobblemonPokemonUtils.clearBattleDittoMarker(event.getPokemon());
            completeDittoEncounter(event.getPlayer(), true, pokemonUuid);
            return;
        }
        // Likewise, any Poochyena caught during the defeat phase completes that phase at once.
        if (isSpecies(event.getPokemon(), "poochyena") && isDefeatPoochyenaPhaseActive(event.getPlayer())) {
            CobblemonPokemonUtils.clearBattlePoochyenaMarker(event.getPokemon());
            completeDefeatPoochyena(event.getPlayer());
            return;
        }

        // Outside those phases, ownership is looked up in the map by Pokemon UUID and then in the
        // entity marker.
        UUID dittoOwner = BATTLE_DITTO_OWNERS.get(pokemonUuid);
        if (dittoOwner == null) {
            dittoOwner = CobblemonPokemonUtils.getBattleDittoOwner(event.getPokemon()).orElse(null);
        }
        // equals(null) is false, so a Pokemon with no Ditto owner skips this branch.
        if (event.getPlayer().getUUID().equals(dittoOwner)) {
            prepareCapturedDitto(event.getPokemon());
            CobblemonPokemonUtils.clearBattleDittoMarker(event.getPokemon());
            completeDittoEncounter(event.getPlayer(), true, pokemonUuid);
            return;
        }

        UUID poochyenaOwner = BATTLE_POOCHYENA_OWNERS.get(pokemonUuid);
        if (poochyenaOwner == null) {
            poochyenaOwner = CobblemonPokemonUtils.getBattlePoochyenaOwner(event.getPokemon()).orElse(null);
        }
        if (event.getPlayer().getUUID().equals(poochyenaOwner)) {
            CobblemonPokemonUtils.clearBattlePoochyenaMarker(event.getPokemon());
            // Here only the defeat is recorded, and tickBattlePoochyena later completes the phase
            // when it consumes the flag.
            DEFEATED_BATTLE_POOCHYENA.add(poochyenaOwner);
        }
    }

    /**
     * Entity-death hook. It goes through the same owner lookup as a battle faint.
     */
    public static void onPokemonDeath(PokemonEntity pokemon) {
        markBattlePoochyenaDefeated(pokemon, pokemon.getPokemon().getUuid());
    }

    /**
     * True means the interaction is consumed. Players not allowed to use this story Pokemon also
     * get true, so nothing else reacts to their click.
     */
    public static boolean handlePokemonInteraction(PokemonEntity pokemon, Player player) {
        if (!canPlayerUseStoryPokemon(pokemon, player)) {
            return true;
        }
        return handleStoryPokemonInteract(pokemon, player);
    }

    /**
     * Hitting a protected Ditto is turned into the challenge dialogue for its owner. Other Pokemon
     * are left alone.
     */
    public static void handleProtectedPokemonAttack(PokemonEntity pokemon, Player player) {
        if (getKnownDittoOwner(pokemon).isPresent()) {
            openDittoChallengeOnInteract(pokemon, player);
        }
    }

    public static void onDialogueEnded(DialogueEndedEvent event) {
        // When the after-Zorua dialogue ends with the Xiao Yao 3 actor during battle_xiaoyao3, the
        // trainer battle is queued. The method returns here either way, so the Ditto check below
        // never sees this id.
        if ("incandescentveritycore:xiaoyao3_after_zorua".equals(event.getDialogueId())) {
            if (isXiaoYao3DialogueActor(event.getNpc())
                    && CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(event.getPlayer(), "battle_xiaoyao3")) {
                queueXiaoYaoTrainerBattle(event.getPlayer(), event.getNpc());
            }
            return;
        }
        if (!"incandescentveritycore:zorua_challenge".equals(event.getDialogueId())) {
            return;
        }
        // The challenge dialogue only queues a battle when the Pokemon in the dialogue is a Ditto
        // owned by this player.
        if (event.getNpc() instanceof PokemonEntity ditto) {
            if (getKnownDittoOwner(ditto)
                    .filter(event.getPlayer().getUUID()::equals)
                    .isEmpty()) {
                return;
            }
            // tickPendingDittoBattleStart turns 2 into 1 on the next tick and starts the battle on
            // the tick after, once the dialogue session has closed.
            PENDING_DITTO_BATTLE_START.put(event.getPlayer().getUUID(), 2);
        }
    }

    /**
     * Protects story Pokemon from outside harm. Damage from other players or their Pokemon is
     * cancelled, while damage with no entity source passes.
     */
    public static void onStoryPokemonDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof PokemonEntity target)) {
            return;
        }
        // A marked Ditto takes no damage from anyone. Only the marker is checked here, not
        // BATTLE_DITTO_OWNERS.
        if (CobblemonPokemonUtils.getBattleDittoOwner(target).isPresent()) {
            event.setCanceled(true);
            return;
        }
        // Only the marker identifies an owned Poochyena here. Unmarked Pokemon take damage
        // normally.
        var targetOwner = CobblemonPokemonUtils.getBattlePoochyenaOwner(target);
        if (targetOwner.isEmpty()) {
            return;
        }
        // The owner and the owner's own Pokemon may hurt the Poochyena, and everyone else is
        // cancelled. An attacking Pokemon with no owner compares against null, so it is cancelled
        // too.
        if (event.getSource().getEntity() instanceof Player player) {
            if (!targetOwner.get().equals(player.getUUID())) {
                event.setCanceled(true);
            }
        } else if (event.getSource().getEntity() instanceof PokemonEntity pokemonAttacker) {
            UUID attackerOwner = pokemonAttacker.getPokemon().getOwnerUUID();
            if (!targetOwner.get().equals(attackerOwner)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Poochyena tracking runs before the pending Poochyena battle, so a Poochyena spawned this
     * tick already has its 28-tick countdown lowered to 27 in the same call. The Ditto tracking
     * likewise runs before its battle start and dialogues.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickBattlePoochyena(player);
        tickPendingPoochyenaBattle(player);
        tickBattleDitto(player);
        tickPendingDittoBattleStart(player);
        tickPendingDittoDialogues(player);
        tickPendingXiaoYao3WarningDialogue(player);
        tickPendingXiaoYaoTrainerBattle(player);
        tickPendingXiaoYaoVictoryDialogue(player);
        tickPendingXiaoYao4Dialogue(player);
    }

    /**
     * Drops the player's entries from the player-keyed maps. The owner maps are keyed by Pokemon
     * UUID, so they are filtered on the stored player value instead.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_XIAOYAO_TRAINER_BATTLES.remove(playerId);
        PENDING_XIAOYAO_VICTORY_DIALOGUE.remove(playerId);
        PENDING_XIAOYAO3_WARNING_DIALOGUE.remove(playerId);
        PENDING_XIAOYAO4_DIALOGUE.remove(playerId);
        ACTIVE_BATTLE_POOCHYENA.remove(playerId);
        ACTIVE_BATTLE_DITTO.remove(playerId);
        BATTLE_POOCHYENA_OWNERS.entrySet().removeIf(entry -> playerId.equals(entry.getValue()));
        BATTLE_DITTO_OWNERS.entrySet().removeIf(entry -> playerId.equals(entry.getValue()));
        DEFEATED_BATTLE_POOCHYENA.remove(playerId);
        ACTIVE_STORY_BATTLES.remove(playerId);
        PENDING_STORY_BATTLE_REMATCH.remove(playerId);
        PENDING_STORY_PARTY_HEAL.remove(playerId);
        PENDING_DITTO_INTRO_DIALOGUE.remove(playerId);
        PENDING_DITTO_BATTLE_START.remove(playerId);
        PENDING_DITTO_RESULT_DIALOGUE.remove(playerId);
        // Also discards any temporary trainer spawned for this player and removes its
        // XIAOYAO_TRAINER_PARTY_OWNER entry through StoryTrainerUtils.
        StoryTrainerUtils.discardOwnedTemporaryTrainers(XIAOYAO_TRAINER_PARTY_OWNER, playerId);
    }

    /**
     * Allowed only for one player who is in battle_xiaoyao3 and for whom this very trainer NPC was
     * registered. A null lookup result never equals a player UUID.
     */
    private static boolean canStartXiaoYaoTrainerBattle(BattleStartedEvent.Pre event,
                                                       NPCEntity npc) {
        if (event.getBattle().getPlayers().size() != 1) {
            return false;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        return CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "battle_xiaoyao3")
                && player.getUUID().equals(XIAOYAO_TRAINER_PARTY_OWNER.get(npc.getUUID()));
    }

    /**
     * The owner comes from the map by Pokemon UUID. When an entity is present, its marker takes
     * precedence and the map value is the fallback. If neither source names an owner, nothing is
     * recorded.
     */
    private static void markBattlePoochyenaDefeated(PokemonEntity entity, UUID pokemonUuid) {
        UUID playerId = pokemonUuid == null ? null : BATTLE_POOCHYENA_OWNERS.get(pokemonUuid);
        if (entity != null) {
            playerId = CobblemonPokemonUtils.getBattlePoochyenaOwner(entity).orElse(playerId);
        }
        if (playerId != null) {
            DEFEATED_BATTLE_POOCHYENA.add(playerId);
            CIVCoreMod.LOGGER.debug("[PrologueBattle] Recorded Poochyena defeat for {}", playerId);
        }
    }

    /**
     * The first half runs only in the research institute dimension. It drops a stale tracked id
     * and, if nothing is tracked, the defeat phase is active and the player is not battling, it
     * finds or spawns the player's Poochyena. The second half checks the tracked Poochyena in any
     * dimension for defeat, or resets it for a rematch.
     */
    private static void tickBattlePoochyena(ServerPlayer player) {
        MinecraftServer server = player.server;
        UUID playerId = player.getUUID();

        if (CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(player.level().dimension())) {
            UUID trackedId = ACTIVE_BATTLE_POOCHYENA.get(playerId);
            // findBattlePoochyena returns null both for a missing entity and for one in an
            // unloaded area, so tracked is false in either case.
            boolean tracked = trackedId != null && findBattlePoochyena(server, trackedId) != null;
            // The stale id is dropped only outside battle. remove(key, value) leaves a newer id
            // that was stored meanwhile in place.
            if (trackedId != null && !tracked && !isPlayerInActiveBattle(player)) {
                ACTIVE_BATTLE_POOCHYENA.remove(playerId, trackedId);
            }
            if (!tracked && isDefeatPoochyenaPhaseActive(player) && !isPlayerInActiveBattle(player)) {
                // A player whose party has fully fainted is healed before the Poochyena is found
                // or respawned.
                healPlayerPartyIfAllFainted(player);
                // A Poochyena is only sought or spawned once displayProfGarlania1ResearchInstitute
                // is false for this player.
                boolean doctorHidden = !CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(player);
                if (doctorHidden) {
                    // Recovery rescans all loaded entities for one marked or mapped to this
                    // player, then re-registers it in both maps and writes the marker again.
                    PokemonEntity recovered = findBattlePoochyenaForOwner(server, playerId);
                    if (recovered != null) {
                        ACTIVE_BATTLE_POOCHYENA.put(playerId, recovered.getUUID());
                        BATTLE_POOCHYENA_OWNERS.put(recovered.getPokemon().getUuid(), playerId);
                        CobblemonPokemonUtils.markBattlePoochyena(recovered, playerId);
                        // A recovered Poochyena that is already dead or fainted is flagged, so the
                        // second half of this same call completes the phase.
                        if (!recovered.isAlive() || recovered.getPokemon().isFainted()
                                || recovered.getPokemon().getCurrentHealth() <= 0) {
                            DEFEATED_BATTLE_POOCHYENA.add(playerId);
                        }
                    } else {
                        // A Poochyena spawned earlier that is loaded and healthy is promoted to
                        // tracked. Otherwise a fresh one is spawned, and spawnBattlePoochyena also
                        // sets it as tracked.
                        UUID pendingId = PENDING_POOCHYENA_SPAWN.get(playerId);
                        PokemonEntity pending = pendingId == null ? null : findBattlePoochyena(server, pendingId);
                        if (pending != null && pending.isAlive() && !pending.getPokemon().isFainted()) {
                            ACTIVE_BATTLE_POOCHYENA.put(playerId, pendingId);
                            PENDING_POOCHYENA_SPAWN.remove(playerId);
                        } else {
                            spawnBattlePoochyena(player);
                        }
                    }
                }
            }
        }

        UUID poochyenaId = ACTIVE_BATTLE_POOCHYENA.get(playerId);
        if (poochyenaId == null) {
            return;
        }

        PokemonEntity poochyena = findBattlePoochyena(server, poochyenaId);
        // remove returns whether the flag was set and clears it in the same step, so the defeat is
        // counted once.
        boolean explicitlyDefeated = DEFEATED_BATTLE_POOCHYENA.remove(playerId);
        // An entity that is not loaded returns null, which counts as not defeated. Then only the
        // explicit flag can complete the phase.
        boolean loadedAndDefeated = poochyena != null
                && (!poochyena.isAlive()
                || poochyena.getPokemon().isFainted()
                || poochyena.getPokemon().getCurrentHealth() <= 0);

        // completeDefeatPoochyena does nothing once the defeat phase has ended, but the tracking
        // entries are still removed here so the Poochyena is no longer followed.
        if (explicitlyDefeated || loadedAndDefeated) {
            completeDefeatPoochyena(player);
            ACTIVE_BATTLE_POOCHYENA.remove(playerId, poochyenaId);
            PENDING_POOCHYENA_SPAWN.remove(playerId);
            BATTLE_POOCHYENA_OWNERS.entrySet().removeIf(owner -> owner.getValue().equals(playerId));
            return;
        }

        // If the loaded Poochyena is still standing, leftover battle state is cleared, a pending
        // rematch is prepared and it turns toward the player's active Pokemon or the player.
        if (poochyena != null) {
            normalizeStoryPokemonAfterBattle(poochyena, player);
            prepareStoryPokemonForRematch(poochyena, player);
            faceStoryPokemonTowardsOpponent(poochyena, player);
        }
        // A Poochyena battle that ended without a defeat queues a rematch. Because
        // queueStoryBattleRematch adds to a set, a rematch already queued by a loss keeps its heal
        // flag.
        if (consumeEndedStoryBattle(player, StoryBattleKind.POOCHYENA)) {
            queueStoryBattleRematch(player, false);
        }
    }

    /**
     * Counts the queued auto-battle down one tick per call. At 1 it heals the Poochyena, teleports
     * the player and forces the battle, with limited retries.
     */
    private static void tickPendingPoochyenaBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingPoochyenaBattleStart pending = PENDING_POOCHYENA_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        // Leaving the defeat phase cancels the queued battle.
        if (!CIVPrologueSetup.isPhaseActive(player, "defeat")) {
            PENDING_POOCHYENA_BATTLES.remove(playerId, pending);
            return;
        }
        if (pending.remainingTicks() > 1) {
            // replace(key, old, new) only writes if the entry is still this exact record, so a
            // record that another handler changed or removed is not overwritten.
            PENDING_POOCHYENA_BATTLES.replace(playerId, pending, pending.withRemainingTicks(pending.remainingTicks() - 1));
            return;
        }
        PokemonEntity poochyena = findBattlePoochyena(player.server, pending.entityId());
        if (poochyena == null) {
            retryPoochyenaBattle(playerId, pending);
            return;
        }
        // A Poochyena already in a battle ends the queue without a retry.
        if (poochyena.getBattleId() != null) {
            PENDING_POOCHYENA_BATTLES.remove(playerId, pending);
            return;
        }
        // A team over the level cap or not eligible drops the queue silently. The player can still
        // start the fight by interacting with the Poochyena.
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            PENDING_POOCHYENA_BATTLES.remove(playerId, pending);
            return;
        }
        poochyena.getPokemon().heal();
        // setPokemon with the same object pushes the healed Pokemon back onto the entity.
        poochyena.setPokemon(poochyena.getPokemon());

        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_POOCHYENA_BATTLES.remove(playerId, pending);
            return;
        }
        teleportForPoochyenaBattle(player, poochyena);
        if (poochyena.forceBattle(player)) {
            PENDING_POOCHYENA_BATTLES.remove(playerId, pending);
            CIVCoreMod.LOGGER.info("[PrologueBattle] Auto-started Poochyena battle for {}", player.getName().getString());
        } else {
            retryPoochyenaBattle(playerId, pending);
        }
    }

    /**
     * Each retry waits 10 ticks and adds one attempt, and the queue is dropped once attempts
     * reaches 3. A queue from spawnBattlePoochyena starts at 1, so it gets three start tries: 1, 2
     * and 3.
     */
    private static void retryPoochyenaBattle(UUID playerId, PendingPoochyenaBattleStart pending) {
        if (pending.attempts() >= 3) {
            PENDING_POOCHYENA_BATTLES.remove(playerId, pending);
            CIVCoreMod.LOGGER.warn("[PrologueBattle] Could not auto-start Poochyena battle for {}", playerId);
            return;
        }
        PENDING_POOCHYENA_BATTLES.replace(playerId, pending, pending.nextAttempt());
    }

    /**
     * putIfAbsent keeps an existing countdown, so a repeated call while a battle is queued changes
     * nothing. The log line only appears for a new entry.
     */
    public static void queueXiaoYaoTrainerBattle(ServerPlayer player, net.minecraft.world.entity.Entity actor) {
        if (!isXiaoYao3DialogueActor(actor)
                || !CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "battle_xiaoyao3")) {
            return;
        }
        if (PENDING_XIAOYAO_TRAINER_BATTLES.putIfAbsent(player.getUUID(),
                new PendingTrainerBattleStart(actor.getUUID(), 2, 0)) == null) {
            CIVCoreMod.LOGGER.info("[PrologueBattle] Queued Xiao Yao trainer battle for {}", player.getName().getString());
        }
    }

    /**
     * Picks the closest living XiaoYao4Entity whose box meets the player's box grown by 128
     * blocks. It focuses the client camera on it and queues its dialogue after 28 ticks.
     */
    public static void focusAndQueueXiaoYao4Dialogue(ServerPlayer player) {
        XiaoYao4Entity xiaoYao = player.serverLevel().getEntitiesOfClass(
                        XiaoYao4Entity.class,
                        player.getBoundingBox().inflate(128.0),
                        Entity::isAlive
                )
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (xiaoYao == null) {
            CIVCoreMod.LOGGER.warn("[PrologueBattle] Xiao Yao 4 is not loaded for {}", player.getName().getString());
            return;
        }
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(xiaoYao.getId(), 24));
        PENDING_XIAOYAO4_DIALOGUE.put(player.getUUID(), new PendingXiaoYao4Dialogue(xiaoYao.getUUID(), 28));
    }

    /**
     * Only acts in meet_xiaoyao2. The reveal and display flags are set at once, while the warning
     * dialogue itself starts later from tickPendingXiaoYao3WarningDialogue.
     */
    public static void focusAndQueueXiaoYao3Warning(ServerPlayer player) {
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "meet_xiaoyao2")) {
            return;
        }
        Entity xiaoYao = findXiaoYaoDialogueActor(player, null);
        if (xiaoYao == null) {
            CIVCoreMod.LOGGER.warn("[PrologueBattle] Xiao Yao 3 is not loaded for {}", player.getName().getString());
            return;
        }
        CIVPlayerDataManager.prologueRealXiaoYaoRevealed.markTrue(player);
        CIVPlayerDataManager.displayXiaoYao3ResearchInstitute.markTrue(player);
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(xiaoYao.getId(), 24));
        PENDING_XIAOYAO3_WARNING_DIALOGUE.put(player.getUUID(),
                new PendingXiaoYao3WarningDialogue(xiaoYao.getUUID(), 28));
    }

    /**
     * The countdown pauses while the player is in a dialogue or a running battle, and resumes when
     * both are over.
     */
    private static void tickPendingXiaoYaoTrainerBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingTrainerBattleStart pending = PENDING_XIAOYAO_TRAINER_BATTLES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "battle_xiaoyao3")) {
            PENDING_XIAOYAO_TRAINER_BATTLES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player) || isPlayerInActiveBattle(player)) {
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_XIAOYAO_TRAINER_BATTLES.replace(playerId, pending,
                    pending.withRemainingTicks(pending.remainingTicks() - 1));
            return;
        }
        // A missing actor retries after 5 ticks without using up an attempt, for as long as the
        // phase lasts.
        Entity actor = findXiaoYaoDialogueActor(player, pending.npcId());
        if (actor == null) {
            PENDING_XIAOYAO_TRAINER_BATTLES.replace(playerId, pending,
                    pending.withRemainingTicks(5));
            return;
        }
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            PENDING_XIAOYAO_TRAINER_BATTLES.remove(playerId, pending);
            return;
        }
        // Queued with 0 attempts, each failure waits 10 ticks and adds one, and the third failure
        // (attempts 2) drops the queue with a message. The player gets three starts in total.
        if (startXiaoYaoTrainerBattle(player)) {
            PENDING_XIAOYAO_TRAINER_BATTLES.remove(playerId, pending);
        } else if (pending.attempts() >= 2) {
            PENDING_XIAOYAO_TRAINER_BATTLES.remove(playerId, pending);
            player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.xiaoyao_battle_unavailable"),
                    true);
        } else {
            PENDING_XIAOYAO_TRAINER_BATTLES.replace(playerId, pending, pending.nextAttempt());
        }
    }

    /**
     * Order of steps: level cap, opponent, hide the dialogue actors, spawn the owned trainer, give
     * it the party, heal, teleport, start. A failure after the trainer spawns discards the
     * trainer, and a failed spawn restores the hidden actors.
     */
    private static boolean startXiaoYaoTrainerBattle(ServerPlayer player) {
        if (!StoryTrainerUtils.isPlayerTeamWithinRctLevelCap(player)) {
            return false;
        }
        Pokemon opponent = createXiaoYaoCounterPokemon(player);
        if (opponent == null) {
            return false;
        }
        Entity dialogueActor = findXiaoYaoDialogueActor(player, null);
        // Returns before anything is spawned if the dialogue actors cannot be hidden.
        if (!StoryTrainerUtils.hideDialogueActorsDuringBattle(player, dialogueActor)) {
            return false;
        }
        // The new trainer is registered in XIAOYAO_TRAINER_PARTY_OWNER for this player, which
        // canStartBattle and the victory and flee handlers check.
        var npc = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(
                player,
                CIVPrologueContinuationSetup.XIAOYAO3_TRAINER_NPC_CLASS_ID,
                WorldUtils.xiaoYao3ResearchInstitute,
                WorldUtils.xiaoYao3ResearchInstituteYaw,
                10,
                XIAOYAO_TRAINER_PARTY_OWNER
        );
        if (npc == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        if (StoryTrainerUtils.configureParty(npc, List.of(opponent), "research institute Xiao Yao 3") == null) {
            StoryTrainerUtils.discardOwnedTemporaryTrainers(XIAOYAO_TRAINER_PARTY_OWNER, player.getUUID());
            return false;
        }
        npc.setSkill(3);
        // The player's party is fully healed before the fight.
        healPlayerParty(player);
        teleportForLatePrologueBattle(player, npc);
        if (StoryTrainerUtils.startSingleBattle(
                player,
                npc,
                List.of(opponent),
                "entity.incandescentveritycore.xiao_yao",
                "research institute Xiao Yao 3",
                StoryTrainerUtils.BattleItemPolicy.NO_FULL_RESTORE
        )) {
            CIVCoreMod.LOGGER.info("[PrologueBattle] Xiao Yao trainer battle started for {}", player.getName().getString());
            return true;
        }
        StoryTrainerUtils.discardOwnedTemporaryTrainers(XIAOYAO_TRAINER_PARTY_OWNER, player.getUUID());
        return false;
    }

    /**
     * Uses only the first Pokemon of the prologue team from CIVXiaoYaoTeams. An empty team returns
     * null, which aborts the start.
     */
    private static Pokemon createXiaoYaoCounterPokemon(ServerPlayer player) {
        List<Pokemon> team = CIVXiaoYaoTeams.prologue(player);
        return team.isEmpty() ? null : team.getFirst();
    }

    /**
     * Handles only a one-player battle against the trainer spawned for that player. The trainer is
     * discarded whether the player won or lost, and only a win during battle_xiaoyao3 advances the
     * quest.
     */
    private static void handleXiaoYaoTrainerVictory(BattleVictoryEvent event) {
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(
                event.getBattle().getActors(), CIVPrologueContinuationSetup::isXiaoYao3Trainer);
        if (trainer == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }
        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!StoryTrainerUtils.isOwnedBy(XIAOYAO_TRAINER_PARTY_OWNER, player, trainer)) {
            return;
        }
        // getPlayerUUIDs is copied into a list through forEach so it can be streamed. This checks
        // whether any winning actor holds this player.
        boolean playerWon = event.getWinners().stream()
                .flatMap(winner -> {
                    java.util.List<UUID> ids = new java.util.ArrayList<>();
                    winner.getPlayerUUIDs().forEach(ids::add);
                    return ids.stream();
                })
                .anyMatch(player.getUUID()::equals);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(XIAOYAO_TRAINER_PARTY_OWNER, player.getUUID());
        if (!playerWon || !CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "battle_xiaoyao3")) {
            return;
        }
        QuestEventManager.notifyCustom(player, CIVPrologueContinuationSetup.DEFEAT_XIAOYAO_TRAINER_OBJECTIVE);
        // The victory dialogue is queued only if the objective moved the quest on to
        // talk_xiaoyao3_after_battle. It opens 12 ticks later.
        if (CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "talk_xiaoyao3_after_battle")) {
            PENDING_XIAOYAO_VICTORY_DIALOGUE.put(player.getUUID(), 12);
        }
    }

    /**
     * Fleeing the player's own Xiao Yao 3 trainer discards that trainer, so a new one is spawned
     * on the next start.
     */
    private static void handleXiaoYaoTrainerFled(BattleFledEvent event) {
        ServerPlayer player = event.getPlayer().getEntity();
        if (player == null) {
            return;
        }
        NPCEntity trainer = StoryTrainerUtils.findNpcTrainer(
                event.getBattle().getActors(), CIVPrologueContinuationSetup::isXiaoYao3Trainer);
        if (trainer != null && StoryTrainerUtils.isOwnedBy(XIAOYAO_TRAINER_PARTY_OWNER, player, trainer)) {
            StoryTrainerUtils.discardOwnedTemporaryTrainers(XIAOYAO_TRAINER_PARTY_OWNER, player.getUUID());
        }
    }

    /**
     * The countdown pauses during battles and dialogues. If the actor is not found, the entry
     * stays at 1 and the search repeats every tick until the phase changes.
     */
    private static void tickPendingXiaoYaoVictoryDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        Integer remaining = PENDING_XIAOYAO_VICTORY_DIALOGUE.get(playerId);
        if (remaining == null) {
            return;
        }
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "talk_xiaoyao3_after_battle")) {
            PENDING_XIAOYAO_VICTORY_DIALOGUE.remove(playerId);
            return;
        }
        if (isPlayerInActiveBattle(player) || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        if (remaining > 1) {
            PENDING_XIAOYAO_VICTORY_DIALOGUE.put(playerId, remaining - 1);
            return;
        }
        Entity actor = findXiaoYaoDialogueActor(player, null);
        if (actor == null) {
            return;
        }
        PENDING_XIAOYAO_VICTORY_DIALOGUE.remove(playerId);
        CIVPrologueContinuationSetup.startXiaoYaoVictoryDialogue(player, actor);
    }

    /**
     * If the target is not found or startDialogue returns null, the entry stays at 1 and retries
     * every tick while meet_xiaoyao2 lasts.
     */
    private static void tickPendingXiaoYao3WarningDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingXiaoYao3WarningDialogue pending = PENDING_XIAOYAO3_WARNING_DIALOGUE.get(playerId);
        if (pending == null) {
            return;
        }
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "meet_xiaoyao2")) {
            PENDING_XIAOYAO3_WARNING_DIALOGUE.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_XIAOYAO3_WARNING_DIALOGUE.replace(playerId, pending,
                    pending.withRemainingTicks(pending.remainingTicks() - 1));
            return;
        }
        Entity target = findXiaoYaoDialogueActor(player, pending.entityId());
        if (target == null) {
            return;
        }
        if (DialogueSessionManager.INSTANCE.startDialogue(
                player,
                target,
                "incandescentveritycore:xiaoyao3_warning",
                new DialogueContext(),
                NpcInteractionPolicy.EXCLUSIVE
        ) != null) {
            PENDING_XIAOYAO3_WARNING_DIALOGUE.remove(playerId, pending);
        }
    }

    /**
     * The target is looked up by UUID in every level. If it is not a loaded XiaoYao4Entity, the
     * entry stays queued and retries every tick until talk_xiaoyao4 ends.
     */
    private static void tickPendingXiaoYao4Dialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingXiaoYao4Dialogue pending = PENDING_XIAOYAO4_DIALOGUE.get(playerId);
        if (pending == null) {
            return;
        }
        if (!CIVPrologueContinuationSetup.isFinalLabPhaseActive(player, "talk_xiaoyao4")) {
            PENDING_XIAOYAO4_DIALOGUE.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return;
        }
        if (pending.remainingTicks() > 1) {
            PENDING_XIAOYAO4_DIALOGUE.replace(playerId, pending,
                    pending.withRemainingTicks(pending.remainingTicks() - 1));
            return;
        }
        net.minecraft.world.entity.Entity target = findEntity(player.server, pending.entityId());
        if (target instanceof XiaoYao4Entity xiaoYao) {
            PENDING_XIAOYAO4_DIALOGUE.remove(playerId, pending);
            xiaoYao.startDialogueWith(player);
        }
    }

    /**
     * Prefers the given UUID in the player's own level if it is still the Xiao Yao 3 actor.
     * Otherwise it searches within 128 blocks by role, and a null id goes straight to that search.
     */
    private static Entity findXiaoYaoDialogueActor(ServerPlayer player, UUID entityId) {
        Entity entity = entityId == null ? null : player.serverLevel().getEntity(entityId);
        if (isXiaoYao3DialogueActor(entity)) {
            return entity;
        }
        return StoryDialogueActorUtils.find(player, StoryDialogueActorRole.PROLOGUE_XIAO_3, 128.0);
    }

    private static boolean isXiaoYao3DialogueActor(net.minecraft.world.entity.Entity entity) {
        return entity instanceof AbstractStoryDialogueActorEntity actor
                && actor.getRole() == StoryDialogueActorRole.PROLOGUE_XIAO_3;
    }

    /**
     * Returns the first entity with this UUID across all loaded levels, or null.
     */
    private static net.minecraft.world.entity.Entity findEntity(MinecraftServer server, UUID entityId) {
        for (ServerLevel level : server.getAllLevels()) {
            net.minecraft.world.entity.Entity entity = level.getEntity(entityId);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Reuses a Ditto already owned by this player if one is loaded, and otherwise spawns one. When
     * a rematch is pending, the Ditto is reset quietly instead of replaying the camera focus and
     * intro.
     */
    public static void spawnBattleDitto(ServerPlayer player) {
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "defeat_zorua")) {
            return;
        }
        PokemonEntity existing = findBattleDittoForOwner(player.server, player.getUUID());
        if (existing != null) {
            // A reused entity is configured too, but the persistent tag keeps its earlier rolls
            // from being redone.
            ensureDittoConfiguration(existing);
            trackBattleDitto(player, existing);
            if (PENDING_STORY_BATTLE_REMATCH.contains(player.getUUID())) {
                prepareStoryPokemonForRematch(existing, player);
            } else {
                focusDittoAndQueueIntro(player, existing);
            }
            return;
        }

        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", "ditto"));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[PrologueBattle] Cannot spawn battle Ditto: species missing");
            return;
        }

        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        // The spawn is level 8, while a captured or rewarded Ditto is level 10.
        pokemon.setLevel(8);
        pokemon.setShiny(false);

        ServerLevel level = player.serverLevel();
        PokemonEntity entity = createPokemonEntity(level, pokemon);
        // One block west of the Xiao Yao 2 position. The +0.5 offsets centre it on the block.
        BlockPos pos = WorldUtils.xiaoYao2ResearchInstitute.west();
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Configured before the entity is added, so it enters the world with its ability, IVs and
        // moves already set.
        ensureDittoConfiguration(entity);
        entity.setNoAi(true);
        entity.setPersistenceRequired();
        // Both the marker and the civ_species tag are written. findBattleDitto accepts either one,
        // as well as the owner map.
        CobblemonPokemonUtils.markBattleDitto(entity, player.getUUID());
        entity.getPersistentData().putString("civ_species", "cobblemon:ditto");

        // If the entity is not added, nothing is tracked, and a later tickBattleDitto in the
        // institute tries again.
        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[PrologueBattle] Failed to add Ditto for {}", player.getName().getString());
            return;
        }

        trackBattleDitto(player, entity);
        if (PENDING_STORY_BATTLE_REMATCH.contains(player.getUUID())) {
            prepareStoryPokemonForRematch(entity, player);
        } else {
            focusDittoAndQueueIntro(player, entity);
        }
        CIVCoreMod.LOGGER.info("[PrologueBattle] Battle Ditto spawned at {} for {}", pos, player.getName().getString());
    }

    /**
     * The intro dialogue opens 28 ticks after the camera focus is sent, counted in
     * tickPendingDittoDialogues.
     */
    private static void focusDittoAndQueueIntro(ServerPlayer player, PokemonEntity ditto) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(ditto.getId(), 24));
        PENDING_DITTO_INTRO_DIALOGUE.put(player.getUUID(), 28);
    }

    /**
     * Before the battle the Ditto is healed and then set to two thirds of its maximum HP. For
     * example, max 30 gives 30*2/3 = 20. Max 1 gives 0 through integer division, so Math.max
     * raises it to 1.
     */
    private static void startDittoBattle(ServerPlayer player, PokemonEntity ditto) {
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "defeat_zorua")) {
            return;
        }
        if (getKnownDittoOwner(ditto).filter(player.getUUID()::equals).isEmpty()) {
            return;
        }
        Pokemon pokemon = ditto.getPokemon();
        pokemon.heal();
        pokemon.setCurrentHealth(Math.max(1, pokemon.getMaxHealth() * 2 / 3));
        ditto.setPokemon(pokemon);
        // The entity's own health gets the same two-thirds share, computed in floats.
        ditto.setHealth(Math.max(1.0F, ditto.getMaxHealth() * 2.0F / 3.0F));

        // An ineligible team stops here with no message, after the Ditto's health has already been
        // set.
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            return;
        }
        teleportForLatePrologueBattle(player, ditto);
        if (!ditto.forceBattle(player)) {
            player.sendSystemMessage(Component.translatable("message.incandescentveritycore.story_battle.cannot_start"), true);
        }
    }

    /**
     * Only runs during defeat_zorua. Outside battle, a party that has fully fainted is healed. An
     * ended Ditto battle queues a rematch, then the tracked Ditto is reset and turned. If none is
     * tracked, it is recovered or spawned.
     */
    private static void tickBattleDitto(ServerPlayer player) {
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "defeat_zorua")) {
            return;
        }
        if (!isPlayerInActiveBattle(player)) {
            healPlayerPartyIfAllFainted(player);
        }
        // This runs before the entity lookup, so the rematch flag is set when
        // prepareStoryPokemonForRematch runs below in the same call.
        if (consumeEndedStoryBattle(player, StoryBattleKind.DITTO)) {
            queueStoryBattleRematch(player, false);
        }

        PokemonEntity tracked = findBattleDitto(player.server, ACTIVE_BATTLE_DITTO.get(player.getUUID()));
        if (tracked != null) {
            normalizeStoryPokemonAfterBattle(tracked, player);
            prepareStoryPokemonForRematch(tracked, player);
            faceStoryPokemonTowardsOpponent(tracked, player);
            return;
        }
        // No recovery or respawn happens while the player is in a battle.
        if (isPlayerInActiveBattle(player)) {
            return;
        }
        PokemonEntity recovered = findBattleDittoForOwner(player.server, player.getUUID());
        if (recovered != null) {
            trackBattleDitto(player, recovered);
        } else if (CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(player.level().dimension())) {
            spawnBattleDitto(player);
        }
    }

    /**
     * Both dialogues count down to 1. If the player is in another dialogue at that point they
     * retry every 5 ticks. The intro opens only if the Ditto is loaded and not in a battle, and
     * its entry is removed either way.
     */
    private static void tickPendingDittoDialogues(ServerPlayer player) {
        UUID playerId = player.getUUID();
        Integer introRemaining = PENDING_DITTO_INTRO_DIALOGUE.get(playerId);
        if (introRemaining != null) {
            if (introRemaining > 1) {
                PENDING_DITTO_INTRO_DIALOGUE.put(playerId, introRemaining - 1);
            } else if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
                PENDING_DITTO_INTRO_DIALOGUE.put(playerId, 5);
            } else {
                PENDING_DITTO_INTRO_DIALOGUE.remove(playerId);
                if (CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "defeat_zorua")) {
                    PokemonEntity ditto = findBattleDitto(player.server, ACTIVE_BATTLE_DITTO.get(playerId));
                    if (ditto != null && ditto.getBattleId() == null) {
                        CIVPrologueContinuationSetup.startDittoChallengeDialogue(player, ditto);
                    }
                }
            }
        }

        Integer resultRemaining = PENDING_DITTO_RESULT_DIALOGUE.get(playerId);
        if (resultRemaining == null) {
            return;
        }
        if (resultRemaining > 1) {
            PENDING_DITTO_RESULT_DIALOGUE.put(playerId, resultRemaining - 1);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            PENDING_DITTO_RESULT_DIALOGUE.put(playerId, 5);
            return;
        }
        // The result dialogue waits for the quest to reach talk_xiaoyao3, checking every 5 ticks
        // while defeat_zorua is still active, and is dropped in any other phase.
        if (CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "talk_xiaoyao3")) {
            PENDING_DITTO_RESULT_DIALOGUE.remove(playerId);
            CIVPrologueContinuationSetup.startDittoResultDialogue(player);
        } else if (CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "defeat_zorua")) {
            PENDING_DITTO_RESULT_DIALOGUE.put(playerId, 5);
        } else {
            PENDING_DITTO_RESULT_DIALOGUE.remove(playerId);
        }
    }

    /**
     * The entry is removed before the checks, so each queued start gets one try. A failed start is
     * not retried here.
     */
    private static void tickPendingDittoBattleStart(ServerPlayer player) {
        UUID playerId = player.getUUID();
        Integer remaining = PENDING_DITTO_BATTLE_START.get(playerId);
        if (remaining == null) {
            return;
        }
        if (remaining > 1) {
            PENDING_DITTO_BATTLE_START.put(playerId, remaining - 1);
            return;
        }
        PENDING_DITTO_BATTLE_START.remove(playerId);
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "defeat_zorua")) {
            return;
        }
        PokemonEntity ditto = findBattleDitto(player.server, ACTIVE_BATTLE_DITTO.get(playerId));
        if (ditto != null && ditto.getBattleId() == null) {
            startDittoBattle(player, ditto);
        }
    }

    /**
     * Returns true for any Ditto with an owner, including clicks by other players or on the
     * client, so the click goes no further. The challenge only opens for the owner when the Ditto
     * is idle, in defeat_zorua, with no start queued and no dialogue running.
     */
    private static boolean openDittoChallengeOnInteract(PokemonEntity ditto, Player player) {
        var owner = getKnownDittoOwner(ditto);
        if (owner.isEmpty()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (!owner.get().equals(serverPlayer.getUUID())) {
                return true;
            }
            // Leftover battle state is cleared first, so a Ditto whose battle has ended counts as
            // idle again.
            normalizeStoryPokemonAfterBattle(ditto, serverPlayer);
            if (ditto.getBattleId() == null
                    && CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(serverPlayer, "defeat_zorua")
                    && !PENDING_DITTO_BATTLE_START.containsKey(serverPlayer.getUUID())
                    && !DialogueSessionManager.INSTANCE.isInDialogue(serverPlayer)) {
                CIVPrologueContinuationSetup.startDittoChallengeDialogue(serverPlayer, ditto);
            }
        }
        return true;
    }

    /**
     * A Ditto goes to the challenge dialogue, while an owned Poochyena starts its battle directly
     * on click. Returns false for any other Pokemon, so those interactions go on as normal.
     */
    private static boolean handleStoryPokemonInteract(PokemonEntity pokemon, Player player) {
        if (getKnownDittoOwner(pokemon).isPresent()) {
            return openDittoChallengeOnInteract(pokemon, player);
        }
        if (getKnownPoochyenaOwner(pokemon).isEmpty()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (isDefeatPoochyenaPhaseActive(serverPlayer) && !isPlayerInActiveBattle(serverPlayer)) {
                normalizeStoryPokemonAfterBattle(pokemon, serverPlayer);
                // normalize keeps the battle id while that battle is still running, so such a
                // Poochyena is left alone.
                if (pokemon.getBattleId() != null) {
                    return true;
                }
                // The Poochyena fights at full health, unlike the Ditto's two thirds.
                healStoryPokemon(pokemon);
                if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(serverPlayer)) {
                    return true;
                }
                teleportForPoochyenaBattle(serverPlayer, pokemon);
                if (!pokemon.forceBattle(serverPlayer)) {
                    serverPlayer.sendSystemMessage(Component.translatable("message.incandescentveritycore.story_battle.cannot_start"), true);
                }
            }
        }
        return true;
    }

    /**
     * Takes the first Ditto on any wild-Pokemon side by its original Pokemon, without checking an
     * owner. A one-player win during defeat_zorua then completes the encounter, giving a reward
     * only when the battle did not end in a capture.
     */
    private static void handleDittoBattleVictory(BattleVictoryEvent event) {
        Pokemon defeatedDitto = null;
        for (BattleActor actor : event.getBattle().getActors()) {
            if (!(actor instanceof PokemonBattleActor)) {
                continue;
            }
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                if (isSpecies(battlePokemon.getOriginalPokemon(), "ditto")) {
                    defeatedDitto = battlePokemon.getOriginalPokemon();
                    break;
                }
            }
            if (defeatedDitto != null) {
                break;
            }
        }
        if (defeatedDitto == null || event.getBattle().getPlayers().size() != 1) {
            return;
        }

        ServerPlayer player = event.getBattle().getPlayers().getFirst();
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "defeat_zorua")) {
            return;
        }
        boolean playerWon = event.getWinners().stream()
                .flatMap(winner -> {
                    java.util.List<UUID> ids = new java.util.ArrayList<>();
                    winner.getPlayerUUIDs().forEach(ids::add);
                    return ids.stream();
                })
                .anyMatch(player.getUUID()::equals);
        if (!playerWon) {
            return;
        }
        completeDittoEncounter(player, event.getWasWildCapture(), defeatedDitto.getUuid());
    }

    /**
     * Queues a rematch with a party heal for the story Pokemon's owner when that owner is not on
     * any winning side. This only happens if the owner took part in the battle.
     */
    private static void prepareRematchAfterLoss(BattleVictoryEvent event) {
        StoryBattleInfo storyBattle = findStoryBattle(event.getBattle());
        if (storyBattle == null) {
            return;
        }
        for (BattleActor winner : event.getWinners()) {
            for (UUID playerId : winner.getPlayerUUIDs()) {
                if (storyBattle.owner().equals(playerId)) {
                    return;
                }
            }
        }
        event.getBattle().getPlayers().stream()
                .filter(candidate -> candidate.getUUID().equals(storyBattle.owner()))
                .findFirst()
                .ifPresent(player -> queueStoryBattleRematch(player, true));
    }

    /**
     * A pending Ditto battle start is cancelled so it cannot fire during the rematch reset. The
     * heal flag is only ever added here, and a later call with false does not clear it.
     */
    private static void queueStoryBattleRematch(ServerPlayer player, boolean healParty) {
        boolean newlyQueued = PENDING_STORY_BATTLE_REMATCH.add(player.getUUID());
        PENDING_DITTO_BATTLE_START.remove(player.getUUID());
        if (healParty) {
            PENDING_STORY_PARTY_HEAL.add(player.getUUID());
        }
        if (newlyQueued) {
            CIVCoreMod.LOGGER.info("[PrologueBattle] Story battle rematch enabled for {}", player.getName().getString());
        }
    }

    // The party storage is reached reflectively.
    private static void healPlayerParty(ServerPlayer player) {
        // Looks up getParty(ServerPlayer) and heal() on the runtime classes. If the reflective
        // lookup or call fails, an error is logged and the party is left as it was.
        try {
            Object storage = Cobblemon.INSTANCE.getStorage();
            Object party = storage.getClass().getMethod("getParty", ServerPlayer.class).invoke(storage, player);
            party.getClass().getMethod("heal").invoke(party);
        } catch (ReflectiveOperationException exception) {
            CIVCoreMod.LOGGER.error("[PrologueBattle] Failed to heal {} after battle loss",
                    player.getName().getString(), exception);
        }
    }

    /**
     * Heals only if the party has at least one Pokemon and every one has fainted. For example,
     * [fainted, empty slot, fainted] is healed, while an empty party or one standing Pokemon is
     * not. Failures are logged at debug level only.
     */
    private static void healPlayerPartyIfAllFainted(ServerPlayer player) {
        try {
            Object storage = Cobblemon.INSTANCE.getStorage();
            Object party = storage.getClass().getMethod("getParty", ServerPlayer.class).invoke(storage, player);
            boolean hasPokemon = false;
            boolean allFainted = true;
            for (Object pokemon : (Iterable<?>) party) {
                if (pokemon == null) {
                    continue;
                }
                hasPokemon = true;
                if (!(boolean) pokemon.getClass().getMethod("isFainted").invoke(pokemon)) {
                    allFainted = false;
                    break;
                }
            }
            if (hasPokemon && allFainted) {
                party.getClass().getMethod("heal").invoke(party);
            }
        } catch (ReflectiveOperationException exception) {
            CIVCoreMod.LOGGER.debug("[PrologueBattle] Could not inspect {}'s party",
                    player.getName().getString(), exception);
        }
    }

    /**
     * Runs only when a rematch is pending and no battle is running. It resets the Pokemon, applies
     * a queued party heal and then clears the rematch flag, so the reset happens once per loss or
     * flee.
     */
    private static void prepareStoryPokemonForRematch(PokemonEntity pokemon, ServerPlayer player) {
        if (!PENDING_STORY_BATTLE_REMATCH.contains(player.getUUID())) {
            return;
        }
        PokemonBattle battle = pokemon.getBattle();
        // Reads as (battle exists and has not ended) or the player is in some running battle.
        if (battle != null && !battle.getEnded() || isPlayerInActiveBattle(player)) {
            return;
        }
        normalizeStoryPokemonAfterBattle(pokemon, player);
        if (PENDING_STORY_PARTY_HEAL.remove(player.getUUID())) {
            healPlayerParty(player);
        }
        PENDING_STORY_BATTLE_REMATCH.remove(player.getUUID());
    }

    /**
     * Heals the Pokemon data, pushes it back to the entity, then fills the entity's own health bar
     * as well.
     */
    private static void healStoryPokemon(PokemonEntity pokemon) {
        pokemon.getPokemon().heal();
        pokemon.setPokemon(pokemon.getPokemon());
        pokemon.setHealth(pokemon.getMaxHealth());
    }

    /**
     * Clears a stale battle id and the "battle" busy lock once no battle is running. It then heals
     * if there was battle state or any lost HP. For example, 12/20 HP with no battle state is
     * still healed to 20.
     */
    private static void normalizeStoryPokemonAfterBattle(PokemonEntity pokemon, ServerPlayer player) {
        if (isPlayerInActiveBattle(player)) {
            return;
        }
        PokemonBattle battle = pokemon.getBattle();
        if (battle != null && !battle.getEnded()) {
            return;
        }
        boolean hadBattleState = pokemon.getBattleId() != null
                || pokemon.getBusyLocks().contains("battle");
        if (pokemon.getBattleId() != null) {
            pokemon.setBattleId(null);
        }
        pokemon.getBusyLocks().remove("battle");
        if (hadBattleState
                || pokemon.getPokemon().isFainted()
                || pokemon.getPokemon().getCurrentHealth() < pokemon.getPokemon().getMaxHealth()) {
            healStoryPokemon(pokemon);
        }
    }

    /**
     * Checks every Pokemon on every side, and for each one tests Ditto ownership before Poochyena
     * ownership. The first owned Pokemon found decides the owner and kind, and a battle with none
     * gives null.
     */
    private static StoryBattleInfo findStoryBattle(PokemonBattle battle) {
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                UUID pokemonId = battlePokemon.getUuid();
                Pokemon pokemon = battlePokemon.getEffectedPokemon();
                UUID owner = BATTLE_DITTO_OWNERS.get(pokemonId);
                if (owner == null) {
                    owner = CobblemonPokemonUtils.getBattleDittoOwner(pokemon).orElse(null);
                }
                if (owner != null) {
                    return new StoryBattleInfo(owner, StoryBattleKind.DITTO);
                }
                owner = BATTLE_POOCHYENA_OWNERS.get(pokemonId);
                if (owner == null) {
                    owner = CobblemonPokemonUtils.getBattlePoochyenaOwner(pokemon).orElse(null);
                }
                if (owner != null) {
                    return new StoryBattleInfo(owner, StoryBattleKind.POOCHYENA);
                }
            }
        }
        return null;
    }

    /**
     * Ditto ownership wins if a Pokemon somehow carries both.
     */
    private static StoryBattleKind getStoryBattleKind(PokemonEntity pokemon) {
        if (getKnownDittoOwner(pokemon).isPresent()) {
            return StoryBattleKind.DITTO;
        }
        if (getKnownPoochyenaOwner(pokemon).isPresent()) {
            return StoryBattleKind.POOCHYENA;
        }
        return null;
    }

    /**
     * The entity marker comes first, then the map by Pokemon UUID.
     */
    private static java.util.Optional<UUID> getKnownDittoOwner(PokemonEntity pokemon) {
        var owner = CobblemonPokemonUtils.getBattleDittoOwner(pokemon);
        return owner.isPresent() ? owner : java.util.Optional.ofNullable(
                BATTLE_DITTO_OWNERS.get(pokemon.getPokemon().getUuid()));
    }

    private static java.util.Optional<UUID> getKnownPoochyenaOwner(PokemonEntity pokemon) {
        var owner = CobblemonPokemonUtils.getBattlePoochyenaOwner(pokemon);
        return owner.isPresent() ? owner : java.util.Optional.ofNullable(
                BATTLE_POOCHYENA_OWNERS.get(pokemon.getPokemon().getUuid()));
    }

    private static java.util.Optional<UUID> getKnownStoryBattleOwner(PokemonEntity pokemon) {
        var owner = getKnownDittoOwner(pokemon);
        return owner.isPresent() ? owner : getKnownPoochyenaOwner(pokemon);
    }

    /**
     * Returns true only once per ended battle. The kind must match and the player must be out of
     * any running battle, and the two-argument remove lets just one caller succeed.
     */
    private static boolean consumeEndedStoryBattle(ServerPlayer player, StoryBattleKind kind) {
        if (ACTIVE_STORY_BATTLES.get(player.getUUID()) != kind || isPlayerInActiveBattle(player)) {
            return false;
        }
        return ACTIVE_STORY_BATTLES.remove(player.getUUID(), kind);
    }

    /**
     * A battle still registered for the player but already ended counts as inactive.
     */
    private static boolean isPlayerInActiveBattle(ServerPlayer player) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        return battle != null && !battle.getEnded();
    }

    /**
     * A story Pokemon is usable only by its owner and, for server players, only while its phase is
     * active. For any other Pokemon isStoryBattleQuestActive is always true, so only
     * CobblemonPokemonUtils.canPlayerInteract decides.
     */
    private static boolean canPlayerUseStoryPokemon(PokemonEntity pokemon, Player player) {
        var owner = getKnownStoryBattleOwner(pokemon);
        if (owner.isPresent()) {
            return owner.get().equals(player.getUUID())
                    && (!(player instanceof ServerPlayer serverPlayer)
                    || isStoryBattleQuestActive(pokemon, serverPlayer));
        }
        return CobblemonPokemonUtils.canPlayerInteract(pokemon, player)
                && (!(player instanceof ServerPlayer serverPlayer)
                || isStoryBattleQuestActive(pokemon, serverPlayer));
    }

    /**
     * Ditto needs defeat_zorua and an owned Poochyena needs the defeat phase. Pokemon with neither
     * owner return true.
     */
    private static boolean isStoryBattleQuestActive(PokemonEntity pokemon, ServerPlayer player) {
        if (getKnownDittoOwner(pokemon).isPresent()) {
            return CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "defeat_zorua");
        }
        return getKnownPoochyenaOwner(pokemon).isEmpty() || isDefeatPoochyenaPhaseActive(player);
    }

    private static boolean isDefeatPoochyenaPhaseActive(ServerPlayer player) {
        return CIVPrologueSetup.isPhaseActive(player, "defeat");
    }

    /**
     * Completes only during defeat_zorua. It gives a reward Ditto if none was captured, notifies
     * the objective, removes the story entity and clears all Ditto state. It then queues the
     * result dialogue to open in 10 ticks.
     */
    private static void completeDittoEncounter(ServerPlayer player, boolean captured, UUID capturedPokemonId) {
        if (!CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "defeat_zorua")) {
            return;
        }
        if (!captured) {
            giveDitto(player);
        }
        QuestEventManager.notifyCustom(player, CIVPrologueContinuationSetup.DEFEAT_DITTO_OBJECTIVE);

        UUID entityId = ACTIVE_BATTLE_DITTO.remove(player.getUUID());
        PokemonEntity entity = findBattleDitto(player.server, entityId);
        // For example, catching the story Ditto itself leaves that entity in place. Winning the
        // battle, or catching some other Ditto, discards the story entity.
        boolean capturedStoryEntity = captured
                && entity != null
                && entity.getPokemon().getUuid().equals(capturedPokemonId);
        if (!capturedStoryEntity && entity != null && !entity.isRemoved()) {
            entity.discard();
        }
        BATTLE_DITTO_OWNERS.entrySet().removeIf(entry -> entry.getValue().equals(player.getUUID()));
        ACTIVE_STORY_BATTLES.remove(player.getUUID());
        PENDING_STORY_BATTLE_REMATCH.remove(player.getUUID());
        PENDING_STORY_PARTY_HEAL.remove(player.getUUID());
        PENDING_DITTO_INTRO_DIALOGUE.remove(player.getUUID());
        PENDING_DITTO_BATTLE_START.remove(player.getUUID());
        PENDING_DITTO_RESULT_DIALOGUE.put(player.getUUID(), 10);
        CIVPlayerDataManager.displayXiaoYao3ResearchInstitute.markTrue(player);
        CIVCoreMod.LOGGER.info("[PrologueBattle] Ditto encounter completed for {} (captured={})",
                player.getName().getString(), captured);
    }

    /**
     * The reward is built like the story Ditto: level 10, imposter, three perfect IVs, a fresh
     * moveset and full health. It is added to the party reflectively. If the species is missing,
     * nothing is given and nothing is logged.
     */
    private static void giveDitto(ServerPlayer player) {
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", "ditto"));
        if (species == null) {
            return;
        }
        Pokemon reward = new Pokemon();
        reward.setSpecies(species);
        reward.setLevel(10);
        reward.setShiny(false);
        setDittoAbility(reward);
        applyRandomThreePerfectIvs(reward, player.getRandom());
        reward.initializeMoveset(false);
        reward.heal();
        try {
            Object storage = Cobblemon.INSTANCE.getStorage();
            Object party = storage.getClass().getMethod("getParty", ServerPlayer.class).invoke(storage, player);
            party.getClass().getMethod("add", Pokemon.class).invoke(party, reward);
        } catch (ReflectiveOperationException exception) {
            CIVCoreMod.LOGGER.error("[PrologueBattle] Failed to give Ditto to {}", player.getName().getString(), exception);
        }
    }

    /**
     * A captured story Ditto is raised to the same level 10 as the reward Ditto and healed.
     */
    private static void prepareCapturedDitto(Pokemon ditto) {
        ditto.setLevel(10);
        ditto.heal();
    }

    /**
     * Writes all three ownership records: the tracked entity id, the owner map by Pokemon UUID and
     * the entity marker.
     */
    private static void trackBattleDitto(ServerPlayer player, PokemonEntity ditto) {
        ACTIVE_BATTLE_DITTO.put(player.getUUID(), ditto.getUUID());
        BATTLE_DITTO_OWNERS.put(ditto.getPokemon().getUuid(), player.getUUID());
        CobblemonPokemonUtils.markBattleDitto(ditto, player.getUUID());
    }

    /**
     * The tag is written last, so if the species lookup fails the setup is tried again on the next
     * call.
     */
    private static void ensureDittoConfiguration(PokemonEntity ditto) {
        if (ditto.getPersistentData().getBoolean(DITTO_CONFIGURATION_INITIALIZED_TAG)) {
            return;
        }
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", "ditto"));
        if (species == null) {
            return;
        }
        Pokemon pokemon = ditto.getPokemon();
        pokemon.setSpecies(species);
        setDittoAbility(pokemon);
        applyRandomThreePerfectIvs(pokemon, ditto.getRandom());
        pokemon.initializeMoveset(false);
        ditto.setPokemon(pokemon);
        ditto.getPersistentData().putString("civ_species", "cobblemon:ditto");
        ditto.getPersistentData().putBoolean(DITTO_CONFIGURATION_INITIALIZED_TAG, true);
    }

    // Rolls every IV below 31, then maxes three distinct stats so exactly three are perfect.
    private static void applyRandomThreePerfectIvs(Pokemon pokemon, RandomSource random) {
        pokemon.getIvs().doThenEmit(() -> {
            List<Stats> stats = new ArrayList<>(List.of(Stats.HP, Stats.ATTACK, Stats.DEFENCE,
                    Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED));
            for (Stats stat : stats) {
                pokemon.setIV(stat, random.nextInt(31));
            }
            for (int i = 0; i < 3; i++) {
                // Partial Fisher-Yates shuffle. Round i swaps a random stat from positions i to 5
                // into slot i. For example, the first pick comes from six stats, the next from the
                // remaining five and the last from four, so the three stats set to 31 are always
                // different.
                int selected = i + random.nextInt(stats.size() - i);
                Stats swap = stats.get(i);
                stats.set(i, stats.get(selected));
                stats.set(selected, swap);
                pokemon.setIV(stats.get(i), 31);
            }
            // The lambda is passed to a Kotlin API, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    /**
     * Sets the Ditto's ability to imposter by applying a PokemonProperties with only the ability
     * set.
     */
    private static void setDittoAbility(Pokemon pokemon) {
        PokemonProperties properties = new PokemonProperties();
        properties.setAbility("imposter");
        properties.apply(pokemon);
    }

    /**
     * Turns toward the player by default. While in a battle it turns toward the first living
     * active Pokemon entity on the player's side. It turns at most STORY_POKEMON_TURN_SPEED
     * degrees per call, so it rotates smoothly over several ticks.
     */
    private static void faceStoryPokemonTowardsOpponent(PokemonEntity storyPokemon, ServerPlayer player) {
        Entity target = player;
        PokemonBattle battle = storyPokemon.getBattle();
        if (battle != null) {
            BattleActor playerActor = battle.getActor(player);
            if (playerActor != null) {
                for (ActiveBattlePokemon activePokemon : playerActor.getActivePokemon()) {
                    BattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                    if (battlePokemon != null && activePokemon.isAlive()) {
                        PokemonEntity activeEntity = battlePokemon.getEffectedPokemon().getEntity();
                        if (activeEntity != null && activeEntity.isAlive()) {
                            target = activeEntity;
                            break;
                        }
                    }
                }
            }
        }
        double dx = target.getX() - storyPokemon.getX();
        double dz = target.getZ() - storyPokemon.getZ();
        // Inside 0.001 blocks horizontally the direction is undefined, so the rotation is left as
        // it is.
        if (dx * dx + dz * dz < 1.0E-6) {
            return;
        }
        // atan2 gives the angle from +x, and subtracting 90 converts it to Minecraft yaw. For
        // example, a target straight along +z gives 90 - 90 = 0.
        float targetYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float yaw = Mth.approachDegrees(storyPokemon.getYRot(), targetYaw, STORY_POKEMON_TURN_SPEED);
        storyPokemon.setYRot(yaw);
        storyPokemon.setYBodyRot(yaw);
        storyPokemon.setYHeadRot(yaw);
    }

    private static void teleportForPoochyenaBattle(ServerPlayer player, net.minecraft.world.entity.Entity opponent) {
        StoryTrainerUtils.teleportPlayerForBattle(
                player, POOCHYENA_PLAYER_BATTLE_X, POOCHYENA_PLAYER_BATTLE_Y, POOCHYENA_PLAYER_BATTLE_Z, opponent);
    }

    private static void teleportForLatePrologueBattle(ServerPlayer player, net.minecraft.world.entity.Entity opponent) {
        StoryTrainerUtils.teleportPlayerForBattle(
                player, LATE_PROLOGUE_PLAYER_BATTLE_X, LATE_PROLOGUE_PLAYER_BATTLE_Y,
                LATE_PROLOGUE_PLAYER_BATTLE_Z, opponent);
    }

    /**
     * Finds the entity by UUID in any level. It accepts a Ditto marker, an owner-map entry or the
     * civ_species tag, and does not check who the owner is. A null id returns null.
     */
    private static PokemonEntity findBattleDitto(MinecraftServer server, UUID entityId) {
        if (entityId == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(entityId) instanceof PokemonEntity pokemon
                    && (CobblemonPokemonUtils.getBattleDittoOwner(pokemon).isPresent()
                    || BATTLE_DITTO_OWNERS.containsKey(pokemon.getPokemon().getUuid())
                    || "cobblemon:ditto".equals(pokemon.getPersistentData().getString("civ_species")))) {
                return pokemon;
            }
        }
        return null;
    }

    /**
     * Scans every loaded entity in every level, so its cost grows with the entity count. Callers
     * reach it only when nothing is tracked.
     */
    private static PokemonEntity findBattleDittoForOwner(MinecraftServer server, UUID ownerId) {
        for (ServerLevel level : server.getAllLevels()) {
            for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
                if (entity instanceof PokemonEntity pokemon
                        && (CobblemonPokemonUtils.getBattleDittoOwner(pokemon).filter(ownerId::equals).isPresent()
                        || ownerId.equals(BATTLE_DITTO_OWNERS.get(pokemon.getPokemon().getUuid())))) {
                    return pokemon;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as findBattleDitto, using the Poochyena marker, map and tag.
     */
    private static PokemonEntity findBattlePoochyena(MinecraftServer server, UUID entityId) {
        if (entityId == null) {
            return null;
        }

        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(entityId) instanceof PokemonEntity pokemon
                    && (CobblemonPokemonUtils.getBattlePoochyenaOwner(pokemon).isPresent()
                    || BATTLE_POOCHYENA_OWNERS.containsKey(pokemon.getPokemon().getUuid())
                    || "cobblemon:poochyena".equals(pokemon.getPersistentData().getString("civ_species")))) {
                return pokemon;
            }
        }
        return null;
    }

    /**
     * Full scan for a Poochyena owned by this player, by marker or by map.
     */
    private static PokemonEntity findBattlePoochyenaForOwner(MinecraftServer server, UUID ownerId) {
        for (ServerLevel level : server.getAllLevels()) {
            for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
                if (entity instanceof PokemonEntity pokemon
                        && (CobblemonPokemonUtils.getBattlePoochyenaOwner(pokemon).filter(ownerId::equals).isPresent()
                        || ownerId.equals(BATTLE_POOCHYENA_OWNERS.get(pokemon.getPokemon().getUuid())))) {
                    return pokemon;
                }
            }
        }
        return null;
    }

    /**
     * Acts only during the defeat phase. It force-completes the phase, discards the story
     * Poochyena, clears all Poochyena and rematch state, and swaps which professor display flag is
     * set.
     */
    private static void completeDefeatPoochyena(ServerPlayer player) {
        if (!isDefeatPoochyenaPhaseActive(player)) {
            return;
        }

        UUID entityId = ACTIVE_BATTLE_POOCHYENA.get(player.getUUID());
        PokemonEntity poochyena = findBattlePoochyena(player.server, entityId);
        QuestProgressHandler.forceCompletePhase(player, "incandescentveritycore:prologue", "defeat");
        if (poochyena != null && !poochyena.isRemoved()) {
            poochyena.discard();
        }
        ACTIVE_BATTLE_POOCHYENA.remove(player.getUUID());
        PENDING_POOCHYENA_SPAWN.remove(player.getUUID());
        BATTLE_POOCHYENA_OWNERS.entrySet().removeIf(entry -> entry.getValue().equals(player.getUUID()));
        DEFEATED_BATTLE_POOCHYENA.remove(player.getUUID());
        PENDING_POOCHYENA_BATTLES.remove(player.getUUID());
        ACTIVE_STORY_BATTLES.remove(player.getUUID());
        PENDING_STORY_BATTLE_REMATCH.remove(player.getUUID());
        PENDING_STORY_PARTY_HEAL.remove(player.getUUID());
        CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.markFalse(player);
        CIVPlayerDataManager.displayProfGarlania2ResearchInstitute.markTrue(player);
        CIVCoreMod.LOGGER.info("[PrologueBattle] Poochyena defeated for {}", player.getName().getString());
    }

    /**
     * Compares only the identifier path, so "ditto" matches a species of that name in any
     * namespace. A null Pokemon or species returns false.
     */
    private static boolean isSpecies(Pokemon pokemon, String speciesPath) {
        return pokemon != null && pokemon.getSpecies() != null
                && speciesPath.equals(pokemon.getSpecies().getResourceIdentifier().getPath());
    }

    /**
     * Spawns a level-8 Poochyena at the first professor position with AI off. It is marked and
     * tagged, then recorded as both pending and tracked. Unless a rematch is pending, the camera
     * focuses on it and an automatic battle is queued.
     */
    private static void spawnBattlePoochyena(ServerPlayer player) {
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", "poochyena"));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[PrologueBattle] Cannot spawn Poochyena: species missing");
            return;
        }

        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(8);
        pokemon.setShiny(false);

        ServerLevel level = player.serverLevel();
        PokemonEntity entity = createPokemonEntity(level, pokemon);
        BlockPos pos = WorldUtils.profGarlania1ResearchInstitute;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        entity.setNoAi(true);
        entity.setPersistenceRequired();
        CobblemonPokemonUtils.markBattlePoochyena(entity, player.getUUID());
        entity.getPersistentData().putString("civ_species", "cobblemon:poochyena");

        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[PrologueBattle] Failed to add Poochyena for {}", player.getName().getString());
            return;
        }

        UUID entityId = entity.getUUID();
        PENDING_POOCHYENA_SPAWN.put(player.getUUID(), entityId);
        ACTIVE_BATTLE_POOCHYENA.put(player.getUUID(), entityId);
        BATTLE_POOCHYENA_OWNERS.put(pokemon.getUuid(), player.getUUID());
        if (PENDING_STORY_BATTLE_REMATCH.contains(player.getUUID())) {
            prepareStoryPokemonForRematch(entity, player);
        } else {
            PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
            // The start is 28 ticks later with attempts at 1, giving three start tries through
            // retryPoochyenaBattle.
            PENDING_POOCHYENA_BATTLES.put(player.getUUID(), new PendingPoochyenaBattleStart(entityId, 28, 1));
        }
        CIVCoreMod.LOGGER.info("[PrologueBattle] Battle Poochyena spawned at {} for {}", pos, player.getName().getString());
    }

    @SuppressWarnings("unchecked")
    private static PokemonEntity createPokemonEntity(ServerLevel level, Pokemon pokemon) {
        // The Cobblemon pokemon entity type is fetched from the registry and cast unchecked to the
        // PokemonEntity type that the constructor needs.
        var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
        return new PokemonEntity(level, pokemon, (net.minecraft.world.entity.EntityType<PokemonEntity>) type);
    }

    /**
     * Owner and kind found by findStoryBattle, used by the flee and loss handlers.
     */
    private record StoryBattleInfo(UUID owner, StoryBattleKind kind) {
    }

    private enum StoryBattleKind {
        POOCHYENA,
        DITTO
    }

    /**
     * Countdown and retry state for the trainer battle. nextAttempt waits 10 ticks and keeps the
     * same dialogue actor id.
     */
    private record PendingTrainerBattleStart(UUID npcId, int remainingTicks, int attempts) {
        private PendingTrainerBattleStart withRemainingTicks(int ticks) {
            return new PendingTrainerBattleStart(npcId, ticks, attempts);
        }

        private PendingTrainerBattleStart nextAttempt() {
            return new PendingTrainerBattleStart(npcId, 10, attempts + 1);
        }
    }

    /**
     * Countdown until the Xiao Yao 3 warning dialogue with the given entity.
     */
    private record PendingXiaoYao3WarningDialogue(UUID entityId, int remainingTicks) {
        private PendingXiaoYao3WarningDialogue withRemainingTicks(int ticks) {
            return new PendingXiaoYao3WarningDialogue(entityId, ticks);
        }
    }

    /**
     * Countdown until the Xiao Yao 4 dialogue with the given entity.
     */
    private record PendingXiaoYao4Dialogue(UUID entityId, int remainingTicks) {
        private PendingXiaoYao4Dialogue withRemainingTicks(int ticks) {
            return new PendingXiaoYao4Dialogue(entityId, ticks);
        }
    }

    /**
     * Countdown and retry state for the Poochyena auto-battle. nextAttempt waits 10 ticks and adds
     * one to attempts.
     */
    private record PendingPoochyenaBattleStart(UUID entityId, int remainingTicks, int attempts) {
        private PendingPoochyenaBattleStart withRemainingTicks(int ticks) {
            return new PendingPoochyenaBattleStart(entityId, ticks, attempts);
        }

        private PendingPoochyenaBattleStart nextAttempt() {
            return new PendingPoochyenaBattleStart(entityId, 10, attempts + 1);
        }
    }
}
