/*
 * Sixth professor NPC whose dialogue comes from the fire gym chapter, or from the ground gym
 * chapter when fire returns null. Talk needs its display flag, no pending ground gym dialogue
 * transition and the base checks. On the server, tick returns it to a fixed position every 100
 * ticks.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ProfGarlania6Entity extends CIVNPCEntity {

    public ProfGarlania6Entity(EntityType<? extends ProfGarlania6Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_garlania");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        String fireChapterDialogue = CIVFireGymChapterSetup.getDoctor6DialogueId(player);
        return fireChapterDialogue != null ? fireChapterDialogue : CIVGroundGymChapterSetup.getDoctor6DialogueId(player);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayProfGarlania6ResearchInstitute.get(player)
                && !(player instanceof ServerPlayer serverPlayer && CIVGroundGymChapterSetup.isDialogueTransitionPending(serverPlayer))
                && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();
        BlockPos home = WorldUtils.profGarlania6ResearchInstitute;
        // Returns before any reset check when the anchor position is null.
        if (home == null || level().isClientSide) {
            return;
        }
        if (shouldAutoResetPosition() && tickCount % 100 == 0 && needsPositionReset(home)) {
            resetPosition(home);
        }
    }
}
