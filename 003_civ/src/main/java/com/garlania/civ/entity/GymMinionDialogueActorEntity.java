/*
 * Represents a reusable gym minion NPC whose identity is an actor id string. configure sets that
 * id and a home position; the id drives dialogue and name lookups through CIVGymMinionSetup, and
 * the home drives the periodic server-side position reset. The id is synced entity data so clients
 * can resolve the name, and the id and home are both saved to and read back from the entity tag.
 */
package com.garlania.civ.entity;

import com.garlania.civ.quest.gym.CIVGymMinionSetup;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class GymMinionDialogueActorEntity extends CIVNPCEntity {
    /**
     * Synced to clients, defaulting to an empty string until configure or a save load sets it.
     */
    private static final EntityDataAccessor<String> ACTOR_ID = SynchedEntityData.defineId(
            GymMinionDialogueActorEntity.class,
            EntityDataSerializers.STRING
    );
    private static final String ACTOR_ID_TAG = "civ_gym_minion_actor_id";
    private static final String HOME_X_TAG = "civ_gym_minion_home_x";
    private static final String HOME_Y_TAG = "civ_gym_minion_home_y";
    private static final String HOME_Z_TAG = "civ_gym_minion_home_z";
    /**
     * BlockPos.ZERO means no home, and tick skips the reset while home equals it.
     */
    private BlockPos home = BlockPos.ZERO;

    public GymMinionDialogueActorEntity(EntityType<? extends GymMinionDialogueActorEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTOR_ID, "");
    }

    public void configure(String actorId, BlockPos home) {
        this.entityData.set(ACTOR_ID, actorId);
        // immutable() keeps a mutable position passed by the caller from changing this home later.
        this.home = home.immutable();
    }

    public String getActorId() {
        return this.entityData.get(ACTOR_ID);
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVGymMinionSetup.getDialogueId(player, this.getActorId());
    }

    @Override
    public Component getTypeName() {
        return Component.translatable(CIVGymMinionSetup.getActorNameKey(this.getActorId()));
    }

    @Override
    public Component getDialogueDisplayName() {
        return this.getTypeName();
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide
                && this.tickCount % 100 == 0
                && this.shouldAutoResetPosition()
                && !this.home.equals(BlockPos.ZERO)
                && this.needsPositionReset(this.home)) {
            this.resetPosition(this.home);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString(ACTOR_ID_TAG, this.getActorId());
        tag.putInt(HOME_X_TAG, this.home.getX());
        tag.putInt(HOME_Y_TAG, this.home.getY());
        tag.putInt(HOME_Z_TAG, this.home.getZ());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(ACTOR_ID, tag.getString(ACTOR_ID_TAG));
        // Missing tags read as an empty string and 0 under CompoundTag defaults, so an entity
        // saved before configure loads with an empty id and home (0, 0, 0), which keeps the reset
        // disabled.
        this.home = new BlockPos(tag.getInt(HOME_X_TAG), tag.getInt(HOME_Y_TAG), tag.getInt(HOME_Z_TAG));
    }
}
