/*
 * Xiao Yao NPC on the final island whose dialogue comes from the ground gym chapter setup. It does
 * not override tick, so it adds no repositioning of its own. Talking needs the per-player display
 * flag. Server players are also blocked while a dialogue transition is pending. The maximum
 * dialogue distance is raised to 64.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class XiaoYao9Entity extends CIVNPCEntity implements XiaoYaoNpc {

    public XiaoYao9Entity(EntityType<? extends XiaoYao9Entity> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.xiao_yao");
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVGroundGymChapterSetup.getIslandXiaoDialogueId(player);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // A player that is not a ServerPlayer makes the negated instanceof true, so it skips the
        // transition check. A server player passes only when no transition is pending.
        return CIVPlayerDataManager.displayXiaoYao9FinalIsland.get(player)
                && (!(player instanceof ServerPlayer serverPlayer) || !CIVGroundGymChapterSetup.isDialogueTransitionPending(serverPlayer))
                && super.canDialogueWith(player);
    }

    @Override
    public double getMaxDialogueDistance() {
        // This widens the range at which dialogue is allowed to 64, replacing the base value.
        return 64;
    }
}
