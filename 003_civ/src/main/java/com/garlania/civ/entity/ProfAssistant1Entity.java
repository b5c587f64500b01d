/*
 * Assistant NPC whose dialogue comes entirely from the campfire cooking side quest. Players can
 * talk to it only while a per-player display flag is set. The server returns it to a stored
 * position when it drifts.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.sidequest.CIVCampfireCookingSideQuestSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ProfAssistant1Entity extends CIVNPCEntity {
    public ProfAssistant1Entity(EntityType<? extends ProfAssistant1Entity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_assistant");
    }

    @Override
    public String getDialogueId(ServerPlayer serverPlayer) {
        // The side quest decides the id for every player, so all of this NPC's dialogue branching
        // lives in that quest class.
        return CIVCampfireCookingSideQuestSetup.getAssistantDialogueId(serverPlayer);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The display flag and the parent check must both be true, and the flag is read first.
        return CIVPlayerDataManager.displayProfAssistant1ResearchInstitute.get(player) && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();

        BlockPos target = WorldUtils.profAssistant1ResearchInstitute;
        // Server-only. Every 100 ticks, if shouldAutoResetPosition allows it and
        // needsPositionReset reports drift, the entity is moved back to target.
        if (!level().isClientSide && shouldAutoResetPosition()) {
            if (this.tickCount % 100 == 0 && needsPositionReset(target)) {
                resetPosition(target);
            }
        }
    }
}
