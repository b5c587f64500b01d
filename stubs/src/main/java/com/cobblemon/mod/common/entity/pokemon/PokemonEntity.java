// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** A Pokémon in the world, with its synced looks and battle state. */
public class PokemonEntity extends PathfinderMob {
    public static final Companion Companion = new Companion();

    private Pokemon pokemon;
    private UUID battleId;
    private boolean enablePoseTypeRecalculation = true;
    private MoveControl moveControl;
    private final List<Object> busyLocks = new ArrayList<>();
    /**
     * This is a separate SynchedEntityData held in its own field, which hides the one that
     * Minecraft's Entity builds through defineSynchedData, so getEntityData and the setters here
     * write to data that the entity's tracking never sends to clients; in Cobblemon these
     * accessors are defined on the entity's own synced data and reach clients.
     */
    private final SynchedEntityData entityData = new SynchedEntityData.Builder()
            .define(Companion.ASPECTS, Set.of())
            .define(Companion.HIDE_LABEL, false)
            .define(Companion.UNBATTLEABLE, false)
            .define(Companion.SPAWN_DIRECTION, 0.0F)
            .define(Companion.POSE_TYPE, PoseType.STAND)
            .define(Companion.FREEZE_FRAME, -1.0F)
            .define(Companion.NICKNAME, Component.empty())
            .define(Companion.NICKNAME_VISIBLE, true)
            .define(Companion.DYING_EFFECTS_STARTED, false)
            .define(Companion.SPECIES, null)
            .build();

    public PokemonEntity(Level level, Pokemon pokemon, EntityType<? extends PokemonEntity> type) {
        super(type, level);
        setPokemon(pokemon);
    }

    public Pokemon getPokemon() { return pokemon; }

    public void setPokemon(Pokemon pokemon) {
        this.pokemon = pokemon;
        pokemon.setEntity(this);
        entityData.set(Companion.ASPECTS, Set.copyOf(pokemon.getAspects()));
        entityData.set(Companion.SPECIES, pokemon.getSpecies());
    }

    public SynchedEntityData getEntityData() { return entityData; }

    /** The Pokémon's species; on a client, the one the server sent. */
    public Species getExposedSpecies() { return level().isClientSide() ? entityData.get(Companion.SPECIES) : pokemon.getSpecies(); }
    public Set<String> getAspects() { return entityData.get(Companion.ASPECTS); }
    public PoseType getCurrentPoseType() { return entityData.get(Companion.POSE_TYPE); }
    /**
     * The flag is stored but nothing in this stub reads it, so poses never change; Cobblemon uses
     * it to decide whether to recompute the pose.
     */
    public void setEnablePoseTypeRecalculation(boolean enable) { enablePoseTypeRecalculation = enable; }
    public void setMoveControl(MoveControl moveControl) { this.moveControl = moveControl; }

    /** What keeps this Pokémon busy (for example "battle"). */
    public List<Object> getBusyLocks() { return busyLocks; }

    public UUID getBattleId() { return battleId; }
    public void setBattleId(UUID battleId) { this.battleId = battleId; }
    public PokemonBattle getBattle() { return battleId == null ? null : BattleRegistry.getBattle(battleId); }

    /** Starts a battle with the player; true when it started. */
    public boolean forceBattle(ServerPlayer player) { return BattleBuilder.INSTANCE.pve(player, this) instanceof SuccessfulBattleStart; }

    public static final class Companion {
        private final EntityDataAccessor<Set<String>> ASPECTS = define();
        private final EntityDataAccessor<Boolean> HIDE_LABEL = define();
        private final EntityDataAccessor<Boolean> UNBATTLEABLE = define();
        private final EntityDataAccessor<Float> SPAWN_DIRECTION = define();
        private final EntityDataAccessor<PoseType> POSE_TYPE = define();
        private final EntityDataAccessor<Float> FREEZE_FRAME = define();
        private final EntityDataAccessor<Component> NICKNAME = define();
        private final EntityDataAccessor<Boolean> NICKNAME_VISIBLE = define();
        private final EntityDataAccessor<Boolean> DYING_EFFECTS_STARTED = define();
        private final EntityDataAccessor<Species> SPECIES = define();

        private Companion() {}

        private static <T> EntityDataAccessor<T> define() {
            return SynchedEntityData.defineId(PokemonEntity.class, new EntityDataSerializer<T>() {});
        }

        public EntityDataAccessor<Set<String>> getASPECTS() { return ASPECTS; }
        public EntityDataAccessor<Boolean> getHIDE_LABEL() { return HIDE_LABEL; }
        public EntityDataAccessor<Boolean> getUNBATTLEABLE() { return UNBATTLEABLE; }
        public EntityDataAccessor<Float> getSPAWN_DIRECTION() { return SPAWN_DIRECTION; }
        public EntityDataAccessor<PoseType> getPOSE_TYPE() { return POSE_TYPE; }
        public EntityDataAccessor<Float> getFREEZE_FRAME() { return FREEZE_FRAME; }
        public EntityDataAccessor<Component> getNICKNAME() { return NICKNAME; }
        public EntityDataAccessor<Boolean> getNICKNAME_VISIBLE() { return NICKNAME_VISIBLE; }
        public EntityDataAccessor<Boolean> getDYING_EFFECTS_STARTED() { return DYING_EFFECTS_STARTED; }
        public EntityDataAccessor<Species> getSPECIES() { return SPECIES; }

        public AttributeSupplier.Builder createAttributes() { return Mob.createMobAttributes(); }
    }
}
