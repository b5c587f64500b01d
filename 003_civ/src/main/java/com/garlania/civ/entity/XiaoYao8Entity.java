/*
 * Server-side Xiao Yao NPC stationed at a Lapilaz City restaurant during the ground gym chapter.
 * The dialogue id comes entirely from that chapter's setup. Talking needs the per-player display
 * flag and the base checks. On the server, every 100 ticks, the NPC is reset to its restaurant
 * position when one is set and a reset is needed.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class XiaoYao8Entity extends CIVNPCEntity implements XiaoYaoNpc {

    public XiaoYao8Entity(EntityType<? extends XiaoYao8Entity> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.xiao_yao");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // This passes through whatever the ground gym chapter returns for the restaurant
        // placement, null included.
        return CIVGroundGymChapterSetup.getRestaurantXiaoDialogueId(player);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayXiaoYao8LapilazCity.get(player) && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();
        BlockPos home = WorldUtils.xiaoYao3RestaurantLapilazCity;
        // home is null-checked first. If the restaurant position is unset, the NPC is never
        // repositioned and needsPositionReset never receives null.
        if (home != null && !this.level().isClientSide && shouldAutoResetPosition() && this.tickCount % 100 == 0 && needsPositionReset(home)) {
            resetPosition(home);
        }
    }
}
