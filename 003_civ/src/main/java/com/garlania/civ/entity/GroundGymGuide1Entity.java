/*
 * Defines a seated Ground gym guide NPC: dialogue comes from the Ground gym chapter setup,
 * enforceGymAccess gets a per-player lookup of Ice gym rewards each tick, and on the server the
 * guide is periodically returned to its gym position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public final class GroundGymGuide1Entity extends CIVNPCEntity {
    public GroundGymGuide1Entity(EntityType<? extends GroundGymGuide1Entity> type, Level level) {
        super(type, level);
        // Applied at construction so the entity starts seated.
        this.setPose(Pose.SITTING);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.ground_gym_guide");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVGroundGymChapterSetup.getGuideDialogueId(player);
    }

    @Override
    public void tick() {
        super.tick();
        // Reapplied every tick after super.tick(), so any pose change made during the parent tick
        // is set back to SITTING.
        this.setPose(Pose.SITTING);
        this.enforceGymAccess(player -> CIVPlayerDataManager.receivedIceGymRewards.get(player));
        BlockPos home = WorldUtils.groundGymGuide1Gyms;
        // A null home skips the reset entirely; otherwise it is limited to the server, auto-reset
        // enabled, and every 100th tick.
        if (home != null
                && !level().isClientSide
                && this.shouldAutoResetPosition()
                && this.tickCount % 100 == 0
                && this.needsPositionReset(home)) {
            this.resetPosition(home);
        }
    }
}
