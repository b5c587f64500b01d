/*
 * Assistant NPC whose dialogue comes entirely from the archaeology side quest. Players can talk to
 * it only while a per-player display flag is set. The server returns it to a stored position when
 * it drifts.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.sidequest.CIVArchaeologySideQuestSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ProfAssistant2Entity extends CIVNPCEntity {

    public ProfAssistant2Entity(EntityType<? extends ProfAssistant2Entity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_assistant");
    }

    @Override
    public String getDialogueId(ServerPlayer serverPlayer) {
        // Every dialogue choice for this NPC is made by the archaeology side quest.
        return CIVArchaeologySideQuestSetup.getAssistantDialogueId(serverPlayer);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The display flag is checked before the parent check, and both must pass.
        return CIVPlayerDataManager.displayProfAssistant2ResearchInstitute.get(player) && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();

        if (!level().isClientSide && shouldAutoResetPosition()) {
            // The tick-count test comes first, so the target position is read and compared only on
            // every hundredth tick.
            if (this.tickCount % 100 == 0) {
                BlockPos pos = WorldUtils.profAssistant2ResearchInstitute;
                if (needsPositionReset(pos)) {
                    resetPosition(pos);
                }
            }
        }
    }
}
