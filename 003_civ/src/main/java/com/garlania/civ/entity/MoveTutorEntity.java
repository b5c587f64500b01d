/*
 * NPC with a fixed type name and the same dialogue id for every player. On the server it is
 * periodically moved back to a stored home position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class MoveTutorEntity extends CIVNPCEntity {

    public MoveTutorEntity(EntityType<? extends MoveTutorEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.move_tutor");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return "incandescentveritycore:move_tutor";
    }

    @Override
    public void tick() {
        super.tick();
        BlockPos home = WorldUtils.moveTutorLapilazCity;
        // Runs only on the server and only while shouldAutoResetPosition allows it. Every 100
        // ticks it checks needsPositionReset, so a displaced tutor returns within that interval.
        if (!level().isClientSide && shouldAutoResetPosition()) {
            if (this.tickCount % 100 == 0 && needsPositionReset(home)) {
                resetPosition(home);
            }
        }
    }
}
