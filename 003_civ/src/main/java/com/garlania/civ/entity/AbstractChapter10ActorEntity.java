/*
 * Chapter-ten actor NPC that keeps its role in synced entity data and its home position on the
 * entity. configure sets both, and getRole returns the stored role only when the subclass supports
 * it, otherwise its default. The role selects the dialogue id, the display name and the visibility
 * check through CIVEliteFourChapterSetup. Role and home are saved and loaded with the entity, and
 * on the server tick returns the actor to its home.
 */
package com.garlania.civ.entity;

import com.garlania.civ.quest.chapter10.CIVEliteFourChapterSetup;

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

/**
 * Base class for chapter-ten actors whose role and home position are synced and saved with the entity.
 */
public abstract class AbstractChapter10ActorEntity extends CIVNPCEntity {

    /**
     * Synced so clients can show the role-based name; it starts as HOST's id, so a subclass with
     * another default reads as that default until configured.
     */
    private static final EntityDataAccessor<String> ROLE = SynchedEntityData.defineId(AbstractChapter10ActorEntity.class, EntityDataSerializers.STRING);
    private static final String ROLE_TAG = "civ_chapter10_role";
    private static final String HOME_X_TAG = "civ_chapter10_home_x";
    private static final String HOME_Y_TAG = "civ_chapter10_home_y";
    private static final String HOME_Z_TAG = "civ_chapter10_home_z";

    /**
     * ZERO means no home has been set, and tick skips resets while home equals ZERO, so an actor
     * homed at 0,0,0 is never pulled back.
     */
    private BlockPos home = BlockPos.ZERO;

    protected AbstractChapter10ActorEntity(EntityType<? extends AbstractChapter10ActorEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, Chapter10ActorRole.HOST.id());
    }

    /**
     * The role check runs before any state changes, so a rejected role leaves both role and home
     * as they were; immutable() keeps a mutable position passed in from later moving the home.
     */
    public final void configure(Chapter10ActorRole role, BlockPos home) {
        if (!supportsRole(role)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " does not support chapter-ten role " + role.id());
        }
        this.entityData.set(ROLE, role.id());
        this.home = home.immutable();
    }

    /**
     * Subclasses can override this to accept more roles than their default.
     */
    protected boolean supportsRole(Chapter10ActorRole role) {
        return role == this.defaultRole();
    }

    protected abstract Chapter10ActorRole defaultRole();

    /**
     * Example: an unconfigured non-HOST actor still holds HOST's id, which fails supportsRole, so
     * its defaultRole is returned.
     */
    public final Chapter10ActorRole getRole() {
        Chapter10ActorRole role = Chapter10ActorRole.fromId(this.entityData.get(ROLE));
        return this.supportsRole(role) ? role : this.defaultRole();
    }

    public final BlockPos getHome() {
        return this.home;
    }

    @Override
    public final String getDialogueId(ServerPlayer player) {
        return CIVEliteFourChapterSetup.getActorDialogueId(player, this.getRole());
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The visibility check needs a ServerPlayer, so a client-side player always fails.
        return player instanceof ServerPlayer serverPlayer
                && CIVEliteFourChapterSetup.isActorVisibleTo(this, serverPlayer)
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
        // Every 100 ticks, send the actor back to its home position if it has drifted away.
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
        // Writes the checked role, not the raw synced id, so an unsupported id is saved as the
        // default.
        tag.putString(ROLE_TAG, this.getRole().id());
        tag.putInt(HOME_X_TAG, this.home.getX());
        tag.putInt(HOME_Y_TAG, this.home.getY());
        tag.putInt(HOME_Z_TAG, this.home.getZ());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        Chapter10ActorRole role = Chapter10ActorRole.fromId(tag.getString(ROLE_TAG));
        this.entityData.set(ROLE, this.supportsRole(role) ? role.id() : this.defaultRole().id());
        // Missing coordinate tags read as 0, giving ZERO, which turns off the home reset in tick.
        this.home = new BlockPos(tag.getInt(HOME_X_TAG), tag.getInt(HOME_Y_TAG), tag.getInt(HOME_Z_TAG));
    }
}
