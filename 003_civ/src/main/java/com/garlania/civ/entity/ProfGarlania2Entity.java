/*
 * Places a professor NPC that only players with its display flag who are in the talk_doctor2
 * prologue phase can talk to. On the server, tick returns it toward a fixed WorldUtils position
 * through the base class's reset check.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ProfGarlania2Entity extends CIVNPCEntity {

    public ProfGarlania2Entity(EntityType<? extends ProfGarlania2Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_garlania");
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }
        // A tickCount multiple of 100 limits the position check to once every 5 seconds at 20
        // ticks per second.
        if (shouldAutoResetPosition() && tickCount % 100 == 0 && needsPositionReset(WorldUtils.profGarlania2ResearchInstitute)) {
            resetPosition(WorldUtils.profGarlania2ResearchInstitute);
        }
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayProfGarlania2ResearchInstitute.get(player) && super.canDialogueWith(player);
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // Null outside the talk_doctor2 phase.
        return CIVPrologueSetup.isPhaseActive(player, "talk_doctor2") ? "incandescentveritycore:doctor2_dialogue" : null;
    }
}
