/*
 * Defines the Electric gym's first guide NPC: dialogue comes from the Electric gym chapter setup,
 * gym access is enforced each tick with a per-player check of Dark gym rewards, and on the server
 * the guide is sent back to its fixed gym position every 100th tick when it has moved.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class ElectricGymGuide1Entity extends CIVNPCEntity {
    public ElectricGymGuide1Entity(EntityType<? extends ElectricGymGuide1Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.electric_gym_guide");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVElectricGymChapterSetup.getGuideDialogueId(player);
    }

    @Override
    public void tick() {
        super.tick();
        // enforceGymAccess receives the Dark gym reward lookup as its per-player condition, not an
        // Electric one.
        this.enforceGymAccess(player -> CIVPlayerDataManager.receivedDarkGymRewards.get(player));
        BlockPos home = WorldUtils.electricGymGuide1Gyms;
        if (!level().isClientSide
                && this.shouldAutoResetPosition()
                && this.tickCount % 100 == 0
                && this.needsPositionReset(home)) {
            this.resetPosition(home);
        }
    }
}
