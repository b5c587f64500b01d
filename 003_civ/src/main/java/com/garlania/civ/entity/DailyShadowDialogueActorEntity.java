/*
 * Daily-commission dialogue NPC tagged with a group index, a member index and a home block. The
 * two indices live in synced entity data, so clients see them too, and all three values are
 * written to NBT and read back. Visibility, dialogue id, and therefore whether a player can talk
 * to it, are decided by CIVDailyShadowCommission from this entity. configure is meant to run after
 * spawning; until then group and member are -1 and home is BlockPos.ZERO, which turns off the
 * periodic return home.
 */
package com.garlania.civ.entity;

import com.garlania.civ.quest.daily.CIVDailyShadowCommission;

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
 * 日常任务里的暗影干部对话 NPC，可见性与对话由 {@link CIVDailyShadowCommission} 决定。
 */
public final class DailyShadowDialogueActorEntity extends CIVNPCEntity {

    private static final EntityDataAccessor<Integer> GROUP = SynchedEntityData.defineId(DailyShadowDialogueActorEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MEMBER = SynchedEntityData.defineId(DailyShadowDialogueActorEntity.class,
            EntityDataSerializers.INT);

    private static final String GROUP_TAG = "civ_daily_shadow_group";
    private static final String MEMBER_TAG = "civ_daily_shadow_member";
    private static final String HOME_X_TAG = "civ_daily_shadow_home_x";
    private static final String HOME_Y_TAG = "civ_daily_shadow_home_y";
    private static final String HOME_Z_TAG = "civ_daily_shadow_home_z";

    /**
     * BlockPos.ZERO marks an unconfigured home and makes tick skip the position reset.
     */
    private BlockPos home = BlockPos.ZERO;

    public DailyShadowDialogueActorEntity(EntityType<? extends DailyShadowDialogueActorEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(GROUP, -1);
        builder.define(MEMBER, -1);
    }

    public void configure(int groupIndex, int memberIndex, BlockPos homePos) {
        entityData.set(GROUP, groupIndex);
        entityData.set(MEMBER, memberIndex);
        // immutable() keeps a later change to a passed-in mutable position from moving home.
        this.home = homePos.immutable();
    }

    public int getGroup() {
        return entityData.get(GROUP);
    }

    public int getMember() {
        return entityData.get(MEMBER);
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVDailyShadowCommission.getDialogueId(player, this);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // Non-server players fail at once, and a null dialogue id from the commission makes the
        // NPC untalkable even when it is visible.
        return player instanceof ServerPlayer serverPlayer
                && CIVDailyShadowCommission.isVisibleTo(this, player)
                && getDialogueId(serverPlayer) != null
                && super.canDialogueWith(player);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.daily_shadow_grunt");
    }

    @Override
    public Component getDialogueDisplayName() {
        return getTypeName();
    }

    @Override
    public void tick() {
        super.tick();
        // Runs only on the server, once every 100 ticks (5 seconds), and only when auto reset is
        // enabled and a home has been set.
        if (level().isClientSide || (tickCount % 100) != 0 || !shouldAutoResetPosition() || home.equals(BlockPos.ZERO)) {
            return;
        }
        if (needsPositionReset(home)) {
            resetPosition(home);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt(GROUP_TAG, getGroup());
        tag.putInt(MEMBER_TAG, getMember());
        tag.putInt(HOME_X_TAG, home.getX());
        tag.putInt(HOME_Y_TAG, home.getY());
        tag.putInt(HOME_Z_TAG, home.getZ());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // CompoundTag.getInt returns 0 for absent keys, so data saved without these tags loads as
        // group 0, member 0 and home ZERO, which leaves the reset off.
        entityData.set(GROUP, tag.getInt(GROUP_TAG));
        entityData.set(MEMBER, tag.getInt(MEMBER_TAG));
        this.home = new BlockPos(tag.getInt(HOME_X_TAG), tag.getInt(HOME_Y_TAG), tag.getInt(HOME_Z_TAG));
    }
}
