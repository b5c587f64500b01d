/*
 * Fourth professor NPC whose dialogue id is always the rock gym chapter's default, gated by its
 * display flag and the base checks. startDialogueWith first hands the interaction to the rock gym
 * chapter setup and opens the default dialogue only when that returns false. On the server, tick
 * returns it to a fixed position with the shared 100-tick check.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ProfGarlania4Entity extends CIVNPCEntity {

    public ProfGarlania4Entity(EntityType<? extends ProfGarlania4Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_garlania");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVRockGymChapterSetup.DOCTOR4_DEFAULT_DIALOGUE;
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayProfGarlania4ResearchInstitute.get(player) && super.canDialogueWith(player);
    }

    @Override
    public void startDialogueWith(ServerPlayer player) {
        if (!canDialogueWith(player)) {
            return;
        }
        // A true return means the chapter setup dealt with the interaction, so no dialogue is
        // opened.
        if (!CIVRockGymChapterSetup.handleDoctor4Interaction(player, this)) {
            super.startDialogueWith(player);
        }
    }

    @Override
    public void tick() {
        super.tick();
        BlockPos target = WorldUtils.profGarlania4ResearchInstitute;
        if (!level().isClientSide && shouldAutoResetPosition() && tickCount % 100 == 0 && needsPositionReset(target)) {
            resetPosition(target);
        }
    }
}
