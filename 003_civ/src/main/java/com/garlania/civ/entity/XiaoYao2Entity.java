/*
 * Server-side Xiao Yao NPC for the prologue continuation. It offers the meeting dialogue and is
 * pinned to a second research-institute position. The per-player display flag and the base-class
 * checks decide whether talking is allowed. The meet_xiaoyao2 phase decides which dialogue id is
 * returned. On the server, every 100 ticks, the NPC is reset to its stored position when the base
 * class reports that a reset is needed.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.prologue.CIVPrologueContinuationSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class XiaoYao2Entity extends CIVNPCEntity implements XiaoYaoNpc {
    private static final String TRANSLATION_KEY = "entity.incandescentveritycore.xiao_yao";

    public XiaoYao2Entity(EntityType<? extends XiaoYao2Entity> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable(TRANSLATION_KEY);
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // This returns xiaoyao2_meet only while the meet_xiaoyao2 phase is active and null at all
        // other times.
        return CIVPrologueContinuationSetup.isMeetXiaoYaoPhaseActive(player, "meet_xiaoyao2")
                ? "incandescentveritycore:xiaoyao2_meet" : null;
    }

    @Override
    public void tick() {
        super.tick();
        // The reset check runs only on the server and only on every hundredth tick, which keeps it
        // off most ticks.
        if (!this.level().isClientSide && shouldAutoResetPosition() && this.tickCount % 100 == 0 && needsPositionReset(WorldUtils.xiaoYao2ResearchInstitute)) {
            resetPosition(WorldUtils.xiaoYao2ResearchInstitute);
        }
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // The base dialogue checks are reached only when this placement is displayed for the
        // player.
        return CIVPlayerDataManager.displayXiaoYao2ResearchInstitute.get(player) && super.canDialogueWith(player);
    }
}
