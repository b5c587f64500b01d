package com.garlania.civ.quest.legendary;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.entity.LegendaryStoryActorRole;
import com.garlania.civ.events.PlayerEvents;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;

@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryHoennCrisis {
    /**
     * All four maps are keyed by player UUID and hold at most one entry per player. The tick
     * methods use remove(key, value) and replace(key, old, new), so an entry put by another path
     * in the meantime is not overwritten by a stale one.
     */
    private static final Map<UUID, PendingBattle> PENDING_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingRayquazaBattle> PENDING_RAYQUAZA_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingOrbLegendaryBattle> PENDING_ORB_BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> DRACONID_RETRY_AFTER = new ConcurrentHashMap<>();

    /**
     * Countdown record. tick() lowers remainingTicks by one. retry() restarts it at 10, so a
     * failed start waits nine counted ticks and tries again on the tenth.
     */
    private record PendingBattle(LegendaryStoryActorRole role, UUID actorId, int remainingTicks) {
        private PendingBattle tick() {
            return new PendingBattle(role, actorId, remainingTicks - 1);
        }

        private PendingBattle retry() {
            return new PendingBattle(role, actorId, 10);
        }
    }

    private record PendingRayquazaBattle(UUID encounterId, int remainingTicks) {
        private PendingRayquazaBattle tick() {
            return new PendingRayquazaBattle(encounterId, remainingTicks - 1);
        }

        private PendingRayquazaBattle retry() {
            return new PendingRayquazaBattle(encounterId, 10);
        }
    }

    private record PendingOrbLegendaryBattle(
            UUID encounterId,
            UUID orbEntityId,
            String phase,
            int remainingTicks
    ) {
        private PendingOrbLegendaryBattle tick() {
            return new PendingOrbLegendaryBattle(encounterId, orbEntityId, phase, remainingTicks - 1);
        }

        private PendingOrbLegendaryBattle retry() {
            return new PendingOrbLegendaryBattle(encounterId, orbEntityId, phase, 10);
        }
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ItemEntity itemEntity = event.getEntity();
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemEntity.getItem().getItem());
        if (itemId.equals(ResourceLocation.fromNamespaceAndPath("mega_showdown", "red_orb"))
                && isTrackedPhase(player, "resolve_groudon")
                && WorldUtils.isInStructure(player.serverLevel(), itemEntity.position(), "ptl_structures:terra_cave")) {
            // When no scene Pokemon is found, the orb itself is the source. spawnHoennLegendary
            // only applies the four-block offset to Pokemon sources, so in that case the legendary
            // appears at the orb.
            Entity source = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryTerraGroudon);
            queueOwnedLegendaryBattle(player,
                    source != null ? source : itemEntity,
                    itemEntity,
                    "groudon",
                    70,
                    "civ_legendary_groudon_battle",
                    "resolve_groudon");
        } else if (itemId.equals(ResourceLocation.fromNamespaceAndPath("mega_showdown", "blue_orb"))
                && isTrackedPhase(player, "resolve_kyogre")
                && WorldUtils.isInStructure(player.serverLevel(), itemEntity.position(), "ptl_structures:marine_cave")) {
            Entity source = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryMarineKyogre);
            queueOwnedLegendaryBattle(player,
                    source != null ? source : itemEntity,
                    itemEntity,
                    "kyogre",
                    70,
                    "civ_legendary_kyogre_battle",
                    "resolve_kyogre");
        }
    }

    /**
     * True for any entity carrying one of the battle tags, whoever owns it.
     */
    public static boolean isOwnedLegendaryBattlePokemon(PokemonEntity pokemon) {
        return battlePhase(pokemon) != null;
    }

    private static void queueOwnedLegendaryBattle(ServerPlayer player, Entity source,
                                                  ItemEntity orb, String species, int level, String tag, String phase) {
        // Only one orb encounter per player is allowed. Nothing is spawned while the player is in
        // a battle or has an ineligible team.
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_ORB_BATTLES.containsKey(player.getUUID())
                || !StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            return;
        }
        PokemonEntity entity = spawnHoennLegendary(player, source, species, level, tag);
        if (entity == null) {
            return;
        }
        entity.setPersistenceRequired();
        focus(player, entity);
        // The 12-tick pickup delay stops the tossed orb from being picked up again straight away.
        // restorePendingOrb clears that delay when the encounter is abandoned.
        orb.setPickUpDelay(12);
        PENDING_ORB_BATTLES.put(player.getUUID(), new PendingOrbLegendaryBattle(
                entity.getUUID(),
                orb.getUUID(),
                phase,
                2));
    }

    private static void tickPendingOrbLegendaryBattle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingOrbLegendaryBattle pending = PENDING_ORB_BATTLES.get(playerId);
        if (pending == null) {
            // Once a second (player.tickCount % 20), when nothing is pending and the player is not
            // in battle, an owned, tagged legendary still in the level is picked up again. The
            // rebuilt entry has a null orb id, so there is no orb to restore or consume for it.
            if (player.tickCount % 20 == 0
                    && BattleRegistry.getBattleByParticipatingPlayer(player) == null) {
                recoverPendingOrbLegendaryBattle(player);
            }
            return;
        }
        // The phase is no longer tracked, so the encounter is cancelled. The orb becomes pickable
        // at once and the spawned legendary is removed.
        if (!isTrackedPhase(player, pending.phase())) {
            PENDING_ORB_BATTLES.remove(playerId, pending);
            restorePendingOrb(player, pending);
            discardEntity(player, pending.encounterId());
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        PokemonEntity encounter = resolveOwnedLegendaryEncounter(player, pending.encounterId(), pending.phase());
        if (encounter == null) {
            PENDING_ORB_BATTLES.remove(playerId, pending);
            restorePendingOrb(player, pending);
            return;
        }
        // This countdown only advances on ticks that get past the dialogue and battle checks
        // above. A queued value of 2 means the battle is tried on the second such tick, and a
        // retry value of 10 means it is tried on the tenth.
        if (pending.remainingTicks() > 1) {
            PENDING_ORB_BATTLES.replace(playerId, pending, pending.tick());
            return;
        }
        // For an ineligible team the encounter is kept and the countdown restarts. The Rayquaza
        // path instead discards its encounter.
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_ORB_BATTLES.replace(playerId, pending, pending.retry());
            return;
        }
        // The orb is only consumed once the battle has really started. Every abort path gives it
        // back through restorePendingOrb.
        if (BattleBuilder.INSTANCE.pve(player, encounter) instanceof SuccessfulBattleStart) {
            PENDING_ORB_BATTLES.remove(playerId, pending);
            discardEntity(player, pending.orbEntityId());
        } else {
            PENDING_ORB_BATTLES.replace(playerId, pending, pending.retry());
        }
    }

    private static void recoverPendingOrbLegendaryBattle(ServerPlayer player) {
        // Groudon is checked before Kyogre, and the first owned encounter found wins.
        for (String phase : List.of("resolve_groudon", "resolve_kyogre")) {
            if (!isTrackedPhase(player, phase)) {
                continue;
            }
            PokemonEntity encounter = findOwnedLegendaryEncounter(player, phase);
            if (encounter != null) {
                // putIfAbsent keeps any entry that was queued between the check in the tick method
                // and this call.
                PENDING_ORB_BATTLES.putIfAbsent(player.getUUID(), new PendingOrbLegendaryBattle(
                        encounter.getUUID(), null, phase, 2));
                return;
            }
        }
    }

    /**
     * The stored UUID is tried first. If that entity is gone, dead, retagged or owned by someone
     * else, the level is scanned.
     */
    private static PokemonEntity resolveOwnedLegendaryEncounter(ServerPlayer player, UUID encounterId, String phase) {
        Entity entity = player.serverLevel().getEntity(encounterId);
        if (entity instanceof PokemonEntity pokemon
                && pokemon.isAlive()
                && phase.equals(battlePhase(pokemon))
                && CobblemonPokemonUtils.getStoryBattleOwner(pokemon).map(player.getUUID()::equals).orElse(false)) {
            return pokemon;
        }
        return findOwnedLegendaryEncounter(player, phase);
    }

    private static PokemonEntity findOwnedLegendaryEncounter(ServerPlayer player, String phase) {
        // This is a full scan of every entity in the player's level.
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (!(entity instanceof PokemonEntity pokemon)) {
                continue;
            }
            if (pokemon.isAlive()
                    && phase.equals(battlePhase(pokemon))
                    && CobblemonPokemonUtils.getStoryBattleOwner(pokemon).map(player.getUUID()::equals).orElse(false)) {
                return pokemon;
            }
        }
        return null;
    }

    private static void restorePendingOrb(ServerPlayer player, PendingOrbLegendaryBattle pending) {
        if (pending.orbEntityId() == null) {
            return;
        }
        Entity entity = player.serverLevel().getEntity(pending.orbEntityId());
        if (entity instanceof ItemEntity orb && orb.isAlive()) {
            orb.setNoPickUpDelay();
        }
    }

    private static void discardEntity(ServerPlayer player, UUID entityId) {
        if (entityId == null) {
            return;
        }
        // Every level is searched because the entity may no longer be in the player's current one.
        // The search stops at the first match.
        for (ServerLevel level : player.server.getAllLevels()) {
            Entity entity = level.getEntity(entityId);
            if (entity != null) {
                entity.discard();
                return;
            }
        }
    }

    private static PokemonEntity spawnHoennLegendary(ServerPlayer player, Entity source,
                                                     String species, int level, String tag) {
        // An unrecognised species gets an empty move array.
        String[] moves = switch (species) {
            case "groudon" -> new String[]{"precipiceblades", "heatcrash", "swordsdance", "stoneedge"};
            case "kyogre" -> new String[]{"waterspout", "originpulse", "thunder", "icebeam"};
            default -> new String[0];
        };
        Vec3 spawnPosition = source.position();
        // Spawn four blocks from the scene Pokemon, on the side facing the player
        if (source instanceof PokemonEntity) {
            // The direction is flattened to the horizontal plane. For example, with the source at
            // (0,64,0) and the player at (10,70,0), the vector is (10,0,0), and normalized and
            // scaled by 4 it gives a spawn point of (4,64,0).
            Vec3 towardPlayer = player.position().subtract(spawnPosition).multiply(1, 0, 1);
            // When the player stands almost exactly above or below the source, the horizontal
            // vector is near zero and cannot be normalized. The source's yaw is used instead.
            if (towardPlayer.lengthSqr() < 1.0e-4) {
                towardPlayer = Vec3.directionFromRotation(0, source.getYRot()).multiply(1, 0, 1);
            }
            spawnPosition = spawnPosition.add(towardPlayer.normalize().scale(4.0));
        }
        return CobblemonPokemonUtils.spawnOwnedLegendaryBattlePokemon(
                player, species, level, spawnPosition.x, spawnPosition.y, spawnPosition.z,
                source.getYRot(), tag, 3, moves);
    }

    private static void spawnRayquazaEncounter(ServerPlayer player, Entity source) {
        if (!isTrackedPhase(player, "resolve_rayquaza")
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            return;
        }
        // An owned encounter that already exists is reused and requeued, so repeated triggers do
        // not spawn duplicates.
        PokemonEntity existing = findRayquazaEncounter(player);
        if (existing != null) {
            // The flag is set before the refresh so that visibility is computed from the new
            // state.
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markTrue(player);
            CIVQuestEntityVisibility.refresh(player);
            focus(player, existing);
            queueRayquazaBattle(player, existing);
            return;
        }
        PokemonEntity sceneRayquaza = source instanceof PokemonEntity pokemon
                && CobblemonPokemonUtils.isLegendarySkyPillarRayquaza(pokemon)
                ? pokemon
                : findScenePokemon(player, CobblemonPokemonUtils::isLegendarySkyPillarRayquaza);
        if (sceneRayquaza == null) {
            CIVCoreMod.LOGGER.error("[LegendaryHoenn] Cannot spawn Rayquaza encounter: scene Pokemon is missing for {}",
                    player.getName().getString());
            return;
        }
        Vec3 towardPlayer = player.position().subtract(sceneRayquaza.position()).multiply(1, 0, 1);
        if (towardPlayer.lengthSqr() < 1.0e-4) {
            towardPlayer = Vec3.directionFromRotation(0, sceneRayquaza.getYRot()).multiply(1, 0, 1);
        }
        Vec3 spawnPosition = sceneRayquaza.position().add(towardPlayer.normalize().scale(4.0));
        PokemonEntity rayquaza = CobblemonPokemonUtils.spawnOwnedLegendaryBattlePokemon(
                player,
                "rayquaza",
                70,
                spawnPosition.x,
                spawnPosition.y,
                spawnPosition.z,
                sceneRayquaza.getYRot(),
                "civ_legendary_rayquaza_encounter",
                3,
                "dragonclaw",
                "dragonascent",
                "dragondance",
                "extremespeed");
        // When spawning fails nothing is flagged or queued.
        if (rayquaza == null) {
            return;
        }
        rayquaza.setPersistenceRequired();
        CIVPlayerDataManager.legendaryRayquazaBattleActive.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
        focus(player, rayquaza);
        queueRayquazaBattle(player, rayquaza);
    }

    private static void queueRayquazaBattle(ServerPlayer player, PokemonEntity rayquaza) {
        // This overwrites any earlier pending Rayquaza entry for the player.
        PENDING_RAYQUAZA_BATTLES.put(player.getUUID(),
                new PendingRayquazaBattle(rayquaza.getUUID(), 2));
    }

    private static void tickPendingRayquazaBattle(ServerPlayer player) {
        PendingRayquazaBattle pending = PENDING_RAYQUAZA_BATTLES.get(player.getUUID());
        if (pending == null) {
            return;
        }
        if (!isTrackedPhase(player, "resolve_rayquaza")) {
            PENDING_RAYQUAZA_BATTLES.remove(player.getUUID(), pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        PokemonEntity rayquaza = player.serverLevel().getEntity(pending.encounterId()) instanceof PokemonEntity pokemon
                && pokemon.isAlive()
                ? pokemon
                : findRayquazaEncounter(player);
        // With no live encounter left, the active flag is cleared and visibility refreshed, so
        // Rayquaza quest entities revert.
        if (rayquaza == null) {
            PENDING_RAYQUAZA_BATTLES.remove(player.getUUID(), pending);
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
            CIVQuestEntityVisibility.refresh(player);
            return;
        }
        // The countdown restarts at 2 whenever the encounter was found by scanning and has a
        // different UUID from the one queued.
        if (!rayquaza.getUUID().equals(pending.encounterId())) {
            pending = new PendingRayquazaBattle(rayquaza.getUUID(), 2);
            PENDING_RAYQUAZA_BATTLES.put(player.getUUID(), pending);
        }
        if (pending.remainingTicks() > 1) {
            PENDING_RAYQUAZA_BATTLES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        // Unlike the orb path, an ineligible team cancels the Rayquaza encounter outright. The
        // entity is discarded and the active flag is cleared.
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)) {
            PENDING_RAYQUAZA_BATTLES.remove(player.getUUID(), pending);
            rayquaza.discard();
            CIVPlayerDataManager.legendaryRayquazaBattleActive.markFalse(player);
            CIVQuestEntityVisibility.refresh(player);
            return;
        }
        if (BattleBuilder.INSTANCE.pve(player, rayquaza) instanceof SuccessfulBattleStart) {
            PENDING_RAYQUAZA_BATTLES.remove(player.getUUID(), pending);
        } else {
            PENDING_RAYQUAZA_BATTLES.replace(player.getUUID(), pending, pending.retry());
        }
    }

    private static PokemonEntity findRayquazaEncounter(ServerPlayer player) {
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (!(entity instanceof PokemonEntity pokemon)) {
                continue;
            }
            if (pokemon.isAlive()
                    && pokemon.getPersistentData().getBoolean("civ_legendary_rayquaza_encounter")
                    && CobblemonPokemonUtils.getStoryBattleOwner(pokemon)
                    .map(player.getUUID()::equals)
                    .orElse(false)) {
                return pokemon;
            }
        }
        return null;
    }

    private static PokemonEntity findOwnedLegendaryBattleEntity(BattleVictoryEvent event) {
        return findOwnedLegendaryBattleEntity(event.getBattle().getActors());
    }

    private static PokemonEntity findOwnedLegendaryBattleEntity(BattleFledEvent event) {
        return findOwnedLegendaryBattleEntity(event.getBattle().getActors());
    }

    /**
     * Returns the first Pokemon actor whose entity carries a story legendary tag, or null if there
     * is none.
     */
    private static PokemonEntity findOwnedLegendaryBattleEntity(Iterable<?> actors) {
        for (Object actor : actors) {
            if (actor instanceof PokemonBattleActor pokemonActor) {
                PokemonEntity entity = pokemonActor.getEntity();
                if (entity != null && battlePhase(entity) != null) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * The check order sets precedence: the Rayquaza tag wins over Groudon, and Groudon over
     * Kyogre. A null result means the entity is not a story legendary.
     */
    private static String battlePhase(PokemonEntity pokemon) {
        if (pokemon.getPersistentData().getBoolean("civ_legendary_rayquaza_encounter")) {
            return "resolve_rayquaza";
        }
        if (pokemon.getPersistentData().getBoolean("civ_legendary_groudon_battle")) {
            return "resolve_groudon";
        }
        if (pokemon.getPersistentData().getBoolean("civ_legendary_kyogre_battle")) {
            return "resolve_kyogre";
        }
        return null;
    }

    private static void tickDraconidApproach(ServerPlayer player) {
        if (!isTrackedPhase(player, "reach_sky_pillar")
                || PlayerEvents.isStoryBattleResultInteractionLocked(player)
                || DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_BATTLES.containsKey(player.getUUID())) {
            return;
        }
        // When no cooldown has been recorded the default of 0 lets the first approach through.
        long retryAfter = DRACONID_RETRY_AFTER.getOrDefault(player.getUUID(), 0L);
        if (player.serverLevel().getGameTime() < retryAfter) {
            return;
        }
        // The box is inflated by 5 and the squared-distance filter of 25 trims it to a 5-block
        // sphere. The nearest undefeated Draconid actor is the one chosen.
        LegendaryStoryActorEntity actor = player.serverLevel().getEntitiesOfClass(
                        LegendaryStoryActorEntity.class,
                        player.getBoundingBox().inflate(5),
                        candidate -> candidate.isAlive()
                                && candidate.getRole().isSkyPillarDraconid()
                                && !isDraconidDefeated(player, candidate.getRole())
                                && candidate.distanceToSqr(player) <= 25)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (actor == null) {
            return;
        }
        focus(player, actor);
        // The 100-tick cooldown is only set when dialogue actually started, so a failed start is
        // tried again on the next tick.
        if (startDialogue(player, actor, draconidDialogue(actor.getRole()))) {
            DRACONID_RETRY_AFTER.put(player.getUUID(), player.serverLevel().getGameTime() + 100L);
        }
    }

    private static void beginTrainerBattle(ServerPlayer player, LegendaryStoryActorRole role) {
        // Every role other than TERRA_MAXIE maps to the marine cave phase.
        String phase = role == LegendaryStoryActorRole.TERRA_MAXIE ? "investigate_terra_cave" : "investigate_marine_cave";
        if (!isTrackedPhase(player, phase)) {
            return;
        }
        if (role == LegendaryStoryActorRole.TERRA_MAXIE) {
            hideTerraGroudon(player);
        }
        // The investigate phase is completed before the battle is queued.
        completePhase(player, phase);
        queueTrainerBattle(player, role);
    }

    private static void queueTrainerBattle(ServerPlayer player, LegendaryStoryActorRole role) {
        String phase = trainerPhase(role);
        if (!isTrackedPhase(player, phase)
                || (role.isSkyPillarDraconid() && isDraconidDefeated(player, role))) {
            return;
        }
        LegendaryStoryActorEntity actor = findActor(player, role);
        if (actor == null) {
            return;
        }
        focus(player, actor);
        // This overwrites any earlier pending trainer battle for the player.
        PENDING_BATTLES.put(player.getUUID(), new PendingBattle(role, actor.getUUID(), 2));
    }

    private static void tickPendingBattle(ServerPlayer player) {
        PendingBattle pending = PENDING_BATTLES.get(player.getUUID());
        if (pending == null) {
            return;
        }
        String phase = trainerPhase(pending.role());
        if (!isTrackedPhase(player, phase)
                || (pending.role().isSkyPillarDraconid() && isDraconidDefeated(player, pending.role()))) {
            PENDING_BATTLES.remove(player.getUUID(), pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        LegendaryStoryActorEntity actor = resolveActor(player, pending.actorId(), pending.role());
        // When the queued actor is lost, another actor for the role is searched for and the
        // countdown restarts at 2. If none is found the entry stays as it is until an actor
        // appears or the phase changes.
        if (actor == null) {
            actor = findActor(player, pending.role());
            if (actor == null) {
                return;
            }
            focus(player, actor);
            PENDING_BATTLES.replace(player.getUUID(), pending,
                    new PendingBattle(pending.role(), actor.getUUID(), 2));
            return;
        }
        // Same countdown as the orb path: 2 on queueing, 10 after a failed start.
        if (pending.remainingTicks() > 1) {
            PENDING_BATTLES.replace(player.getUUID(), pending, pending.tick());
            return;
        }
        if (startTrainerBattle(player, actor, pending.role())) {
            PENDING_BATTLES.remove(player.getUUID(), pending);
        } else {
            PENDING_BATTLES.replace(player.getUUID(), pending, pending.retry());
        }
    }

}
