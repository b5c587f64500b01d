/*
 * Battle tower employee NPC that takes its dialogue id from the facility side-quest setup and uses
 * a fixed WorldUtils position in Lapilaz City as its home. Every 100 ticks on the server it is put
 * back there when shouldAutoResetPosition and needsPositionReset both allow it.
 */
package com.garlania.civ.entity;

import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class BattleTowerEmployeeEntity extends CIVNPCEntity {
    public BattleTowerEmployeeEntity(EntityType<? extends BattleTowerEmployeeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.battle_tower_employee");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVFacilityAdventureQuestSetup.getBattleTowerEmployeeDialogueId(player);
    }

    @Override
    public void tick() {
        super.tick();
        // The field is read on every tick rather than stored. Unlike other actors, a ZERO position
        // is not skipped.
        BlockPos home = WorldUtils.battleTowerEmployeeLapilazCity;
        if (!this.level().isClientSide && this.shouldAutoResetPosition()
                && this.tickCount % 100 == 0
                && this.needsPositionReset(home)) {
            this.resetPosition(home);
        }
    }
}
