/*
 * NPC whose dialogue id is chosen per player from quest state. Conversations need a per-player
 * display flag, and the server moves the NPC back to a stored position when it drifts.
 * getDialogueId checks the quests in a fixed order, and the first match wins.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter1.CIVFirstBadgeSideQuestSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class NurseJoy1Entity extends CIVNPCEntity {

    public NurseJoy1Entity(EntityType<? extends NurseJoy1Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.nurse_joy");
    }

    /**
     * Checks in this order: the legendary quest (any non-null id wins), the hospital quest, the
     * nurse-request side quest and the first-badge side quest. If none apply, the wonder-trade
     * flag picks between the unlocked-services and heal dialogues. For example, a player with both
     * the hospital and first-badge quests active gets the tutorial dialogue, because the hospital
     * check returns first.
     */
    @Override
    public String getDialogueId(ServerPlayer serverPlayer) {
        String legendaryDialogue = CIVLegendaryQuestSetup.getNurseJoyDialogueId(serverPlayer);
        if (legendaryDialogue != null) {
            return legendaryDialogue;
        }
        if (CIVChapter1Setup.isHospitalQuestActive(serverPlayer)) {
            return CIVChapter1Setup.NURSE_JOY_TUTORIAL_DIALOGUE;
        }
        if (CIVNurseRequestSideQuestSetup.isQuestActive(serverPlayer)) {
            return CIVNurseRequestSideQuestSetup.getNurseDialogueId(serverPlayer);
        }
        if (CIVFirstBadgeSideQuestSetup.isQuestActive(serverPlayer)) {
            return CIVFirstBadgeSideQuestSetup.NURSE_JOY_FIRST_BADGE_DIALOGUE;
        }
        return CIVPlayerDataManager.canUseWonderTrade.get(serverPlayer)
                ? CIVFirstBadgeSideQuestSetup.NURSE_JOY_UNLOCKED_SERVICES_DIALOGUE
                : CIVChapter1Setup.NURSE_JOY_HEAL_DIALOGUE;
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The display flag is checked first, so the parent check never runs for players who cannot
        // see this NPC.
        return CIVPlayerDataManager.displayNurseJoy1LapilazCity.get(player) && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();

        keepAt(WorldUtils.nurseJoy1LapilazCity);
    }

    /**
     * Server-only, and skipped when shouldAutoResetPosition is false. On every hundredth tick it
     * moves the entity to target if needsPositionReset reports drift.
     */
    private void keepAt(BlockPos target) {
        if (!level().isClientSide && shouldAutoResetPosition()) {
            if (this.tickCount % 100 == 0 && needsPositionReset(target)) {
                resetPosition(target);
            }
        }
    }
}
