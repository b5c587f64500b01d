/*
 * Gives story NPCs a role and a home block: the role picks their name, who can see them and their
 * dialogue, and the home is where they are pulled back to. The role is stored in synced entity
 * data so clients can translate the name. The home is server-side state, saved to NBT together
 * with the role. Subclasses choose which roles they accept through supportsRole. Until configure
 * is called, an actor keeps the default role defined with the synced data.
 */
package com.garlania.civ.entity;

import com.garlania.civ.quest.dialogue.CIVStoryDialogueActorRouter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractStoryDialogueActorEntity extends CIVNPCEntity {
    /**
     * Synced as the role's id string; getRole maps it back on every read, so no separate role
     * field exists.
     */
    private static final EntityDataAccessor<String> ROLE = SynchedEntityData.defineId(
            AbstractStoryDialogueActorEntity.class, EntityDataSerializers.STRING);

    private static final String ROLE_TAG = "civ_story_dialogue_role";
    private static final String HOME_X_TAG = "civ_story_dialogue_home_x";
    private static final String HOME_Y_TAG = "civ_story_dialogue_home_y";
    private static final String HOME_Z_TAG = "civ_story_dialogue_home_z";

    /**
     * ZERO marks an unset home; tick skips position resets while home is still ZERO.
     */
    private BlockPos home = BlockPos.ZERO;

    protected AbstractStoryDialogueActorEntity(EntityType<? extends AbstractStoryDialogueActorEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every actor starts as ROCK_LEADER until configure or a saved role replaces it, even a
        // subclass whose supportsRole rejects that role.
        builder.define(ROLE, StoryDialogueActorRole.ROCK_LEADER.id());
    }

    public final void configure(StoryDialogueActorRole role, BlockPos home) {
        if (!supportsRole(role)) {
            // Rejects the role before any state changes, so a failed call leaves both role and
            // home untouched.
            throw new IllegalArgumentException(getClass().getSimpleName() + " does not support story role " + role.id());
        }
        this.entityData.set(ROLE, role.id());
        this.home = home.immutable();
    }

    public final void updateHome(BlockPos home) {
        this.home = home.immutable();
        // Unlike tick, this checks at once instead of waiting for the 100-tick interval, and skips
        // only on the client; a home of ZERO is not excluded here.
        if (!this.level().isClientSide && needsPositionReset(this.home)) {
            resetPosition(this.home);
        }
    }

    protected abstract boolean supportsRole(StoryDialogueActorRole role);

    public final StoryDialogueActorRole getRole() {
        return StoryDialogueActorRole.fromId(this.entityData.get(ROLE));
    }

    @Override
    public final String getDialogueId(ServerPlayer player) {
        return CIVStoryDialogueActorRouter.getDialogueId(player, this.getRole());
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // Each condition short-circuits: a non-server player is rejected before the router is
        // asked for an id, and a null id from the router ends the check before the superclass
        // runs.
        return player instanceof ServerPlayer serverPlayer
                && this.getRole().isVisibleTo(player)
                && this.getDialogueId(serverPlayer) != null
                && super.canDialogueWith(player);
    }

    @Override
    public final Component getTypeName() {
        return Component.translatable(this.getRole().translationKey());
    }

    @Override
    public final Component getDialogueDisplayName() {
        return this.getTypeName();
    }

    @Override
    public void tick() {
        super.tick();
        // Runs every 100 ticks, only on the server, and only when shouldAutoResetPosition allows
        // it.
        if (!this.level().isClientSide && this.tickCount % 100 == 0 && shouldAutoResetPosition()) {
            if (!this.home.equals(BlockPos.ZERO) && needsPositionReset(this.home)) {
                resetPosition(this.home);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString(ROLE_TAG, this.getRole().id());
        tag.putInt(HOME_X_TAG, this.home.getX());
        tag.putInt(HOME_Y_TAG, this.home.getY());
        tag.putInt(HOME_Z_TAG, this.home.getZ());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // CompoundTag returns an empty string and 0 for missing keys, so a save without these tags
        // gives home ZERO, which disables auto reset, and whatever role fromId yields for an empty
        // id.
        StoryDialogueActorRole role = StoryDialogueActorRole.fromId(tag.getString(ROLE_TAG));
        // An unsupported role from the tag is ignored, and the role already in the synced data
        // stays in place.
        if (this.supportsRole(role)) {
            this.entityData.set(ROLE, role.id());
        }
        this.home = new BlockPos(tag.getInt(HOME_X_TAG), tag.getInt(HOME_Y_TAG), tag.getInt(HOME_Z_TAG));
    }
}
