/*
 * Defines the Fire gym's first guide NPC, taking its dialogue from the Fire gym chapter setup and
 * passing enforceGymAccess a per-player lookup of Ground gym rewards on every tick.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class FireGymGuide1Entity extends CIVNPCEntity {
    public FireGymGuide1Entity(EntityType<? extends FireGymGuide1Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.fire_gym_guide");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVFireGymChapterSetup.getGuideDialogueId(player);
    }

    @Override
    public void tick() {
        super.tick();
        this.enforceGymAccess(player -> CIVPlayerDataManager.receivedGroundGymRewards.get(player));
        BlockPos home = WorldUtils.fireGymGuide1Gyms;
        // Home is tested for null first, so if WorldUtils.fireGymGuide1Gyms is unset the reset is
        // skipped before needsPositionReset is called; the other checks limit it to the server,
        // auto-reset enabled, and every 100th tick.
        if (home != null
                && !level().isClientSide
                && this.shouldAutoResetPosition()
                && this.tickCount % 100 == 0
                && this.needsPositionReset(home)) {
            this.resetPosition(home);
        }
    }
}
