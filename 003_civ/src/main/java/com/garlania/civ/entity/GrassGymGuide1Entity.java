/*
 * Defines the Grass gym's first guide NPC: dialogue comes from the Grass gym chapter setup,
 * enforceGymAccess gets a per-player lookup of Rock gym rewards each tick, and the guide is
 * returned to WorldUtils.grassGymGuide1Gyms when needed.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GrassGymGuide1Entity extends CIVNPCEntity {
    public GrassGymGuide1Entity(EntityType<? extends GrassGymGuide1Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.grass_gym_guide");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVGrassGymChapterSetup.getGuideDialogueId(player);
    }

    @Override
    public void tick() {
        super.tick();
        this.enforceGymAccess(player -> CIVPlayerDataManager.receivedRockGymRewards.get(player));
        BlockPos target = WorldUtils.grassGymGuide1Gyms;
        // Every 100 ticks is once every five seconds at the standard 20 ticks per second; the
        // position check is skipped on the client and whenever shouldAutoResetPosition is false.
        if (!level().isClientSide
                && this.shouldAutoResetPosition()
                && this.tickCount % 100 == 0
                && this.needsPositionReset(target)) {
            this.resetPosition(target);
        }
    }
}
