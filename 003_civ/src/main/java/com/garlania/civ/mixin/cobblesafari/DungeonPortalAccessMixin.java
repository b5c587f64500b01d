/*
 * Runs at the head of the dungeon portal's no-item use and acts only on the server, for portals in
 * the Lapilaz city dimension. A player without the receivedGroundGymRewards flag gets an
 * action-bar message and FAIL, which cancels the original use. For a player with the flag, the
 * original use still runs afterwards. Before it does, a creative portal's block entity is set to
 * auto-renew and re-registered with PortalSpawnManager if its id has no active entry.
 */
package com.garlania.civ.mixin.cobblesafari;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.worldgen.CIVDimensions;

import maxigregrze.cobblesafari.block.dungeon.CreativeDungeonPortalBlock;
import maxigregrze.cobblesafari.block.dungeon.DungeonPortalBlock;
import maxigregrze.cobblesafari.block.dungeon.DungeonPortalBlockEntity;
import maxigregrze.cobblesafari.dungeon.PortalSpawnManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lapilaz 城中的传送门需先领取地面道馆奖励才能使用；创造版传送门会开启自动刷新，并在未登记时重新登记
 */
@Mixin(value = DungeonPortalBlock.class, remap = false)
public abstract class DungeonPortalAccessMixin {
    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void civ$requireFiveBadges(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        // The ServerLevel and ServerPlayer patterns exclude the client side and bind typed values
        // for use below. Portals in other dimensions fall straight through to the original method.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer && CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(level.dimension())) {
            if (!CIVPlayerDataManager.receivedGroundGymRewards.get(serverPlayer)) {
                serverPlayer.sendSystemMessage(Component.translatable("msg.incandescentveritycore.hoopa_portal.five_badges_required"), true);
                // FAIL set through cir cancels useWithoutItem, so the portal's own use logic is
                // skipped.
                cir.setReturnValue(InteractionResult.FAIL);
            } else if (state.getBlock() instanceof CreativeDungeonPortalBlock && level.getBlockEntity(pos) instanceof DungeonPortalBlockEntity portal) {
                // The flag is written only when it is off, so repeated clicks leave an already
                // renewing portal as it is.
                if (!portal.isAutoRenewPortal()) {
                    portal.setAutoRenewPortal(true);
                }
                // A null lookup by the portal's id means the manager holds no active entry for it,
                // so it is registered again at this position. No return value is set, so the
                // original use runs after this.
                if (PortalSpawnManager.getActivePortalById(portal.getPortalId()) == null) {
                    PortalSpawnManager.registerCreativePortal(serverLevel, pos);
                }
            }
        }
    }
}
