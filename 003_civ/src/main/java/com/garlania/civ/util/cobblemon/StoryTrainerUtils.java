/*
 * Stages story, gym and loan battles between a player and NPC trainers, backed by Cobblemon and
 * the RCT battle API. Temporary trainers are spawned hidden and tagged in persistent data,
 * reserved for one player in a caller-supplied owner map, and then handed to a battle start method
 * that builds bags, AI and rules from the player's difficulty. Static concurrent maps hold
 * per-player owned trainers, loan teams, hidden dialogue actors and formal-battle flags. The
 * methods that change visibility state call syncBattleActorVisibility, whose per-player packet
 * fills the client-side sets read by the client branches of the visibility checks.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.battle.BattleState;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerBag;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.util.Text;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;
import com.gitlab.surilexa.rbrctai.api.ai.RunBunAI;
import com.gitlab.surilexa.rbrctai.api.ai.config.RunBunAIConfig;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.integration.rct.CIVDifficultyService;
import com.garlania.civ.integration.rct.CIVRunBunBattleAI;
import com.garlania.civ.network.StoryBattleActorVisibilityPacket;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.sidequest.CIVTeraPowerSideQuestSetup;
import com.garlania.civ.util.NpcInteractionLockManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class StoryTrainerUtils {
    /**
     * Item pools for randomly stocked trainer bags; battleBag picks one by level hint: below 20
     * the early pool, below 45 the mid pool, otherwise the late pool.
     */
    private static final List<String> EARLY_BATTLE_ITEMS = List.of(
            "cobblemon:potion",
            "cobblemon:full_heal",
            "cobblemon:x_attack",
            "cobblemon:x_defence",
            "cobblemon:x_speed"
    );
    private static final List<String> MID_BATTLE_ITEMS = List.of(
            "cobblemon:super_potion",
            "cobblemon:full_heal",
            "cobblemon:x_attack",
            "cobblemon:x_special_attack",
            "cobblemon:x_speed"
    );
    private static final List<String> LATE_BATTLE_ITEMS = List.of(
            "cobblemon:hyper_potion",
            "cobblemon:max_potion",
            "cobblemon:full_restore",
            "cobblemon:full_heal",
            "cobblemon:x_attack",
            "cobblemon:x_special_attack"
    );
    /**
     * Bit flags combined into GymBattleGimmicks masks; each constant has its own bit, so they can
     * be OR'd together and tested independently.
     */
    private static final int ALLOW_Z_MOVES = 1;
    private static final int ALLOW_MEGA = 1 << 1;
    private static final int ALLOW_TERA = 1 << 2;
    private static final int ALLOW_DYNAMAX = 1 << 3;

    /**
     * Persistent-data key under which applyGimmickRules stores a gimmick mask as an int; it is
     * public so other code can read the same key.
     */
    public static final String GYM_GIMMICK_RULES_TAG = "incandescentveritycore:gym_gimmick_rules";
    /**
     * Boolean persistent flag marking an NPC as spawned by spawnTemporaryBattleTrainer;
     * isTemporaryBattleTrainer reads it on the server.
     */
    private static final String TEMPORARY_BATTLE_TRAINER_TAG = "incandescentveritycore:temporary_battle_trainer";
    /**
     * Persistent UUID of the player a temporary trainer belongs to, written by
     * setTemporaryBattleTrainerOwner.
     */
    private static final String TEMPORARY_BATTLE_OWNER_TAG = "incandescentveritycore:temporary_battle_owner";
    /**
     * Per-trainer counter of consecutive idle calls to discardInactiveTemporaryTrainer; it is
     * removed when the owner is in a battle or when ownership is set again.
     */
    private static final String TEMPORARY_BATTLE_IDLE_TICKS_TAG = "incandescentveritycore:temporary_battle_idle_ticks";
    /**
     * Number of consecutive idle calls after which a temporary trainer is discarded.
     */
    private static final int TEMPORARY_BATTLE_IDLE_GRACE_TICKS = 100;
    /**
     * Prefix of the forced aspect added to loan Pokemon; the player's UUID is appended, and
     * isTemporaryLoan matches the prefix only.
     */
    private static final String TEMPORARY_LOAN_ASPECT_PREFIX = "incandescentveritycore_temporary_loan_";

    /**
     * Maps a player UUID to the temporary trainer entities reserved for that player; it is the
     * source of the temporary and owned actor lists sent to clients.
     */
    private static final Map<UUID, Set<NPCEntity>> OWNED_TEMPORARY_TRAINERS = new ConcurrentHashMap<>();
    /**
     * Maps a temporary trainer UUID to the owner map it was reserved in, so cleanup that has only
     * the trainer can still remove its entry from the caller's map.
     */
    private static final Map<UUID, Map<UUID, UUID>> TEMPORARY_TRAINER_OWNER_MAPS = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID to the Pokemon lent for a loan battle, kept so they can be found and
     * discarded after the battle or when the start fails.
     */
    private static final Map<UUID, Set<Pokemon>> TEMPORARY_LOAN_TEAMS = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID to the UUIDs of dialogue actors hidden from that player while a battle
     * runs.
     */
    private static final Map<UUID, Set<UUID>> HIDDEN_DIALOGUE_ACTORS = new ConcurrentHashMap<>();
    /**
     * Client-side mirrors filled by setClientBattleActorVisibility from the latest visibility
     * packet; the client branches of the visibility checks read only these sets.
     */
    private static final Set<UUID> CLIENT_HIDDEN_DIALOGUE_ACTORS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CLIENT_TEMPORARY_BATTLE_ACTORS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CLIENT_OWNED_BATTLE_ACTORS = ConcurrentHashMap.newKeySet();
    /**
     * Players whose current battle was started as formal; set by the gym and formal battle
     * starters and cleared by clearFormalBattle.
     */
    private static final Set<UUID> FORMAL_BATTLE_PLAYERS = ConcurrentHashMap.newKeySet();

    /**
     * Gimmick presets for a battle, each a mask of the ALLOW_ bits; for example, Z_MOVES_AND_MEGA
     * is 1 | 2 = 3.
     */
    public enum GymBattleGimmicks {
        NO_ADVANCED_GIMMICKS(0),
        MEGA_ONLY(ALLOW_MEGA),
        Z_MOVES(ALLOW_Z_MOVES),
        Z_MOVES_AND_MEGA(ALLOW_Z_MOVES | ALLOW_MEGA),
        Z_MOVES_MEGA_AND_TERA(ALLOW_Z_MOVES | ALLOW_MEGA | ALLOW_TERA),
        Z_MOVES_MEGA_AND_DYNAMAX(ALLOW_Z_MOVES | ALLOW_MEGA | ALLOW_DYNAMAX),
        UNRESTRICTED(ALLOW_Z_MOVES | ALLOW_MEGA | ALLOW_TERA | ALLOW_DYNAMAX);

        private final int mask;

        GymBattleGimmicks(int mask) {
            this.mask = mask;
        }

        public boolean allowsZMoves() {
            return (mask & ALLOW_Z_MOVES) != 0;
        }

        public boolean allowsMega() {
            return (mask & ALLOW_MEGA) != 0;
        }

        public boolean allowsTera() {
            return (mask & ALLOW_TERA) != 0;
        }

        public boolean allowsDynamax() {
            return (mask & ALLOW_DYNAMAX) != 0;
        }

        public int mask() {
            return mask;
        }

        /**
         * Returns the preset whose mask equals the argument exactly; a combination with no preset,
         * such as 5 for Z-Moves plus Tera, falls back to NO_ADVANCED_GIMMICKS.
         */
        public static GymBattleGimmicks fromMask(int mask) {
            for (GymBattleGimmicks rules : values()) {
                if (rules.mask == mask) {
                    return rules;
                }
            }
            return NO_ADVANCED_GIMMICKS;
        }
    }

    /**
     * Selects whether battleBag may hand out Full Restore; NO_FULL_RESTORE removes it from both
     * the normal-difficulty bag and the random pools.
     */
    public enum BattleItemPolicy {
        DEFAULT,
        NO_FULL_RESTORE
    }

    private StoryTrainerUtils() {
    }

    /**
     * Centres the player on the block by adding 0.5 to X and Z before delegating; Y stays at the
     * block's floor.
     */
    public static void teleportPlayerForBattle(ServerPlayer player, BlockPos position, Entity trainer) {
        teleportPlayerForBattle(player, position.getX() + 0.5, position.getY(), position.getZ() + 0.5, trainer);
    }

    public static void teleportPlayerForBattle(
            ServerPlayer player,
            double x,
            double y,
            double z,
            Entity trainer
    ) {
        // Yaw and pitch are computed so the player's eyes point at the trainer's eyes after the
        // move. Yaw follows Minecraft's convention of atan2 minus 90 degrees: a trainer one block
        // toward positive Z gives atan2(1, 0) = 90 and yaw 0. dy is measured from the player's eye
        // height at the destination, so a higher trainer gives a negative pitch, which looks up.
        double dx = trainer.getX() - x;
        double dy = trainer.getEyeY() - (y + player.getEyeHeight());
        double dz = trainer.getZ() - z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontalDistance));
        player.teleportTo(player.serverLevel(), x, y, z, yaw, pitch);
    }

    /**
     * Spawns an unowned temporary trainer; the empty callback leaves it without an owner tag.
     */
    public static NPCEntity spawnTemporaryBattleTrainer(
            ServerLevel level,
            NPCClass npcClass,
            BlockPos pos,
            float yaw,
            int levelHint
    ) {
        return spawnTemporaryBattleTrainer(level, npcClass, pos, yaw, levelHint, trainer -> {
        });
    }

    /**
     * Spawns a temporary trainer whose owner tag names the given player before it enters the
     * world; it is not added to any owner map.
     */
    public static NPCEntity spawnTemporaryBattleTrainer(
            ServerPlayer owner,
            NPCClass npcClass,
            BlockPos pos,
            float yaw,
            int levelHint
    ) {
        return spawnTemporaryBattleTrainer(
                owner.serverLevel(),
                npcClass,
                pos,
                yaw,
                levelHint,
                trainer -> setTemporaryBattleTrainerOwner(trainer, owner.getUUID())
        );
    }

    /**
     * Builds the NPC at the block centre and makes it invisible, AI-less, silent, gravity-free and
     * without physics, so it stays hidden and fixed until reserveTrainers reveals it. The callback
     * runs before addFreshEntity, so anything it writes is present when the entity is added. A
     * null return means the level refused the entity.
     */
    public static NPCEntity spawnTemporaryBattleTrainer(
            ServerLevel level,
            NPCClass npcClass,
            BlockPos pos,
            float yaw,
            int levelHint,
            Consumer<NPCEntity> beforeAdd
    ) {
        NPCEntity trainer = new NPCEntity(level);
        trainer.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0f);
        trainer.setNpc(npcClass);
        trainer.initialize(levelHint);
        face(trainer, yaw);
        trainer.setInvisible(true);
        trainer.setNoAi(true);
        trainer.setSilent(true);
        trainer.setNoGravity(true);
        trainer.noPhysics = true;
        trainer.getPersistentData().putBoolean(TEMPORARY_BATTLE_TRAINER_TAG, true);
        beforeAdd.accept(trainer);
        return level.addFreshEntity(trainer) ? trainer : null;
    }
    /**
     * Creates a battle trainer that belongs only to the supplied player.
     *
     * @param owners the owner map that will reserve the trainer after it is spawned
     */
    public static NPCEntity spawnOwnedTemporaryBattleTrainer(
            ServerPlayer player,
            ResourceLocation npcClassId,
            BlockPos pos,
            float yaw,
            int levelHint,
            Map<UUID, UUID> owners
    ) {
        return spawnOwnedTemporaryBattleTrainer(player, npcClassId, pos, yaw, levelHint, owners, trainer -> {
        });
    }

    /**
     * The owner tag is written inside the spawn callback, ahead of the caller's own callback. If
     * the level rejects the entity the result is null. If the reservation fails, for example
     * because the map already gives the trainer to another player, the new entity is discarded so
     * it does not linger.
     */
    public static NPCEntity spawnOwnedTemporaryBattleTrainer(
            ServerPlayer player,
            ResourceLocation npcClassId,
            BlockPos pos,
            float yaw,
            int levelHint,
            Map<UUID, UUID> owners,
            Consumer<NPCEntity> beforeAdd
    ) {
        NPCClass npcClass = NPCClasses.getByIdentifier(npcClassId);
        if (npcClass == null) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Missing temporary NPC class {}", npcClassId);
            return null;
        }
        NPCEntity trainer = spawnTemporaryBattleTrainer(player.serverLevel(), npcClass, pos, yaw, levelHint,
                candidate -> {
                    setTemporaryBattleTrainerOwner(candidate, player.getUUID());
                    beforeAdd.accept(candidate);
                });
        if (trainer == null) {
            return null;
        }
        if (reserveTrainers(owners, player, trainer)) {
            return trainer;
        }
        trainer.discard();
        return null;
    }

    /**
     * Sets both the current and the previous yaw of the entity, body and head, so the new facing
     * applies without interpolating from the old one.
     */
    public static void face(LivingEntity entity, float yaw) {
        entity.setYRot(yaw);
        entity.yRotO = yaw;
        entity.setYBodyRot(yaw);
        entity.yBodyRotO = yaw;
        entity.setYHeadRot(yaw);
        entity.yHeadRotO = yaw;
    }

    /**
     * Turns the actor toward the target on the horizontal plane. When the two stand within 1e-5
     * blocks of each other on X and Z the direction is undefined, so the fallback yaw is used
     * instead.
     */
    private static void faceToward(LivingEntity actor, Entity target, float fallbackYaw) {
        double dx = target.getX() - actor.getX();
        double dz = target.getZ() - actor.getZ();
        if (Math.abs(dx) < 1.0e-5 && Math.abs(dz) < 1.0e-5) {
            face(actor, fallbackYaw);
            return;
        }
        face(actor, (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f);
    }

    /**
     * Returns null for an empty list or one containing null, without creating a store. Each
     * Pokemon goes into the slot equal to its list index, so list order is party order. The set
     * and setParty calls are made by reflection, and any reflective failure is logged with the
     * context and yields null.
     */
    public static NPCPartyStore configureParty(NPCEntity trainer, List<Pokemon> pokemon, String context) {
        if (pokemon.isEmpty() || pokemon.stream().anyMatch(Objects::isNull)) {
            return null;
        }
        Object store = new NPCPartyStore(trainer);
        try {
            for (int i = 0; i < pokemon.size(); i++) {
                store.getClass().getMethod("set", int.class, Pokemon.class).invoke(store, i, pokemon.get(i));
            }
            trainer.getClass().getMethod("setParty", NPCPartyStore.class).invoke(trainer, store);
            return (NPCPartyStore) store;
        } catch (ReflectiveOperationException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to configure party for {}", context, exception);
            return null;
        }
    }

    /**
     * Works all-or-nothing: the first pass only checks and the second only writes, so a failure on
     * any trainer leaves the map untouched. A trainer fails if it is null, dead, already in a
     * battle, or owned by another player; a trainer already owned by this player passes again.
     * Both passes hold the owner map's lock.
     */
    public static boolean reserveTrainers(Map<UUID, UUID> owners, ServerPlayer player, NPCEntity... trainers) {
        synchronized (owners) {
            for (NPCEntity trainer : trainers) {
                if (trainer == null || !trainer.isAlive() || !trainer.getBattleIds().isEmpty()) {
                    return false;
                }
                UUID owner = owners.get(trainer.getUUID());
                if (owner != null && !owner.equals(player.getUUID())) {
                    return false;
                }
            }
            for (NPCEntity trainer : trainers) {
                owners.put(trainer.getUUID(), player.getUUID());
                // Temporary trainers also turn toward the player, get the owner tag, are
                // remembered with this owner map and in the player's owned set, and become
                // visible.
                if (isTemporaryBattleTrainer(trainer)) {
                    faceToward(trainer, player, player.getYRot());
                    setTemporaryBattleTrainerOwner(trainer, player.getUUID());
                    TEMPORARY_TRAINER_OWNER_MAPS.put(trainer.getUUID(), owners);
                    OWNED_TEMPORARY_TRAINERS.computeIfAbsent(player.getUUID(), ignored -> ConcurrentHashMap.newKeySet())
                            .add(trainer);
                    trainer.setInvisible(false);
                }
            }
        }
        // Runs after the lock is released; interaction locking and the visibility packet happen
        // only on success.
        NpcInteractionLockManager.lock(player.getUUID(), trainers);
        syncBattleActorVisibility(player.server);
        return true;
    }

    /**
     * Returns false when the trainer has no entry, since the player's UUID never equals null.
     */
    public static boolean isOwnedBy(Map<UUID, UUID> owners, ServerPlayer player, NPCEntity trainer) {
        return player.getUUID().equals(owners.get(trainer.getUUID()));
    }

    public static boolean matchesClass(NPCEntity trainer, ResourceLocation npcClassId) {
        return trainer != null
                && trainer.getNpc() != null
                && npcClassId.equals(trainer.getNpc().getId());
    }

    /**
     * On the client the synced temporary set is checked first; otherwise the persistent flag
     * decides. A null trainer gives false.
     */
    public static boolean isTemporaryBattleTrainer(NPCEntity trainer) {
        if (trainer == null) {
            return false;
        }
        if (trainer.level().isClientSide() && CLIENT_TEMPORARY_BATTLE_ACTORS.contains(trainer.getUUID())) {
            return true;
        }
        return trainer.getPersistentData().getBoolean(TEMPORARY_BATTLE_TRAINER_TAG);
    }

    /**
     * Empty unless the entity is a temporary trainer and carries an owner UUID.
     */
    public static Optional<UUID> getTemporaryBattleTrainerOwner(NPCEntity trainer) {
        return isTemporaryBattleTrainer(trainer)
                && trainer.getPersistentData().hasUUID(TEMPORARY_BATTLE_OWNER_TAG)
                ? Optional.of(trainer.getPersistentData().getUUID(TEMPORARY_BATTLE_OWNER_TAG))
                : Optional.empty();
    }

    /**
     * Returns an immutable snapshot, or an empty list for a player with no set, so callers can
     * iterate while the live set changes.
     */
    public static List<NPCEntity> getOwnedTemporaryBattleTrainers(UUID playerId) {
        Set<NPCEntity> trainers = OWNED_TEMPORARY_TRAINERS.get(playerId);
        return trainers == null ? List.of() : List.copyOf(trainers);
    }

    /**
     * Removes a temporary trainer once its owner has been out of battle for the idle grace period.
     */
    public static void discardInactiveTemporaryTrainer(NPCEntity trainer) {
        // Skips the client, non-temporary NPCs and null. A trainer with no owner tag, or whose
        // owner is offline, counts as idle.
        if (trainer == null || trainer.level().isClientSide() || !isTemporaryBattleTrainer(trainer)) {
            return;
        }
        MinecraftServer server = trainer.getServer();
        Optional<UUID> owner = getTemporaryBattleTrainerOwner(trainer);
        ServerPlayer player = server == null || owner.isEmpty()
                ? null
                : server.getPlayerList().getPlayer(owner.get());
        PokemonBattle battle = player == null
                ? null
                : com.cobblemon.mod.common.battles.BattleRegistry.getBattleByParticipatingPlayer(player);
        boolean participating = battle != null;
        // Any battle the owner takes part in resets the counter, not only a battle against this
        // trainer.
        if (participating) {
            trainer.getPersistentData().remove(TEMPORARY_BATTLE_IDLE_TICKS_TAG);
            return;
        }
        // A missing counter reads as 0, so the first idle call stores 1. Calls 1 to 99 only store
        // the count, and the 100th call discards the trainer.
        int idleTicks = trainer.getPersistentData().getInt(TEMPORARY_BATTLE_IDLE_TICKS_TAG) + 1;
        if (idleTicks < TEMPORARY_BATTLE_IDLE_GRACE_TICKS) {
            trainer.getPersistentData().putInt(TEMPORARY_BATTLE_IDLE_TICKS_TAG, idleTicks);
            return;
        }
        // Owner references are cleared before the entity is discarded. The packet sent afterwards
        // no longer lists the trainer, because dead entities are filtered out.
        owner.ifPresent(playerId -> removeTemporaryTrainerReferences(trainer, playerId, server));
        trainer.discard();
        syncBattleActorVisibility(server);
    }

    /**
     * Setting or changing the owner also restarts the idle count.
     */
    private static void setTemporaryBattleTrainerOwner(NPCEntity trainer, UUID playerId) {
        trainer.getPersistentData().putUUID(TEMPORARY_BATTLE_OWNER_TAG, playerId);
        trainer.getPersistentData().remove(TEMPORARY_BATTLE_IDLE_TICKS_TAG);
    }

    /**
     * The two-argument removes drop only entries that still point at this player or at this exact
     * set, so a newer reservation or a set created in the meantime survives. If the player still
     * owns another live temporary trainer, the method stops there. Only when the last one goes, or
     * when no set existed, are the NPC interaction locks released and the hidden dialogue actors
     * restored.
     */
    private static void removeTemporaryTrainerReferences(
            NPCEntity trainer,
            UUID playerId,
            MinecraftServer server
    ) {
        Map<UUID, UUID> owners = TEMPORARY_TRAINER_OWNER_MAPS.remove(trainer.getUUID());
        if (owners != null) {
            owners.remove(trainer.getUUID(), playerId);
        }
        Set<NPCEntity> trainers = OWNED_TEMPORARY_TRAINERS.get(playerId);
        if (trainers != null) {
            trainers.remove(trainer);
            // Also prunes trainers that died without passing through this method, so they cannot
            // keep the set non-empty.
            trainers.removeIf(entity -> !entity.isAlive());
            if (trainers.isEmpty()) {
                OWNED_TEMPORARY_TRAINERS.remove(playerId, trainers);
            } else {
                return;
            }
        }
        NpcInteractionLockManager.unlockPlayer(playerId);
        boolean restored = HIDDEN_DIALOGUE_ACTORS.remove(playerId) != null;
        if (restored && server != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                CIVQuestEntityVisibility.refresh(player);
            }
        }
    }

    /**
     * On the client a trainer is treated as visible when the synced lists mark it as both
     * temporary and owned by this client; playerId is ignored there. On the server the owner tag
     * is compared with playerId, and null or non-temporary NPCs give false.
     */
    public static boolean isTemporaryBattleTrainerVisibleTo(NPCEntity trainer, UUID playerId) {
        if (trainer != null && trainer.level().isClientSide()) {
            return CLIENT_TEMPORARY_BATTLE_ACTORS.contains(trainer.getUUID())
                    && CLIENT_OWNED_BATTLE_ACTORS.contains(trainer.getUUID());
        }
        return getTemporaryBattleTrainerOwner(trainer).map(playerId::equals).orElse(false);
    }

    /**
     * Rejects the whole call if the array is empty or any actor is null or dead, and then hides
     * nothing. Otherwise the actors are added to the player's set, which grows across calls until
     * restoreDialogueActorsAfterBattle or cleanup removes it.
     */
    public static boolean hideDialogueActorsDuringBattle(ServerPlayer player, Entity... actors) {
        if (actors == null || actors.length == 0) {
            return false;
        }
        for (Entity actor : actors) {
            if (actor == null || !actor.isAlive()) {
                return false;
            }
        }
        Set<UUID> hidden = HIDDEN_DIALOGUE_ACTORS.computeIfAbsent(
                player.getUUID(),
                ignored -> ConcurrentHashMap.newKeySet()
        );
        for (Entity actor : actors) {
            hidden.add(actor.getUUID());
        }
        CIVQuestEntityVisibility.refresh(player);
        syncBattleActorVisibility(player.server);
        return true;
    }

    /**
     * On the client the synced set already holds only the actors hidden for this client, so
     * playerId is not consulted.
     */
    public static boolean isDialogueActorHiddenFor(Entity actor, UUID playerId) {
        if (actor.level().isClientSide()) {
            return CLIENT_HIDDEN_DIALOGUE_ACTORS.contains(actor.getUUID());
        }
        Set<UUID> hidden = HIDDEN_DIALOGUE_ACTORS.get(playerId);
        return hidden != null && hidden.contains(actor.getUUID());
    }

    public static boolean hasHiddenDialogueActors(UUID playerId) {
        Set<UUID> hidden = HIDDEN_DIALOGUE_ACTORS.get(playerId);
        return hidden != null && !hidden.isEmpty();
    }

    /**
     * Refreshes and syncs only if the player had hidden actors.
     */
    public static void restoreDialogueActorsAfterBattle(ServerPlayer player) {
        if (HIDDEN_DIALOGUE_ACTORS.remove(player.getUUID()) != null) {
            CIVQuestEntityVisibility.refresh(player);
            syncBattleActorVisibility(player.server);
        }
    }

    /**
     * Each call replaces all three sets with the lists given, so the client always holds the
     * latest snapshot instead of a merge of several.
     */
    public static void setClientBattleActorVisibility(
            List<UUID> hiddenDialogueActors,
            List<UUID> temporaryBattleActors,
            List<UUID> ownedBattleActors
    ) {
        replaceClientSet(CLIENT_HIDDEN_DIALOGUE_ACTORS, hiddenDialogueActors);
        replaceClientSet(CLIENT_TEMPORARY_BATTLE_ACTORS, temporaryBattleActors);
        replaceClientSet(CLIENT_OWNED_BATTLE_ACTORS, ownedBattleActors);
    }

    public static void clearClientBattleActorVisibility() {
        CLIENT_HIDDEN_DIALOGUE_ACTORS.clear();
        CLIENT_TEMPORARY_BATTLE_ACTORS.clear();
        CLIENT_OWNED_BATTLE_ACTORS.clear();
    }

    private static void replaceClientSet(Set<UUID> target, List<UUID> values) {
        target.clear();
        target.addAll(values);
    }

    /**
     * Stores the allowed battle gimmicks as a bitmask in the trainer's persistent data.
     */
    public static void applyGimmickRules(NPCEntity trainer, GymBattleGimmicks gimmicks) {
        // A null trainer or a null preset leaves any stored value unchanged.
        if (trainer != null && gimmicks != null) {
            trainer.getPersistentData().putInt(GYM_GIMMICK_RULES_TAG, gimmicks.mask);
        }
    }

    /**
     * Starts Cobblemon's own player-versus-NPC battle with the NPC's configured party. Success
     * means the builder returned SuccessfulBattleStart; any runtime failure is logged and returns
     * false.
     */
    public static boolean startSingleBattle(ServerPlayer player, NPCEntity trainer, String context) {
        if (!isPlayerTeamEligibleForRctBattle(player)) {
            return false;
        }
        try {
            return BattleBuilder.INSTANCE.pvn(player, trainer) instanceof SuccessfulBattleStart;
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to start battle for {}", context, exception);
            return false;
        }
    }

    public static boolean startSingleBattle(
            ServerPlayer player,
            NPCEntity trainer,
            List<Pokemon> team,
            String nameTranslationKey,
            String context
    ) {
        return startSingleBattle(player, trainer, team, nameTranslationKey, context, BattleItemPolicy.DEFAULT);
    }

    /**
     * Builds an RCT opponent from the given team instead of the NPC's own party. The team first
     * passes through the difficulty service for this player and context, and the bag's level tier
     * comes from the highest level in the resolved team. Advanced gimmicks are disabled on the
     * NPC, the AI has item bias 1.0 and a 0.15 selection margin, and any runtime failure is logged
     * and returns false.
     */
    public static boolean startSingleBattle(
            ServerPlayer player,
            NPCEntity trainer,
            List<Pokemon> team,
            String nameTranslationKey,
            String context,
            BattleItemPolicy itemPolicy
    ) {
        if (!isPlayerTeamEligibleForRctBattle(player) || team.isEmpty()) {
            return false;
        }
        try {
            team = CIVDifficultyService.resolveNpcTeam(player, context, team);
            applyGimmickRules(trainer, GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
            RCTBattleAIConfig aiConfig = new RCTBattleAIConfig.Builder()
                    .withItemBias(1.0)
                    .withMaxSelectMargin(0.15)
                    .build();
            TrainerNPC opponent = new TrainerNPC(
                    Text.translatable(nameTranslationKey),
                    team.toArray(Pokemon[]::new),
                    battleBag(player, maxLevel(team), context, false, itemPolicy),
                    battleAI(player, aiConfig),
                    trainer
            );
            // Every start uses initInstance with the same id; clearStaleRctBattleState later finds
            // the resulting states through RCTApi.getInstances.
            return RCTApi.initInstance("incandescentveritycore").getBattleManager()
                    .startSingle(new TrainerPlayer(player), opponent, standardBattleRules());
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to start RCT battle for {}", context, exception);
            return false;
        }
    }

    /**
     * Starts an RCT multi battle in which the player and an ally face two opponents.
     * The player's side is limited to the first non-fainted party members up to the team limit.
     */
    public static boolean startMultiBattle(
            ServerPlayer player,
            int playerTeamLimit,
            MultiBattleTrainer ally,
            MultiBattleTrainer leftOpponent,
            MultiBattleTrainer rightOpponent,
            String context
    ) {
        return startMultiBattle(player, playerTeamLimit, ally, leftOpponent, rightOpponent, context, BattleItemPolicy.DEFAULT);
    }

    /**
     * Unlike the single start, the teams are used as given and each bag tier comes from the
     * trainer's levelHint; the context suffix names the slot in log messages. The player side is a
     * LimitedTrainerPlayer built from the party as it is at this moment.
     */
    public static boolean startMultiBattle(
            ServerPlayer player,
            int playerTeamLimit,
            MultiBattleTrainer ally,
            MultiBattleTrainer leftOpponent,
            MultiBattleTrainer rightOpponent,
            String context,
            BattleItemPolicy itemPolicy
    ) {
        if (!isPlayerTeamEligibleForRctBattle(player)
                || ally.team().isEmpty()
                || leftOpponent.team().isEmpty()
                || rightOpponent.team().isEmpty()) {
            return false;
        }
        try {
            applyGimmickRules(ally.entity(), GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
            applyGimmickRules(leftOpponent.entity(), GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
            applyGimmickRules(rightOpponent.entity(), GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
            RCTBattleAIConfig aiConfig = new RCTBattleAIConfig.Builder()
                    .withItemBias(1.0)
                    .withMaxSelectMargin(0.15)
                    .build();
            TrainerNPC allyTrainer = rctTrainer(player, ally, aiConfig, context + " ally", itemPolicy);
            TrainerNPC leftTrainer = rctTrainer(player, leftOpponent, aiConfig, context + " left opponent", itemPolicy);
            TrainerNPC rightTrainer = rctTrainer(player, rightOpponent, aiConfig, context + " right opponent", itemPolicy);
            return RCTApi.initInstance("incandescentveritycore").getBattleManager().startMulti(
                    new LimitedTrainerPlayer(player, playerTeamLimit),
                    allyTrainer,
                    leftTrainer,
                    rightTrainer,
                    standardBattleRules()
            );
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to start RCT multi battle for {}", context, exception);
            return false;
        }
    }

    /**
     * Starts a double battle against two opponents whose teams are combined into a single
     * RCT trainer named and backed by the left opponent.
     */
    public static boolean startDoubleBattleAgainstTwo(
            ServerPlayer player,
            MultiBattleTrainer leftOpponent,
            MultiBattleTrainer rightOpponent,
            String context
    ) {
        // Both opponents become one RCT trainer: the left team first, then the right, under the
        // left opponent's name and entity, with one bag tiered by the highest level across both
        // teams and the default item policy. The right opponent's entity only receives the gimmick
        // rules.
        if (!isPlayerTeamEligibleForRctBattle(player)
                || leftOpponent.team().isEmpty()
                || rightOpponent.team().isEmpty()) {
            return false;
        }
        try {
            applyGimmickRules(leftOpponent.entity(), GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
            applyGimmickRules(rightOpponent.entity(), GymBattleGimmicks.NO_ADVANCED_GIMMICKS);
            RCTBattleAIConfig aiConfig = new RCTBattleAIConfig.Builder()
                    .withItemBias(1.0)
                    .withMaxSelectMargin(0.15)
                    .build();
            List<Pokemon> combinedTeam = new ArrayList<>(leftOpponent.team().size() + rightOpponent.team().size());
            combinedTeam.addAll(leftOpponent.team());
            combinedTeam.addAll(rightOpponent.team());
            TrainerNPC opponent = new TrainerNPC(
                    Text.translatable(leftOpponent.nameTranslationKey()),
                    combinedTeam.toArray(Pokemon[]::new),
                    battleBag(player, maxLevel(combinedTeam), context, false),
                    battleAI(player, aiConfig),
                    leftOpponent.entity()
            );
            return RCTApi.initInstance("incandescentveritycore").getBattleManager().startDouble(
                    new TrainerPlayer(player),
                    opponent,
                    standardBattleRules()
            );
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to start two-opponent doubles battle for {}", context, exception);
            return false;
        }
    }

    private static TrainerNPC rctTrainer(
            ServerPlayer player,
            MultiBattleTrainer trainer,
            RCTBattleAIConfig aiConfig,
            String context,
            BattleItemPolicy itemPolicy
    ) {
        return new TrainerNPC(
                Text.translatable(trainer.nameTranslationKey()),
                trainer.team().toArray(Pokemon[]::new),
                battleBag(player, trainer.levelHint(), context, false, itemPolicy),
                battleAI(player, aiConfig),
                trainer.entity()
        );
    }

    /**
     * Uses the formal bag rules and, once the battle starts, records the player as being in a
     * formal battle; clearFormalBattle undoes that. The AI gets no hard-mode Dynamax allowance,
     * unlike the one startFormattedBattle passes for formal battles.
     */
    public static boolean startGymLeaderBattle(
            ServerPlayer player,
            NPCEntity trainer,
            List<Pokemon> team,
            String nameTranslationKey,
            String context,
            GymBattleGimmicks gimmicks
    ) {
        if (!isPlayerTeamEligibleForRctBattle(player) || team.isEmpty()) {
            return false;
        }
        try {
            team = CIVDifficultyService.resolveNpcTeam(player, context, team);
            RCTBattleAIConfig aiConfig = new RCTBattleAIConfig.Builder()
                    .withItemBias(1.0)
                    .withMaxSelectMargin(0.15)
                    .build();
            applyGimmickRules(trainer, gimmicks);
            TrainerNPC opponent = new TrainerNPC(
                    Text.translatable(nameTranslationKey),
                    team.toArray(Pokemon[]::new),
                    battleBag(player, maxLevel(team), context, true),
                    battleAI(player, aiConfig),
                    trainer
            );
            boolean started = RCTApi.initInstance("incandescentveritycore").getBattleManager().startSingle(
                    new TrainerPlayer(player),
                    opponent,
                    standardBattleRules()
            );
            if (started) {
                FORMAL_BATTLE_PLAYERS.add(player.getUUID());
            }
            return started;
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to start RCT Gym battle for {}", context, exception);
            return false;
        }
    }

    public static boolean startFormattedBattle(
            ServerPlayer player,
            NPCEntity trainer,
            List<Pokemon> team,
            String nameTranslationKey,
            String context,
            BattleFormat format,
            GymBattleGimmicks gimmicks
    ) {
        return startFormattedBattle(player, trainer, team, nameTranslationKey, context, format, gimmicks, false);
    }

    /**
     * formalBattle drives three things: the formal bag rules, the AI's Dynamax allowance, and the
     * formal-battle flag set on success. The format is passed straight to the RCT battle manager.
     */
    public static boolean startFormattedBattle(
            ServerPlayer player,
            NPCEntity trainer,
            List<Pokemon> team,
            String nameTranslationKey,
            String context,
            BattleFormat format,
            GymBattleGimmicks gimmicks,
            boolean formalBattle
    ) {
        if (!isPlayerTeamEligibleForRctBattle(player) || team.isEmpty()) {
            return false;
        }
        try {
            team = CIVDifficultyService.resolveNpcTeam(player, context, team);
            RCTBattleAIConfig aiConfig = new RCTBattleAIConfig.Builder()
                    .withItemBias(1.0)
                    .withMaxSelectMargin(0.15)
                    .build();
            applyGimmickRules(trainer, gimmicks);
            TrainerNPC opponent = new TrainerNPC(
                    Text.translatable(nameTranslationKey),
                    team.toArray(Pokemon[]::new),
                    battleBag(player, maxLevel(team), context, formalBattle),
                    battleAI(player, aiConfig, formalBattle),
                    trainer
            );
            boolean started = RCTApi.initInstance("incandescentveritycore").getBattleManager().start(
                    List.of(new TrainerPlayer(player)),
                    List.of(opponent),
                    format,
                    standardBattleRules()
            );
            if (started && formalBattle) {
                FORMAL_BATTLE_PLAYERS.add(player.getUUID());
            }
            return started;
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to start formatted battle for {}", context, exception);
            return false;
        }
    }

    /**
     * Starts an RCT singles battle in which the player fights with the given loan team.
     * The loan Pokémon are tagged with a temporary aspect and made uncatchable.
     */
    public static boolean startLoanBattle(
            ServerPlayer player,
            List<Pokemon> loanTeam,
            NPCEntity trainer,
            List<Pokemon> opponentTeam,
            String nameTranslationKey,
            String context
    ) {
        // Loan battles skip the level-cap and active-party checks and refuse only when Cobblemon
        // already has a battle for the player.
        if (loanTeam.isEmpty() || opponentTeam.isEmpty() || BattleRegistryGuard.isBusy(player)) {
            return false;
        }
        try {
            // Each loan Pokemon gets the player-specific aspect, which is how the discard helpers
            // recognise it, and is made uncatchable. The set is recorded before the start so
            // cleanup can still find the team if the start throws; Set.copyOf drops duplicates and
            // rejects null elements.
            String loanAspect = temporaryLoanAspect(player.getUUID());
            for (Pokemon pokemon : loanTeam) {
                CobblemonPokemonUtils.addForcedAspect(pokemon, loanAspect);
                UncatchableProperty.INSTANCE.uncatchable().apply(pokemon);
            }
            TEMPORARY_LOAN_TEAMS.put(player.getUUID(), Set.copyOf(loanTeam));
            RCTBattleAIConfig aiConfig = new RCTBattleAIConfig.Builder()
                    .withItemBias(1.0)
                    .withMaxSelectMargin(0.15)
                    .build();
            // Gimmicks are unrestricted, and the opponent gets an empty bag instead of a random
            // one.
            applyGimmickRules(trainer, GymBattleGimmicks.UNRESTRICTED);
            TrainerNPC opponent = new TrainerNPC(
                    Text.translatable(nameTranslationKey),
                    opponentTeam.toArray(Pokemon[]::new),
                    new TrainerBag(),
                    battleAI(player, aiConfig),
                    trainer
            );
            boolean started = RCTApi.initInstance("incandescentveritycore").getBattleManager().start(
                    List.of(new FixedTeamTrainerPlayer(player, loanTeam)),
                    List.of(opponent),
                    BattleFormat.GEN_9_SINGLES,
                    standardBattleRules()
            );
            // clearStaleRctBattleState ends any RCT state that still lists the player while
            // Cobblemon has no battle for them.
            if (!started) {
                clearStaleRctBattleState(player);
            }
            return started;
        } catch (RuntimeException exception) {
            TEMPORARY_LOAN_TEAMS.remove(player.getUUID());
            clearStaleRctBattleState(player);
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to start loan battle for {}", context, exception);
            return false;
        }
    }

    /**
     * Does nothing while Cobblemon has a live battle for the player. Otherwise each RCT state on
     * any instance that lists the player on either side is collected first and ended afterwards,
     * so the state lists are not changed while being streamed. Each end call runs in its own try,
     * so one failure does not stop the rest.
     */
    private static void clearStaleRctBattleState(ServerPlayer player) {
        if (com.cobblemon.mod.common.battles.BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }
        List<RctBattleRef> stale = new ArrayList<>();
        RCTApi.getInstances().forEach(entry -> entry.getValue().getBattleManager().getStates().stream()
                .filter(state -> state.getParticipants1().stream().anyMatch(p -> isRctPlayer(p, player.getUUID()))
                        || state.getParticipants2().stream().anyMatch(p -> isRctPlayer(p, player.getUUID())))
                .map(state -> new RctBattleRef(entry.getKey(), state))
                .forEach(stale::add));
        for (RctBattleRef ref : stale) {
            try {
                ref.api().getBattleManager().end(ref.state().getBattle().getBattleId(), true);
                CIVCoreMod.LOGGER.warn("[StoryTrainer] Cleared orphaned RCT battle state {} for {}",
                        ref.state().getBattle().getBattleId(), player.getName().getString());
            } catch (RuntimeException exception) {
                CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to clear orphaned RCT battle state for {}",
                        player.getName().getString(), exception);
            }
        }
    }

    /**
     * Only player-backed participants match; NPC trainers and players without a ServerPlayer are
     * ignored.
     */
    private static boolean isRctPlayer(Trainer participant, UUID playerId) {
        return participant instanceof TrainerPlayer trainerPlayer
                && trainerPlayer.getPlayer() != null
                && playerId.equals(trainerPlayer.getPlayer().getUUID());
    }

    /**
     * Keeps the instance id instead of the API object and looks the instance up again when the
     * battle is ended.
     */
    private record RctBattleRef(String id, BattleState state) {
        private RCTApi api() {
            return RCTApi.getInstance(id);
        }
    }

    /**
     * Starts a multi battle in which the player and an ally face an opponent and the opponent's partner.
     * Both opposing trainers are shown under the opponent's name.
     */
    public static boolean startPartnerBossBattle(
            ServerPlayer player,
            int playerTeamLimit,
            NPCEntity allyEntity, List<Pokemon> allyTeam, String allyNameTranslationKey,
            NPCEntity opponentEntity, List<Pokemon> opponentTeam, String opponentNameTranslationKey,
            NPCEntity opponentPartnerEntity, List<Pokemon> opponentPartnerTeam,
            String context
    ) {
        // Teams are used as given, gimmicks are unrestricted for all three NPCs, and each bag is
        // tiered by its own team's highest level, with a context suffix for logs. The player and
        // the ally form side one, and the opponent and partner form side two, in GEN_9_MULTI.
        if (!isPlayerTeamEligibleForRctBattle(player)
                || allyTeam.isEmpty()
                || opponentTeam.isEmpty()
                || opponentPartnerTeam.isEmpty()) {
            return false;
        }
        try {
            RCTBattleAIConfig aiConfig = new RCTBattleAIConfig.Builder()
                    .withItemBias(1.0)
                    .withMaxSelectMargin(0.15)
                    .build();
            applyGimmickRules(allyEntity, GymBattleGimmicks.UNRESTRICTED);
            applyGimmickRules(opponentEntity, GymBattleGimmicks.UNRESTRICTED);
            applyGimmickRules(opponentPartnerEntity, GymBattleGimmicks.UNRESTRICTED);

            TrainerNPC ally = new TrainerNPC(
                    Text.translatable(allyNameTranslationKey),
                    allyTeam.toArray(Pokemon[]::new),
                    battleBag(player, maxLevel(allyTeam), context + " ally", false),
                    battleAI(player, aiConfig),
                    allyEntity
            );
            TrainerNPC opponent = new TrainerNPC(
                    Text.translatable(opponentNameTranslationKey),
                    opponentTeam.toArray(Pokemon[]::new),
                    battleBag(player, maxLevel(opponentTeam), context + " opponent", false),
                    battleAI(player, aiConfig),
                    opponentEntity
            );
            TrainerNPC opponentPartner = new TrainerNPC(
                    Text.translatable(opponentNameTranslationKey),
                    opponentPartnerTeam.toArray(Pokemon[]::new),
                    battleBag(player, maxLevel(opponentPartnerTeam), context + " opponent partner", false),
                    battleAI(player, aiConfig),
                    opponentPartnerEntity
            );
            return RCTApi.initInstance("incandescentveritycore")
                    .getBattleManager()
                    .start(
                            List.of(new LimitedTrainerPlayer(player, playerTeamLimit), ally),
                            List.of(opponent, opponentPartner),
                            BattleFormat.GEN_9_MULTI,
                            standardBattleRules()
                    );
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to start partner boss battle for {}", context, exception);
            return false;
        }
    }

    /**
     * Discards the entities of every tagged loan Pokémon in the battle and forgets
     * the loan teams of the battle's players.
     */
    public static void discardTemporaryLoanPokemon(PokemonBattle battle) {
        // For each battle Pokemon the original is checked, and so is the effected Pokemon when it
        // is a different object.
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                discardTemporaryLoanEntity(pokemon.getEntity(), pokemon.getOriginalPokemon());
                if (pokemon.getEffectedPokemon() != pokemon.getOriginalPokemon()) {
                    discardTemporaryLoanEntity(null, pokemon.getEffectedPokemon());
                }
            }
        }
        // Loan teams are then removed for every player in the battle, which also reaches loan
        // Pokemon no longer in any actor's list.
        for (UUID playerId : battle.getPlayerUUIDs()) {
            Set<Pokemon> loanTeam = TEMPORARY_LOAN_TEAMS.remove(playerId);
            if (loanTeam != null) {
                loanTeam.forEach(pokemon -> discardTemporaryLoanEntity(null, pokemon));
            }
        }
    }

    /**
     * Used when no battle object is at hand; removes the player's loan record and discards the
     * entities of its tagged members.
     */
    public static void discardTemporaryLoanPokemon(ServerPlayer player) {
        Set<Pokemon> loanTeam = TEMPORARY_LOAN_TEAMS.remove(player.getUUID());
        if (loanTeam != null) {
            loanTeam.forEach(pokemon -> discardTemporaryLoanEntity(null, pokemon));
        }
    }

    /**
     * Untagged Pokemon are left untouched. For tagged ones, both the entity passed in and the
     * Pokemon's current entity are discarded if they are alive.
     */
    private static void discardTemporaryLoanEntity(PokemonEntity entity, Pokemon pokemon) {
        if (!isTemporaryLoan(pokemon)) {
            return;
        }
        if (entity != null && entity.isAlive()) {
            entity.discard();
        }
        PokemonEntity ownedEntity = pokemon.getEntity();
        if (ownedEntity != null && ownedEntity.isAlive()) {
            ownedEntity.discard();
        }
    }

    /**
     * Matches the loan prefix of any player, not only a specific owner.
     */
    private static boolean isTemporaryLoan(Pokemon pokemon) {
        return pokemon != null && pokemon.getForcedAspects().stream()
                .anyMatch(aspect -> aspect.startsWith(TEMPORARY_LOAN_ASPECT_PREFIX));
    }

    private static String temporaryLoanAspect(UUID owner) {
        return TEMPORARY_LOAN_ASPECT_PREFIX + owner;
    }

    /**
     * Public entry to the random bag rules for a non-formal battle with the default policy.
     */
    public static TrainerBag randomBattleBag(ServerPlayer player, int levelHint, String context) {
        return battleBag(player, levelHint, context, false);
    }

    private static TrainerBag battleBag(ServerPlayer player, int levelHint, String context, boolean formalBattle) {
        return battleBag(player, levelHint, context, formalBattle, BattleItemPolicy.DEFAULT);
    }

    /**
     * Gives at most one item. On normal difficulty outside formal battles the bag is fixed: one
     * Full Restore, or nothing under NO_FULL_RESTORE. In every other case there is a 35 percent
     * chance of an empty bag; otherwise one item is drawn from the level pool.
     */
    private static TrainerBag battleBag(
            ServerPlayer player,
            int levelHint,
            String context,
            boolean formalBattle,
            BattleItemPolicy itemPolicy
    ) {
        TrainerBag bag = new TrainerBag();
        if (CIVDifficultyService.isNormal(player) && !formalBattle) {
            if (itemPolicy != BattleItemPolicy.NO_FULL_RESTORE) {
                try {
                    // An unknown item id throws here; the failure is logged and the bag stays
                    // empty.
                    bag.add("cobblemon:full_restore", 1);
                } catch (RuntimeException exception) {
                    CIVCoreMod.LOGGER.warn("[StoryTrainer] Full Restore is unavailable for {}", context);
                }
            }
            return bag;
        }
        if (player.getRandom().nextFloat() < 0.35f) {
            return bag;
        }
        List<String> pool = levelHint < 20
                ? EARLY_BATTLE_ITEMS
                : levelHint < 45
                ? MID_BATTLE_ITEMS
                : LATE_BATTLE_ITEMS;
        // Removes Full Restore; only the late pool contains it, so five items remain there.
        if (itemPolicy == BattleItemPolicy.NO_FULL_RESTORE) {
            pool = pool.stream()
                    .filter(item -> !item.equals("cobblemon:full_restore"))
                    .toList();
        }
        // Easy players, and hard players in formal battles, get only stat boosters, the entries
        // containing "x_". For example, a late pool under NO_FULL_RESTORE keeps x_attack and
        // x_special_attack. If nothing remains, the bag stays empty.
        if (CIVDifficultyService.isEasy(player) || (CIVDifficultyService.isHard(player) && formalBattle)) {
            pool = pool.stream()
                    .filter(item -> item.contains("x_"))
                    .toList();
            if (pool.isEmpty()) {
                return bag;
            }
        }
        // Starts at a random index and walks the pool cyclically, returning after the first item
        // the bag accepts. For example, with a pool of 5 and start 3, indices 3, 4, 0, 1 and 2 are
        // tried in turn; if all fail, the bag is empty.
        int start = player.getRandom().nextInt(pool.size());
        for (int offset = 0; offset < pool.size(); offset++) {
            String itemId = pool.get((start + offset) % pool.size());
            try {
                bag.add(itemId, 1);
                return bag;
            } catch (RuntimeException exception) {
                CIVCoreMod.LOGGER.warn("[StoryTrainer] Battle item {} is unavailable for {}", itemId, context);
            }
        }
        return bag;
    }

    private static BattleAI battleAI(ServerPlayer player, RCTBattleAIConfig normalConfig) {
        return battleAI(player, normalConfig, false);
    }

    /**
     * Non-hard players get the RCT AI built from normalConfig. Hard players get RunBunAI with Tera
     * enabled only once the Tera power side quest is completed, and normalConfig goes unused. Both
     * are wrapped in CIVRunBunBattleAI with the Dynamax allowance.
     */
    private static BattleAI battleAI(
            ServerPlayer player,
            RCTBattleAIConfig normalConfig,
            boolean allowHardDynamax
    ) {
        if (!CIVDifficultyService.isHard(player)) {
            return new CIVRunBunBattleAI(new RCTBattleAI(normalConfig), allowHardDynamax);
        }
        boolean teraUnlocked = ArcQuestPlayerManager.getOrCreate(player)
                .isQuestCompleted(CIVTeraPowerSideQuestSetup.QUEST_ID);
        RunBunAI runBun = new RunBunAI(new RunBunAIConfig(teraUnlocked, ""));
        return new CIVRunBunBattleAI(runBun, allowHardDynamax);
    }

    /**
     * The flag stays set until clearFormalBattle removes it.
     */
    public static boolean isFormalBattle(ServerPlayer player) {
        return FORMAL_BATTLE_PLAYERS.contains(player.getUUID());
    }

    public static void clearFormalBattle(ServerPlayer player) {
        FORMAL_BATTLE_PLAYERS.remove(player.getUUID());
    }

    /**
     * Limits item uses to one and disables player healing and level adjustment.
     */
    public static BattleRules standardBattleRules() {
        return new BattleRules.Builder()
                .withMaxItemUses(1)
                .withHealPlayers(false)
                .withAdjustPlayerLevels(false)
                .withAdjustNPCLevels(false)
                .build();
    }

    /**
     * Highest level in the team, or 1 for an empty team; used to pick the bag's level pool.
     */
    private static int maxLevel(List<Pokemon> team) {
        return team.stream().mapToInt(Pokemon::getLevel).max().orElse(1);
    }

    /**
     * Describes one NPC side of a multi or double battle; levelHint is used for bag tiering in
     * startMultiBattle.
     */
    public record MultiBattleTrainer(
            NPCEntity entity,
            List<Pokemon> team,
            String nameTranslationKey,
            int levelHint
    ) {
        /**
         * The entity and name key must be non-null. The team is copied into an immutable list,
         * which also rejects a null team or null members, so later changes to the caller's list
         * have no effect.
         */
        public MultiBattleTrainer {
            Objects.requireNonNull(entity, "entity");
            team = List.copyOf(team);
            Objects.requireNonNull(nameTranslationKey, "nameTranslationKey");
        }
    }

    /**
     * Player participant whose team is fixed at construction to the first non-fainted Pokemon in
     * party order, at most max(1, limit) of them. For example, a party of [fainted A, B, C, D]
     * with limit 2 gives [B, C]. A limit of 0 acts as 1, and an all-fainted party gives an empty
     * team.
     */
    private static final class LimitedTrainerPlayer extends TrainerPlayer {
        private final Pokemon[] team;

        private LimitedTrainerPlayer(ServerPlayer player, int limit) {
            super(player);
            List<Pokemon> selected = new ArrayList<>();
            for (Pokemon pokemon : com.cobblemon.mod.common.Cobblemon.INSTANCE.getStorage().getParty(player)) {
                if (!pokemon.isFainted()) {
                    selected.add(pokemon);
                }
                if (selected.size() >= Math.max(1, limit)) {
                    break;
                }
            }
            this.team = selected.toArray(Pokemon[]::new);
        }

        @Override
        public Pokemon[] getTeam() {
            return team;
        }
    }

    /**
     * Player participant that fights with a supplied team instead of their party.
     */
    private static final class FixedTeamTrainerPlayer extends TrainerPlayer {
        private final Pokemon[] team;

        private FixedTeamTrainerPlayer(ServerPlayer player, List<Pokemon> team) {
            super(player);
            this.team = team.toArray(Pokemon[]::new);
            // Loan Pokemon are placed in store coordinates only when GEN_9_SINGLES adjusts levels.
            // Each ownerless one gets a fresh party store for the player at the slot matching its
            // team index; Pokemon that already have an owner are left as they are.
            if (BattleFormat.GEN_9_SINGLES.getCobblemonBattleFormat().getAdjustLevel() <= 0) {
                return;
            }
            PlayerPartyStore ownerStore = new PlayerPartyStore(player.getUUID());
            for (int slot = 0; slot < this.team.length; slot++) {
                Pokemon pokemon = this.team[slot];
                if (pokemon.getOwnerUUID() == null) {
                    pokemon.getStoreCoordinates().set(new StoreCoordinates(ownerStore, new PartyPosition(slot)));
                }
            }
        }

        @Override
        public Pokemon[] getTeam() {
            return team;
        }
    }

    private static final class BattleRegistryGuard {
        private static boolean isBusy(ServerPlayer player) {
            return com.cobblemon.mod.common.battles.BattleRegistry.getBattleByParticipatingPlayer(player) != null;
        }
    }

    /**
     * Returns the first entity-backed NPC actor, in iteration order, that the matcher accepts, or
     * null; other actor types are skipped.
     */
    public static NPCEntity findNpcTrainer(Iterable<?> actors, Predicate<NPCEntity> matcher) {
        for (Object actor : actors) {
            NPCEntity npc = getNpcTrainer(actor);
            if (npc != null && matcher.test(npc)) {
                return npc;
            }
        }
        return null;
    }

    public static NPCEntity getNpcTrainer(Object actor) {
        if (actor instanceof EntityBackedBattleActor<?> entityBacked
                && entityBacked.getEntity() instanceof NPCEntity npc) {
            return npc;
        }
        return null;
    }

    /**
     * Winners play win and losers play lose. The shared set stops a trainer listed more than once
     * from animating twice, so its first listing decides. Returns whether any temporary trainer
     * was animated; other NPCs are ignored.
     */
    public static boolean playTemporaryTrainerResultAnimations(BattleVictoryEvent event) {
        Set<UUID> animated = ConcurrentHashMap.newKeySet();
        boolean found = false;
        for (BattleActor actor : event.getWinners()) {
            found |= playTemporaryTrainerResultAnimation(actor, "win", animated);
        }
        for (BattleActor actor : event.getLosers()) {
            found |= playTemporaryTrainerResultAnimation(actor, "lose", animated);
        }
        return found;
    }

    /**
     * Actors on the fleeing player's side play lose, and all others play win.
     */
    public static boolean playTemporaryTrainerResultAnimations(BattleFledEvent event) {
        Set<UUID> animated = ConcurrentHashMap.newKeySet();
        boolean found = false;
        for (BattleActor actor : event.getBattle().getActors()) {
            String animation = Objects.equals(actor.getSide(), event.getPlayer().getSide()) ? "lose" : "win";
            found |= playTemporaryTrainerResultAnimation(actor, animation, animated);
        }
        return found;
    }

    /**
     * animated.add returns false for a UUID already seen, which is how duplicates are skipped.
     */
    private static boolean playTemporaryTrainerResultAnimation(
            Object actor,
            String animation,
            Set<UUID> animated
    ) {
        NPCEntity trainer = getNpcTrainer(actor);
        if (trainer == null || !isTemporaryBattleTrainer(trainer) || !animated.add(trainer.getUUID())) {
            return false;
        }
        trainer.playAnimation(animation, List.of());
        return true;
    }

    /**
     * Checks the player's team level against the RCT level cap unless the cap is disabled in the config.
     */
    public static boolean isPlayerTeamWithinRctLevelCap(ServerPlayer player) {
        if (CIVConfig.isLevelCapDisabled()) {
            return true;
        }
        try {
            TrainerManager trainerManager = RCTMod.getInstance().getTrainerManager();
            int playerLevel = trainerManager.getPlayerLevel(player);
            int levelCap = trainerManager.getData(player).getLevelCap();
            // A team exactly at the cap passes: level 30 with cap 30 is allowed, and 31 is not.
            // The refusal message goes to the action bar with both numbers.
            if (playerLevel <= levelCap) {
                return true;
            }
            player.sendSystemMessage(
                    Component.translatable(
                            "msg.incandescentveritycore.rct_level_cap",
                            playerLevel,
                            levelCap
                    ),
                    true
            );
            return false;
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to check RCT level cap for {}",
                    player.getName().getString(), exception);
            player.sendSystemMessage(
                    Component.translatable("msg.incandescentveritycore.rct_check_unavailable"),
                    true
            );
            return false;
        }
    }

    /**
     * Requires the player to be within the level cap and to have at least one active Pokémon.
     */
    public static boolean isPlayerTeamEligibleForRctBattle(ServerPlayer player) {
        // The level-cap check runs first, so a player over the cap sees only that message.
        if (!isPlayerTeamWithinRctLevelCap(player)) {
            return false;
        }
        try {
            if (RCTMod.getInstance().getTrainerManager().getActivePokemon(player) > 0) {
                return true;
            }
            player.sendSystemMessage(
                    Component.translatable("msg.incandescentveritycore.rct_no_active_pokemon"),
                    true
            );
            return false;
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[StoryTrainer] Failed to check RCT party eligibility for {}",
                    player.getName().getString(), exception);
            player.sendSystemMessage(
                    Component.translatable("msg.incandescentveritycore.rct_check_unavailable"),
                    true
            );
            return false;
        }
    }

    /**
     * Only entries owned by this player are touched, and entities are not discarded, only
     * unreserved. The server for the visibility packet is taken from any of the player's temporary
     * trainers, so with none the packet is skipped. The interaction locks are released as well.
     */
    public static void releaseTrainers(Map<UUID, UUID> owners, UUID playerId) {
        Set<UUID> releasedIds = owners.entrySet().stream()
                .filter(entry -> entry.getValue().equals(playerId))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        MinecraftServer server = null;
        Set<NPCEntity> temporary = OWNED_TEMPORARY_TRAINERS.get(playerId);
        if (temporary != null) {
            server = temporary.stream()
                    .map(Entity::getServer)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
            // Only trainers whose ids were in this owner map leave the set; temporary trainers
            // reserved through a different map stay owned.
            temporary.removeIf(trainer -> releasedIds.contains(trainer.getUUID()));
            if (temporary.isEmpty()) {
                OWNED_TEMPORARY_TRAINERS.remove(playerId, temporary);
            }
        }
        // Drops the back references, so idle cleanup no longer edits this map for released
        // trainers.
        releasedIds.forEach(TEMPORARY_TRAINER_OWNER_MAPS::remove);
        owners.entrySet().removeIf(entry -> entry.getValue().equals(playerId));
        NpcInteractionLockManager.unlockPlayer(playerId);
        syncBattleActorVisibility(server);
    }

    /**
     * Snapshots this player's trainer ids under the map lock, then looks each one up in every
     * level, since a trainer may be in any dimension. Only temporary trainers are discarded; other
     * reserved NPCs are just released by the final releaseTrainers call.
     */
    public static void discardOwnedTemporaryTrainers(
            MinecraftServer server,
            Map<UUID, UUID> owners,
            UUID playerId
    ) {
        List<UUID> trainerIds;
        synchronized (owners) {
            trainerIds = owners.entrySet().stream()
                    .filter(entry -> playerId.equals(entry.getValue()))
                    .map(Map.Entry::getKey)
                    .toList();
        }
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
            for (UUID trainerId : trainerIds) {
                if (level.getEntity(trainerId) instanceof NPCEntity trainer && isTemporaryBattleTrainer(trainer)) {
                    trainer.discard();
                }
            }
        }
        clearHiddenDialogueActors(server, playerId);
        releaseTrainers(owners, playerId);
    }

    /**
     * Takes the player's owned set off the map first and discards its live members, without
     * consulting the owner map. The server comes from those trainers, so with none,
     * clearHiddenDialogueActors cannot refresh or sync. releaseTrainers then clears the owner map
     * entries and the locks.
     */
    public static void discardOwnedTemporaryTrainers(Map<UUID, UUID> owners, UUID playerId) {
        Set<NPCEntity> trainers = OWNED_TEMPORARY_TRAINERS.remove(playerId);
        MinecraftServer server = null;
        if (trainers != null) {
            server = trainers.stream()
                    .map(Entity::getServer)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
            trainers.forEach(trainer -> {
                if (trainer.isAlive()) {
                    trainer.discard();
                }
            });
        }
        clearHiddenDialogueActors(server, playerId);
        releaseTrainers(owners, playerId);
    }

    /**
     * The hidden set is removed even without a server. Whenever a server is known the visibility
     * packet is sent, but the quest refresh runs only if something was removed and the player is
     * online.
     */
    private static void clearHiddenDialogueActors(MinecraftServer server, UUID playerId) {
        boolean changed = HIDDEN_DIALOGUE_ACTORS.remove(playerId) != null;
        if (server == null) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (changed && player != null) {
            CIVQuestEntityVisibility.refresh(player);
        }
        syncBattleActorVisibility(server);
    }

    /**
     * temporaryActors lists each live temporary trainer of any owner and is the same for all
     * players, while the owned list is per player. A client therefore knows which temporary
     * trainers exist and which are its own, and isTemporaryBattleTrainerVisibleTo combines the
     * two. Hidden sets are copied, so later changes do not alter a packet already built.
     */
    private static void syncBattleActorVisibility(MinecraftServer server) {
        if (server == null) {
            return;
        }
        List<UUID> temporaryActors = OWNED_TEMPORARY_TRAINERS.values().stream()
                .flatMap(Collection::stream)
                .filter(Entity::isAlive)
                .map(Entity::getUUID)
                .distinct()
                .toList();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Set<UUID> hidden = HIDDEN_DIALOGUE_ACTORS.get(player.getUUID());
            Set<NPCEntity> owned = OWNED_TEMPORARY_TRAINERS.get(player.getUUID());
            PacketDistributor.sendToPlayer(player, new StoryBattleActorVisibilityPacket(
                    hidden == null ? List.of() : List.copyOf(hidden),
                    temporaryActors,
                    owned == null
                            ? List.of()
                            : owned.stream().filter(Entity::isAlive).map(Entity::getUUID).toList()
            ));
        }
    }
}
