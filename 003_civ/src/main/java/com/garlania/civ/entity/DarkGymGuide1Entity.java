/*
 * Guide NPC that takes its dialogue id from CIVDarkGymChapterSetup and, through the base class's
 * enforceGymAccess, sends away nearby players who lack the fire gym reward flag. Every 100 ticks
 * on the server it also returns to WorldUtils.darkGymGuide1Gyms when that position is set and auto
 * reset is enabled.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 暗影道馆的向导 NPC，未领取火系道馆奖励的玩家靠近时会被送回道馆出生点。
 */
public final class DarkGymGuide1Entity extends CIVNPCEntity {

    public DarkGymGuide1Entity(EntityType<? extends DarkGymGuide1Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.dark_gym_guide");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVDarkGymChapterSetup.getGuideDialogueId(player);
    }

    @Override
    public void tick() {
        super.tick();
        //未领取火系道馆奖励的玩家不得靠近
        enforceGymAccess(player -> CIVPlayerDataManager.receivedFireGymRewards.get(player));
        //自动归位
        BlockPos home = WorldUtils.darkGymGuide1Gyms;
        // A null home skips the reset, and the cheaper conditions are checked before
        // needsPositionReset reads the position.
        if (home != null && !this.level().isClientSide && shouldAutoResetPosition() && (this.tickCount % 100) == 0 && needsPositionReset(home)) {
                resetPosition(home);
        }
    }
}
