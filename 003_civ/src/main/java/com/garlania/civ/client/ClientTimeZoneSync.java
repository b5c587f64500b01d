/*
 * Each time the client logs in to a server, it sends the machine's default time zone ID, such as
 * "Europe/Paris", to the server in a PlayerTimeZonePacket. The server can then work out local
 * times for that player.
 */
package com.garlania.civ.client;

import com.garlania.civ.network.PlayerTimeZonePacket;

import java.time.ZoneId;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "incandescentveritycore", value = Dist.CLIENT)
public final class ClientTimeZoneSync {
    private ClientTimeZoneSync() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        PacketDistributor.sendToServer(new PlayerTimeZonePacket(ZoneId.systemDefault().getId()));
    }
}
