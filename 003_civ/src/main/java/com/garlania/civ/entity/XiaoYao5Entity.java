/*
 * Server-side Xiao Yao NPC placed in Lapilaz City for chapter 1's shadow incident. It gives the
 * incident briefing dialogue during the briefing phase and the after-battle dialogue during the
 * result phase. In all other phases it offers nothing. Talking also needs the per-player display
 * flag, and keepAt holds the NPC at its city position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class XiaoYao5Entity extends CIVNPCEntity implements XiaoYaoNpc {

    public XiaoYao5Entity(EntityType<? extends XiaoYao5Entity> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.xiao_yao");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // The briefing phase is checked before the result phase, so if both report active, the
        // incident dialogue is chosen.
        if (CIVChapter1Setup.isShadowBriefingPhaseActive(player)) {
            return CIVChapter1Setup.XIAOYAO5_INCIDENT_DIALOGUE;
        }
        if (CIVChapter1Setup.isShadowResultPhaseActive(player)) {
            return CIVChapter1Setup.XIAOYAO5_AFTER_BATTLE_DIALOGUE;
        }
        return null;
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayXiaoYao5LapilazCity.get(player) && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();
        // keepAt is called every tick, but it applies the server-side and 100-tick gating itself.
        keepAt(WorldUtils.xiaoYao1LapilazCity);
    }

    /**
     * The NPC is moved to target only on the server, when auto-reset is on, on every hundredth
     * tick, and when needsPositionReset(target) is true.
     */
    private void keepAt(BlockPos target) {
        if (!this.level().isClientSide && shouldAutoResetPosition() && this.tickCount % 100 == 0 && needsPositionReset(target)) {
            resetPosition(target);
        }
    }
}
