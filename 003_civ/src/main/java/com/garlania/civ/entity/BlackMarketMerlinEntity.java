/*
 * Merlin NPC gated by a per-player flag. canDialogueWith needs a server player whose
 * displayBlackMarketMerlinLapilazCity flag is set, and then passes the superclass check. Starting
 * a dialogue first lets the ice gym chapter setup handle the interaction; normal dialogue opens
 * only when that returns false. The dialogue id also comes from that setup.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Black-market Merlin NPC in Lapilaz City.
 * <p>
 * Only available for dialogue once the player's display flag for it is set; interactions
 * are first offered to the ice gym chapter setup.
 */
public final class BlackMarketMerlinEntity extends CIVNPCEntity {
    public BlackMarketMerlinEntity(EntityType<? extends BlackMarketMerlinEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.merlin");
    }

    @Override
    public Component getDialogueDisplayName() {
        return getTypeName();
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        return CIVIceGymChapterSetup.getBlackMarketMerlinDialogueId(player);
    }

    @Override
    public void startDialogueWith(ServerPlayer player) {
        // A true result means the chapter setup consumed the interaction, so the default dialogue
        // is not opened on top of it.
        if (CIVIceGymChapterSetup.handleBlackMarketActorInteraction(player)) {
            return;
        }
        super.startDialogueWith(player);
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && CIVPlayerDataManager.displayBlackMarketMerlinLapilazCity.get(serverPlayer)
                && super.canDialogueWith(player);
    }

    @Override
    public void tick() {
        super.tick();
        // Checked every 100 ticks on the server. A ZERO WorldUtils position counts as unset and
        // disables the reset.
        if (!this.level().isClientSide && this.shouldAutoResetPosition()
                && this.tickCount % 100 == 0
                && !WorldUtils.blackMarketMerlinLapilazCity.equals(BlockPos.ZERO)
                && this.needsPositionReset(WorldUtils.blackMarketMerlinLapilazCity)) {
            this.resetPosition(WorldUtils.blackMarketMerlinLapilazCity);
        }
    }
}
