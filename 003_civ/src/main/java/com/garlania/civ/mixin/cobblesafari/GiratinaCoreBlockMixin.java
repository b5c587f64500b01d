/*
 * Hooks every return of the core block's static red chain fragment helper, so quest progress
 * follows the helper's own outcome rather than recomputing it. On the server, a CONSUME result
 * hands the player to CIVHoopaDungeonSideQuestSetup.completeGiratinaCoreTrade.
 */
package com.garlania.civ.mixin.cobblesafari;

import com.garlania.civ.quest.sidequest.CIVHoopaDungeonSideQuestSetup;

import maxigregrze.cobblesafari.block.distortion.GiratinaCoreBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 红锁碎片成功用于 Giratina 核心后，完成对应的支线交易
 */
@Mixin(value = GiratinaCoreBlock.class, remap = false)
public abstract class GiratinaCoreBlockMixin {
    @Inject(method = "tryUseRedchainFragmentOnCore", at = @At("RETURN"))
    private static void civ$completeDistortionQuest(ItemStack stack, Level level, BlockPos pos, Player player, CallbackInfoReturnable<ItemInteractionResult> cir) {
        // CONSUME is taken as the success signal. Any other result, the client side, or a player
        // that is not a ServerPlayer leaves the quest untouched. The check runs after the helper
        // has finished its own changes.
        if (!level.isClientSide() && cir.getReturnValue() == ItemInteractionResult.CONSUME && player instanceof ServerPlayer serverPlayer) {
            CIVHoopaDungeonSideQuestSetup.completeGiratinaCoreTrade(serverPlayer);
        }
    }
}
