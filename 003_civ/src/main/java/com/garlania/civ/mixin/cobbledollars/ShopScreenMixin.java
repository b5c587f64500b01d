/*
 * Rewrites the amount argument of the BuyPacket built in the shop screen's buy method before the
 * packet is constructed, so the client never requests more than it can obtain.
 */
package com.garlania.civ.mixin.cobbledollars;

import fr.harmex.cobbledollars.common.api.shop.Offer;
import fr.harmex.cobbledollars.common.client.gui.screen.ShopScreen;
import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(value = ShopScreen.class, remap = false)
public abstract class ShopScreenMixin {

    /**
     * Caps the amount sent in the buy packet to what the player can obtain
     * and, when the offer has a limited stock, to that stock.
     */
    @ModifyArgs(
            method = "buy",
            at = @At(
                    value = "INVOKE",
                    target = "Lfr/harmex/cobbledollars/common/network/packets/c2s/BuyPacket;<init>(Lfr/harmex/cobbledollars/common/api/shop/Offer;IIIIZLjava/util/UUID;)V"
            )
    )
    private void civ$clampPacketAmount(Args args) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        // Argument 0 is the offer, 3 is the index of the bought item within it and 4 is the
        // requested amount; an out-of-range index leaves all arguments unchanged.
        Offer offer = args.get(0);
        int itemIndex = args.get(3);
        if (itemIndex < 0 || itemIndex >= offer.getItems().size()) return;

        ItemStack item = offer.getItems().get(itemIndex);
        int requested = Math.max(0, (Integer) args.get(4));
        int obtainable = PlayerExtensionKt.getMaxAmountObtainable(player, item);
        int amount = Math.min(requested, obtainable);
        // A negative stock skips the stock cap. Example: requested 64, obtainable 40 and stock 10
        // give min(64, 40) = 40, then min(40, 10) = 10.
        if (offer.getStock() >= 0) {
            amount = Math.min(amount, offer.getStock());
        }
        args.set(4, amount);
    }
}
