/*
 * Server-side Xiao Yao NPC in Lapilaz City tied to the nurse-request side quest. While that quest
 * is active it offers the waiting dialogue, and otherwise no dialogue. Talking needs the
 * per-player display flag as well as the base checks. Every 100 ticks the server may reset the NPC
 * to its stored city position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class XiaoYao7Entity extends CIVNPCEntity implements XiaoYaoNpc {

    public XiaoYao7Entity(EntityType<? extends XiaoYao7Entity> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.xiao_yao");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // While the quest is active this returns XIAOYAO_WAIT_DIALOGUE, and null once the quest is
        // no longer active.
        return CIVNurseRequestSideQuestSetup.isQuestActive(player) ? CIVNurseRequestSideQuestSetup.XIAOYAO_WAIT_DIALOGUE : null;
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The player's display flag must be set before the base dialogue checks are consulted.
        return CIVPlayerDataManager.displayXiaoYao7LapilazCity.get(player) && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();
        // The position is fetched and tested only on server ticks that are multiples of 100 and
        // when auto-reset is enabled.
        if (!this.level().isClientSide && shouldAutoResetPosition() && this.tickCount % 100 == 0) {
            BlockPos pos = WorldUtils.xiaoYao2LapilazCity;
            if (needsPositionReset(pos)) {
                resetPosition(pos);
            }
        }
    }
}
