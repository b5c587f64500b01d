// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Sends payloads. The only client is the one in this process: a payload to a player reaches it
 * when that player is the client's own; a payload to the server comes from the client's player.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getSingleplayerServer() == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        ServerPlayer sender = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());
        NetworkRegistry.deliver(NetworkRegistry.Direction.TO_SERVER, payload, sender);
        for (CustomPacketPayload more : payloads) NetworkRegistry.deliver(NetworkRegistry.Direction.TO_SERVER, more, sender);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !minecraft.player.getUUID().equals(player.getUUID())) return;
        NetworkRegistry.deliver(NetworkRegistry.Direction.TO_CLIENT, payload, minecraft.player);
        for (CustomPacketPayload more : payloads) NetworkRegistry.deliver(NetworkRegistry.Direction.TO_CLIENT, more, minecraft.player);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload, payloads);
    }

    /** Every player in the level tracks all its loaded chunks here. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendToPlayersInDimension(level, payload, payloads);
    }
}
