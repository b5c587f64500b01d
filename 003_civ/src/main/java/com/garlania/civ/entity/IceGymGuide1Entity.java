/*
 * Defines the Ice gym's first guide NPC: dialogue comes from the Ice gym chapter setup,
 * enforceGymAccess gets a per-player lookup of Ghost gym rewards each tick, and the guide is
 * returned to WorldUtils.iceGymGuide1Gyms when needed.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class IceGymGuide1Entity extends CIVNPCEntity {
    public IceGymGuide1Entity(EntityType<? extends IceGymGuide1Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.ice_gym_guide");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVIceGymChapterSetup.getGuideDialogueId(player);
    }

    @Override
    public void tick() {
        super.tick();
        this.enforceGymAccess(player -> CIVPlayerDataManager.receivedGhostGymRewards.get(player));
        BlockPos home = WorldUtils.iceGymGuide1Gyms;
        // The reset fires only when all four conditions hold: server side, auto-reset enabled,
        // tickCount divisible by 100, and needsPositionReset reporting the guide away from home.
        if (!level().isClientSide
                && this.shouldAutoResetPosition()
                && this.tickCount % 100 == 0
                && this.needsPositionReset(home)) {
            this.resetPosition(home);
        }
    }
}
