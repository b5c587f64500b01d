/*
 * Registers both payloads. Allocation requests from clients are run on the game thread by
 * EvPoolServerHandler, and pool totals from the server are stored in ClientEvPoolState.pool on
 * clients. The sync payload type registered here is what EvPool.sync sends.
 */
package syvinia.minecraft.mod.cobbleeffortvr.net;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import syvinia.minecraft.mod.cobbleeffortvr.client.ClientEvPoolState;
import syvinia.minecraft.mod.cobbleeffortvr.server.EvPoolServerHandler;

public final class EvPoolNetwork {

    private EvPoolNetwork() {}

    public static void register() {
        NetworkManager.registerReceiver(
                NetworkManager.c2s(),
                EvAllocatePacket.TYPE,
                EvAllocatePacket.STREAM_CODEC,
                (packet, context) -> context.queue(() -> {
                    Player player = context.getPlayer();
                    // The handler and EvPool take a ServerPlayer, so a sender of any other Player
                    // type is dropped.
                    if (player instanceof ServerPlayer serverPlayer) {
                        EvPoolServerHandler.handleAllocate(packet, serverPlayer);
                    }
                }));

        if (Platform.getEnvironment() == Env.CLIENT) {
            NetworkManager.registerReceiver(
                    NetworkManager.s2c(),
                    EvPoolSyncPacket.TYPE,
                    EvPoolSyncPacket.STREAM_CODEC,
                    (packet, context) -> context.queue(() -> ClientEvPoolState.pool = packet.points()));
        } else {
            // A dedicated server has no receiver but still registers the payload type so
            // EvPool.sync can encode and send it.
            NetworkManager.registerS2CPayloadType(EvPoolSyncPacket.TYPE, EvPoolSyncPacket.STREAM_CODEC);
        }
    }
}
