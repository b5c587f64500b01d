/*
 * Drops incoming mega evolution packets from players who may not use that gimmick. handle is
 * cancelled at its head when the sender is a ServerPlayer and canUseGimmick rejects
 * MEGA_EVOLUTION. This blocks requests sent directly over the network even when the battle turn
 * check is bypassed.
 */
package com.garlania.civ.mixin.mega_showdown;

import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.github.yajatkaul.mega_showdown.networking.server.handler.MegaEvoHandler;
import com.github.yajatkaul.mega_showdown.networking.server.packet.MegaEvoPacket;
import com.garlania.civ.integration.CIVAccessoryRestrictions;

import dev.architectury.networking.NetworkManager;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MegaEvoHandler.class, remap = false)
public abstract class MegaEvoHandlerMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private static void civ$enforceStoryMegaRestriction(MegaEvoPacket message, NetworkManager.PacketContext context, CallbackInfo ci) {
        // If getPlayer is not a ServerPlayer the packet is handled normally; on cancel nothing in
        // handle runs.
        if (context.getPlayer() instanceof ServerPlayer player && !CIVAccessoryRestrictions.canUseGimmick(player, ShowdownMoveset.Gimmick.MEGA_EVOLUTION)) {
            ci.cancel();
        }
    }
}
