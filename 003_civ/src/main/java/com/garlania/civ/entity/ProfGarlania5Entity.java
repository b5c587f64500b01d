/*
 * Fifth professor NPC that takes dialogue from the electric gym chapter when that setup returns an
 * id, and from the ice gym chapter otherwise. Talk is gated by its display flag and the base
 * checks. On the server, tick runs the shared 100-tick check that returns it to a fixed position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ProfGarlania5Entity extends CIVNPCEntity {

    public ProfGarlania5Entity(EntityType<? extends ProfGarlania5Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_garlania");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // Electric is asked first, so it wins whenever both chapters have something for the
        // player; the ice result, null or not, is returned as is.
        String electricDialogue = CIVElectricGymChapterSetup.getDoctor5DialogueId(player);
        if (electricDialogue != null) {
            return electricDialogue;
        }
        return CIVIceGymChapterSetup.getDoctorDialogueId(player);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayProfGarlania5ResearchInstitute.get(player) && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();
        BlockPos home = WorldUtils.profGarlania5ResearchInstitute;
        if (!level().isClientSide && shouldAutoResetPosition() && tickCount % 100 == 0 && needsPositionReset(home)) {
            resetPosition(home);
        }
    }
}
