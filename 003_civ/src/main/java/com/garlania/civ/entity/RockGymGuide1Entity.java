/*
 * Rock gym guide NPC that takes its dialogue id entirely from the rock gym chapter setup and
 * leaves the base class's dialogue gating unchanged. On the server, every 100 ticks, tick runs the
 * base reset check against a fixed gym position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RockGymGuide1Entity extends CIVNPCEntity {

    public RockGymGuide1Entity(EntityType<? extends RockGymGuide1Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.rock_gym_guide");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVRockGymChapterSetup.getGuideDialogueId(player);
    }

    @Override
    public void tick() {
        super.tick();
        BlockPos target = WorldUtils.rockGymGuide1Gyms;
        // The cheap client-side and tick-count tests come before the position check.
        if (!level().isClientSide && shouldAutoResetPosition() && tickCount % 100 == 0 && needsPositionReset(target)) {
            resetPosition(target);
        }
    }
}
