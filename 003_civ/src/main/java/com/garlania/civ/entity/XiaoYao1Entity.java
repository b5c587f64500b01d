/*
 * Server-side Xiao Yao NPC that offers one optional prologue dialogue and stays at a fixed
 * research-institute position. Talking needs two things: the player's per-player display flag for
 * this placement and the checks in CIVNPCEntity. The dialogue id exists only while the optional
 * phase is active. Every 100 ticks the server may move the NPC back to its position, using the
 * base class's reset checks.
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

public class XiaoYao1Entity extends CIVNPCEntity implements XiaoYaoNpc {
    private static final String TRANSLATION_KEY = "entity.incandescentveritycore.xiao_yao";

    public XiaoYao1Entity(EntityType<? extends XiaoYao1Entity> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable(TRANSLATION_KEY);
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // Outside the talk_xiaoyao_optional phase this returns null, so no dialogue id is offered.
        return CIVPrologueSetup.isPhaseActive(player, "talk_xiaoyao_optional") ? "incandescentveritycore:talk_xiaoyao" : null;
    }

    @Override
    public void tick() {
        super.tick();
        // The client-side guard keeps repositioning on the server. tickCount % 100 runs the check
        // only on ticks 0, 100, 200 and so on.
        if (!this.level().isClientSide && shouldAutoResetPosition() && this.tickCount % 100 == 0 && needsPositionReset(WorldUtils.xiaoYao1ResearchInstitute)) {
            resetPosition(WorldUtils.xiaoYao1ResearchInstitute);
        }
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The display flag is tested first, so the base checks run only when the flag is true.
        return CIVPlayerDataManager.displayXiaoYao1ResearchInstitute.get(player) && super.canDialogueWith(player);
    }
}
