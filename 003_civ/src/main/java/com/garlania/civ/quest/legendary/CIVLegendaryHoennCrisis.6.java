package com.garlania.civ.quest.legendary;

import com.cobblemon.mod.common.CobblemonNetwork;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.entity.LegendaryStoryActorRole;
import com.garlania.civ.network.LegendaryCrisisWeatherPacket;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryHoennCrisis {
    /**
     * All state is keyed by player UUID and cleared per player in cleanupRuntime.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveDialogueNode> ACTIVE_SEQUENCE_DIALOGUE_NODES = new ConcurrentHashMap<>();
    private static final Map<UUID, String> ACTIVE_CRISIS_CONTEXT_DIALOGUES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingRayquazaBattle> PENDING_RAYQUAZA_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingOrbLegendaryBattle> PENDING_ORB_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> DRACONID_RETRY_AFTER = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> WEATHER_STATE = new ConcurrentHashMap<>();
    
    private record PendingDialogue(LegendaryStoryActorRole role, UUID actorId, String dialogueId, String phase, int remainingTicks) {
        private PendingDialogue tick() {
            return new PendingDialogue(role, actorId, dialogueId, phase, remainingTicks - 1);
        }

        /**
         * Clears the actor so tickPendingDialogue must resolve it again before counting down.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(role, null, dialogueId, phase, 28);
        }
    }

    /**
     * Records are immutable; tick and retry return new instances, so conditional map updates
     * compare against the instance read.
     */
    private record PendingOrbLegendaryBattle(UUID encounterId, UUID orbEntityId, String phase, int remainingTicks) {
        private PendingOrbLegendaryBattle tick() {
            return new PendingOrbLegendaryBattle(encounterId, orbEntityId, phase, remainingTicks - 1);
        }

        private PendingOrbLegendaryBattle retry() {
            // Restarts the countdown at 10 and keeps the encounter and orb ids.
            return new PendingOrbLegendaryBattle(encounterId, orbEntityId, phase, 10);
        }
    }

    private static void retreatCaveActors(ServerPlayer player, LegendaryStoryActorRole... roles) {
        for (LegendaryStoryActorRole role : roles) {
            sendActorSmoke(player, role);
        }
    }

    /**
     * The phase check makes repeat calls no-ops once the phase is complete; smoke is sent before
     * the phase ends.
     */
    private static void finishTerraAftermath(ServerPlayer player) {
        if (!isTrackedPhase(player, "defeat_maxie")) return;
        retreatCaveActors(player, LegendaryStoryActorRole.TERRA_MAXIE, LegendaryStoryActorRole.TERRA_MAGMA_GRUNT);
        completePhase(player, "defeat_maxie");
    }

    private static void finishMarineAftermath(ServerPlayer player) {
        if (!isTrackedPhase(player, "defeat_archie")) return;
        retreatCaveActors(player, LegendaryStoryActorRole.MARINE_ARCHIE, LegendaryStoryActorRole.MARINE_AQUA_GRUNT, LegendaryStoryActorRole.MARINE_MAXIE);
        completePhase(player, "defeat_archie");
    }

    private static void sendActorSmoke(ServerPlayer player, LegendaryStoryActorRole role) {
        player.serverLevel().getEntitiesOfClass(
                LegendaryStoryActorEntity.class,
                player.getBoundingBox().inflate(160),
                actor -> actor.isAlive() && actor.getRole() == role
        ).forEach(actor -> sendSmoke(player, actor, 28));
    }

    private static void playCryTo(ServerPlayer player, PokemonEntity pokemon) {
        playCryAnimationTo(player, pokemon);
        String species = pokemon.getExposedSpecies().getResourceIdentifier().getPath();
        playCrySoundTo(player, species);
    }

    private static void playCryAnimationTo(ServerPlayer player, PokemonEntity pokemon) {
        CobblemonNetwork.INSTANCE.sendPacket(player, new PlayPosableAnimationPacket(pokemon.getId(), Set.of("cry"), List.of()));
    }

    private static void playCrySoundTo(ServerPlayer player, String species) {
        // The sound id is built from the species path, e.g. "pokemon.rayquaza.cry". If no such
        // sound is registered, nothing is sent.
        ResourceLocation soundId = ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon." + species + ".cry");
        // The sound plays at the player's position, not the Pokémon's, and only this player hears
        // it.
        BuiltInRegistries.SOUND_EVENT.getOptional(soundId).ifPresent(sound -> player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), SoundSource.NEUTRAL, player.getX(), player.getY(), player.getZ(), 1.0F, 1.0F, player.getRandom().nextLong())));
    }

    private static void sendSmoke(ServerPlayer player, Entity entity, int count) {
        // Passing the player limits the particles to that client. The spread is at least 0.5 wide
        // and 0.7 tall for small entities.
        player.serverLevel().sendParticles(player, ParticleTypes.POOF, true,
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), count,
                Math.max(0.5, entity.getBbWidth()), Math.max(0.7, entity.getBbHeight() * 0.5), Math.max(0.5, entity.getBbWidth()), 0.05);
    }

    /**
     * Gives the meteorite at most once while reach_sky_pillar is active, skipping players who
     * already carry one.
     */
    private static void grantDeoxysMeteorite(ServerPlayer player, Entity ignored) {
        if (!isTrackedPhase(player, "reach_sky_pillar")) return;
        ResourceLocation meteorite = ResourceLocation.fromNamespaceAndPath("mega_showdown", "deoxys_meteorite");
        if (!inventoryContains(player, meteorite)) {
            giveItem(player, meteorite);
        }
    }

    /**
     * Holds at most one pending dialogue per player; a new call replaces any earlier one. With no
     * actor in range it is queued without an id and waits for one to appear.
     */
    private static void queueDialogue(ServerPlayer player, LegendaryStoryActorRole role, String dialogueId, String phase) {
        if (!isTrackedPhase(player, phase)) return;
        LegendaryStoryActorEntity actor = findActor(player, role);
        if (actor == null) {
            PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(role, null, dialogueId, phase, 28));
            return;
        }
        focus(player, actor);
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(role, actor.getUUID(), dialogueId, phase, 28));
    }

    /**
     * Runs once per tick per player. The conditional remove and replace calls below only take
     * effect if the map still holds the exact record read here. A newer queueDialogue call made in
     * between therefore wins over this stale pass.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        PendingDialogue pending = PENDING_DIALOGUES.get(player.getUUID());
        if (pending == null) return;
        if (!isTrackedPhase(player, pending.phase())) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
            return;
        }
        // Waits while another dialogue is open without counting down, so the queued line never
        // interrupts one in progress.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)) return;
        // A stored actor that has despawned, or now has another role, counts as missing.
        LegendaryStoryActorEntity actor = pending.actorId() == null ? null : resolveActor(player, pending.actorId(), pending.role());
        // The nearest actor of the role is focused and the countdown restarts at 28. With no actor
        // in range the entry stays as it is and is tried again next tick.
        if (actor == null) {
            actor = findActor(player, pending.role());
            if (actor == null) return;
            focus(player, actor);
            PENDING_DIALOGUES.replace(player.getUUID(), pending,
                    new PendingDialogue(pending.role(), actor.getUUID(), pending.dialogueId(), pending.phase(), 28));
            return;
        }
        // From 28 the record is decremented 27 times, so the dialogue starts on the 28th pass
        // after the actor is known.
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        if (startDialogue(player, actor, pending.dialogueId())) {
            PENDING_DIALOGUES.remove(player.getUUID(), pending);
        } else {
            // A failed start drops the actor id, so the next pass looks the actor up, refocuses
            // and begins a fresh countdown.
            PENDING_DIALOGUES.replace(player.getUUID(), pending, pending.retry());
        }
    }

    /**
     * Searches 160 blocks around the player and returns the nearest live actor with the role, or
     * null.
     */
    private static LegendaryStoryActorEntity findActor(ServerPlayer player, LegendaryStoryActorRole role) {
        return player.serverLevel().getEntitiesOfClass(
                LegendaryStoryActorEntity.class,
                player.getBoundingBox().inflate(160),
                actor -> actor.isAlive() && actor.getRole() == role
        ).stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    private static LegendaryStoryActorEntity resolveActor(ServerPlayer player, UUID actorId, LegendaryStoryActorRole role) {
        var entity = player.serverLevel().getEntity(actorId);
        return entity instanceof LegendaryStoryActorEntity actor && actor.getRole() == role ? actor : null;
    }

    /**
     * Uses a wider 192-block radius than the actor search; the nearest match wins and null means
     * none is found.
     */
    private static PokemonEntity findScenePokemon(ServerPlayer player, Predicate<PokemonEntity> matcher) {
        return player.serverLevel().getEntitiesOfClass(
                PokemonEntity.class,
                player.getBoundingBox().inflate(192),
                pokemon -> pokemon.isAlive() && matcher.test(pokemon)
        ).stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    private static boolean startDialogue(ServerPlayer player, Entity actor, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        // False when the tree is not registered or the session manager returns no session; callers
        // retry on false.
        return tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, actor, dialogueId, new DialogueContext()) != null;
    }

    private static void focus(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    /**
     * Rechecks the phase so a phase that is already finished is not force-completed again.
     */
    private static void completePhase(ServerPlayer player, String phase) {
        if (isTrackedPhase(player, phase)) {
            QuestProgressHandler.forceCompletePhase(player, "incandescentveritycore:legendary_rayquaza", phase);
        }
    }

    /**
     * True if any listed phase is active. False if the quest is untracked or not active, or if no
     * phases are given.
     */
    private static boolean isTrackedPhase(ServerPlayer player, String... phases) {
        if (!CIVQuestTracking.isTracked(player, "incandescentveritycore:legendary_rayquaza")) return false;
        QuestRuntimeData runtime = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest("incandescentveritycore:legendary_rayquaza");
        if (runtime == null) return false;
        for (String phase : phases) {
            if (runtime.isPhaseActive(phase)) return true;
        }
        return false;
    }

    private static void syncWeather(ServerPlayer player) {
        boolean active = CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())
                && isTrackedPhase(player,
                        "lapilaz_crisis",
                        "reach_sky_pillar",
                        "restore_balance")
                && !CIVPlayerDataManager.legendaryLapilazBalanceSceneResolved.get(player);
        // The packet goes out only on the first sync or on a change. cleanupRuntime drops the
        // stored state, so the next sync after a cleanup always resends.
        Boolean previous = WEATHER_STATE.put(player.getUUID(), active);
        if (previous == null || previous != active) {
            PacketDistributor.sendToPlayer(player, new LegendaryCrisisWeatherPacket(active));
        }
    }

    public static void synchronizeWeather(ServerPlayer player) {
        syncWeather(player);
    }

    /**
     * Flags are reset before runtime cleanup and the visibility refresh, so the refresh sees the
     * reset story state.
     */
    public static void resetForAcceptance(ServerPlayer player) {
        CIVPlayerDataManager.sentLegendaryLapilazCrisis.markFalse(player);
        CIVPlayerDataManager.legendaryTerraGroudonDeparted.markFalse(player);
        CIVPlayerDataManager.legendaryMarineAftermathStarted.markFalse(player);
        CIVPlayerDataManager.legendaryMarineKyogreRevealed.markFalse(player);
        CIVPlayerDataManager.legendaryMarineKyogreDeparted.markFalse(player);
        CIVPlayerDataManager.legendaryLapilazAncientsDeparted.markFalse(player);
        CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.markFalse(player);
        CIVPlayerDataManager.legendaryLapilazBalanceSceneResolved.markFalse(player);
        CIVPlayerDataManager.legendaryLapilazVillainsRetreated.markFalse(player);
        CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
        CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid1.markFalse(player);
        CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid2.markFalse(player);
        CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid3.markFalse(player);
        cleanupRuntime(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Sends clear weather unconditionally, because the stored state that would gate it has just
     * been removed.
     */
    public static void cleanupPlayer(ServerPlayer player) {
        cleanupRuntime(player);
        PacketDistributor.sendToPlayer(player, new LegendaryCrisisWeatherPacket(false));
    }

    private static void cleanupRuntime(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PENDING_DIALOGUES.remove(playerId);
        ACTIVE_SEQUENCE_DIALOGUE_NODES.remove(playerId);
        ACTIVE_CRISIS_CONTEXT_DIALOGUES.remove(playerId);
        PENDING_BATTLES.remove(playerId);
        PENDING_RAYQUAZA_BATTLES.remove(playerId);
        // Of the pending entries only an orb battle is handed back to restorePendingOrb. The other
        // pending maps are simply dropped.
        PendingOrbLegendaryBattle pendingOrb = PENDING_ORB_BATTLES.remove(playerId);
        if (pendingOrb != null) {
            restorePendingOrb(player, pendingOrb);
        }
        DRACONID_RETRY_AFTER.remove(playerId);
        WEATHER_STATE.remove(playerId);
        StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, playerId);
        discardOwnedLegendaryBattlePokemon(player);
        StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
    }

    private static boolean isGuardedSequenceDialogue(String dialogueId) {
        return "incandescentveritycore:legendary_crisis_professor".equals(dialogueId)
                || "incandescentveritycore:legendary_crisis_maxie".equals(dialogueId)
                || "incandescentveritycore:legendary_crisis_command".equals(dialogueId)
                || "incandescentveritycore:legendary_crisis_arcadia".equals(dialogueId)
                || "incandescentveritycore:legendary_crisis_depart".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_rayquaza".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_archie".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_maxie".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_xiao_yao".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_sangbai".equals(dialogueId)
                || "incandescentveritycore:legendary_balance_arcadia".equals(dialogueId);
    }

    /**
     * Every id accepted by isGuardedSequenceDialogue needs a case here. Unknown ids fall to false,
     * so no node of theirs ever counts as terminal.
     */
    private static boolean isGuardedSequenceTerminal(String dialogueId, String nodeId) {
        return switch (dialogueId) {
            case "incandescentveritycore:legendary_crisis_professor" -> "destroyed_world".equals(nodeId);
            case "incandescentveritycore:legendary_crisis_maxie" -> "helpless_duty".equals(nodeId);
            case "incandescentveritycore:legendary_crisis_command" -> "hope_arcadia".equals(nodeId);
            case "incandescentveritycore:legendary_crisis_arcadia" -> "answer".equals(nodeId);
            case "incandescentveritycore:legendary_crisis_depart" -> "depart_hold".equals(nodeId);
            case "incandescentveritycore:legendary_balance_rayquaza" -> "rayquaza_leave".equals(nodeId);
            case "incandescentveritycore:legendary_balance_archie" -> "lesson_guard".equals(nodeId);
            case "incandescentveritycore:legendary_balance_maxie" -> "received".equals(nodeId);
            // These two dialogues share the node id "line" as their end.
            case "incandescentveritycore:legendary_balance_xiao_yao", "incandescentveritycore:legendary_balance_arcadia" -> "line".equals(nodeId);
            case "incandescentveritycore:legendary_balance_sangbai" -> "complain_danger".equals(nodeId);
            default -> false;
        };
    }

    /**
     * Walks every entity in every loaded level. Only Pokémon with a battle phase whose story
     * battle owner is this player are discarded.
     */
    private static void discardOwnedLegendaryBattlePokemon(ServerPlayer player) {
        UUID playerId = player.getUUID();
        for (ServerLevel level : player.server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof PokemonEntity pokemon
                        && battlePhase(pokemon) != null
                        && CobblemonPokemonUtils.getStoryBattleOwner(pokemon).map(playerId::equals).orElse(false)) {
                    pokemon.discard();
                }
            }
        }
    }

    /**
     * The registry returns air for an unregistered id, which is treated as not held. The scan
     * covers every inventory slot, armor and offhand included.
     */
    private static boolean inventoryContains(ServerPlayer player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) return false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) {
                return true;
            }
        }
        return false;
    }

    private static void giveItem(ServerPlayer player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        // Air here means the id is not registered, so nothing is given and the miss is logged.
        if (item == Items.AIR) {
            CIVCoreMod.LOGGER.error("[LegendaryHoenn] Missing quest item {}", itemId);
            return;
        }
        ItemStack stack = new ItemStack(item);
        // addItem shrinks the stack by what fits, so only the remainder is dropped at the player.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }
}
