/*
 * Takes over the smartphone's ender action on the client. A click plays the Pokédex click sound
 * and sends a packet asking the server to open the network menu. It also closes the current
 * screen. The action's own onClick body never runs.
 */
package com.garlania.civ.mixin.cobblemon_smartphone;

import com.cobblemon.mod.common.CobblemonSounds;
import com.nbp.cobblemon_smartphone.actions.EnderAction;
import com.wintercogs.beyonddimensions.client.gui.NetMenuType;
import com.wintercogs.beyonddimensions.network.packet.c2s.OpenNetGuiPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EnderAction.class, remap = false)
public abstract class EnderActionMixin {
    @Inject(method = "onClick", at = @At("HEAD"), cancellable = true)
    private void civ$openBeyondDimensionsNetwork(CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player there is nothing to play or send, but the original click is still
        // cancelled, so the click does nothing.
        if (player == null) {
            ci.cancel();
            return;
        }

        player.playSound(CobblemonSounds.POKEDEX_CLICK, 0.5F, 1.0F);
        PacketDistributor.sendToServer(new OpenNetGuiPacket("", NetMenuType.NET_MENU));
        Minecraft.getInstance().setScreen(null);
        // Cancelling at HEAD skips the whole original handler, so the packet above fully replaces
        // its behavior.
        ci.cancel();
    }
}
