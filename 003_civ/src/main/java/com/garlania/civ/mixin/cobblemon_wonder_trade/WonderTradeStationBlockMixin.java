/*
 * Gates the wonder trade station's no-item use on a per-player flag read from
 * CIVPlayerDataManager. Players with the flag get the block's normal behavior. For other players,
 * the server sends an action-bar message and the use ends before the block's own code runs.
 */
package com.garlania.civ.mixin.cobblemon_wonder_trade;

import com.garlania.civ.data.player.CIVPlayerDataManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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

import wonder.trade.block.WonderTradeStationBlock;

@Mixin(value = WonderTradeStationBlock.class, remap = false)
public abstract class WonderTradeStationBlockMixin {
    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true, remap = false)
    private void civ$requireFirstBadge(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult, CallbackInfoReturnable<InteractionResult> cir) {
        // When the flag is set, returning without touching cir lets the original useWithoutItem
        // run unchanged.
        if (CIVPlayerDataManager.canUseWonderTrade.get(player)) {
            return;
        }

        // Only the server sends the message; the client-side call for the same click skips this
        // step.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(Component.translatable("msg.incandescentveritycore.wonder_trade_locked"), true);
        }

        // Setting a return value at HEAD cancels the original method. sidedSuccess gives SUCCESS
        // on the client and CONSUME on the server, so the click counts as handled while the
        // station's own handling is skipped.
        cir.setReturnValue(InteractionResult.sidedSuccess(level.isClientSide()));
    }
}
