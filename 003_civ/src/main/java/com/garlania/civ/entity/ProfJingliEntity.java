/*
 * Professor NPC whose dialogue is resolved per player from three quest sources in priority order.
 * Conversation is gated by a per-player display flag. Unlike the other NPCs shown, it overrides no
 * tick logic, so it is not returned to a stored position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTeraPowerSideQuestSetup;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ProfJingliEntity extends CIVNPCEntity {

    public ProfJingliEntity(EntityType<? extends ProfJingliEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_jingli");
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The display flag and the parent check must both be true.
        return CIVPlayerDataManager.displayProfJingliLapilazCity.get(player) && super.canDialogueWith(player);
    }

    @Override
    public String getDialogueId(ServerPlayer serverPlayer) {
        // The legendary quest wins whenever it returns a non-null id. Otherwise a non-null daily
        // commission id is used, and the tera power side quest is the fallback. For example, with
        // no legendary id and no daily id, the tera power quest supplies the dialogue.
        String legendaryDialogue = CIVLegendaryQuestSetup.getJingliDialogueId(serverPlayer);
        if (legendaryDialogue != null) {
            return legendaryDialogue;
        }
        String dailyDialogue = CIVDailyCommissionSetup.getProfJingliDialogueId(serverPlayer);
        return dailyDialogue != null ? dailyDialogue : CIVTeraPowerSideQuestSetup.getDialogueId(serverPlayer);
    }
}
