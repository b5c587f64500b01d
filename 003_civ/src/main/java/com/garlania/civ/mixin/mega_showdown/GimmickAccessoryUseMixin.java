/*
 * Checks use on five gimmick accessory item classes at its head, only on the server. It refuses
 * the use when CIVAccessoryRestrictions.canEquip rejects the stack held in the triggering hand.
 * When the check passes, or on the client, the item's own use logic runs unchanged.
 */
package com.garlania.civ.mixin.mega_showdown;

import com.github.yajatkaul.mega_showdown.item.custom.gimmick.MegaBracelet;
import com.github.yajatkaul.mega_showdown.item.custom.gimmick.OmniRing;
import com.github.yajatkaul.mega_showdown.item.custom.gimmick.TeraOrb;
import com.github.yajatkaul.mega_showdown.item.custom.gimmick.ZRing;
import com.github.yajatkaul.mega_showdown.item.custom.tera.LikosPendant;
import com.garlania.civ.integration.CIVAccessoryRestrictions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {
        MegaBracelet.class,
        OmniRing.class,
        TeraOrb.class,
        ZRing.class,
        LikosPendant.class
}, remap = false)
public abstract class GimmickAccessoryUseMixin {

    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void civ$enforceStoryEquipRestriction(Level level, Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        // Client-side calls and non-server players fall through to the original use, because
        // canEquip needs a ServerPlayer and the server decides the outcome.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // The stack comes from the hand that triggered use, so an off-hand use checks the off-hand
        // item.
        ItemStack stack = player.getItemInHand(hand);
        if (!CIVAccessoryRestrictions.canEquip(serverPlayer, stack)) {
            // fail hands back the same stack, so nothing is consumed, and setting the return value
            // at HEAD means the original use body does not run.
            cir.setReturnValue(InteractionResultHolder.fail(stack));
        }
    }
}
