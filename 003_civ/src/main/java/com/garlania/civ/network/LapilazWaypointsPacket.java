/*
 * Server-to-client update that carries a revision number and a flag saying whether the player is
 * in Lapilaz; the client hands the flag to LapilazWaypointClient.schedule.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.map.LapilazWaypointClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LapilazWaypointsPacket(int revision, boolean inLapilaz) implements CustomPacketPayload {
    public static final int CURRENT_REVISION = 4;
    public static final Type<LapilazWaypointsPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "lapilaz_waypoints"));
    /**
     * Encoded as a VarInt revision followed by one boolean, in that order, so both sides must keep
     * this field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LapilazWaypointsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, LapilazWaypointsPacket::revision,
                    ByteBufCodecs.BOOL, LapilazWaypointsPacket::inLapilaz,
                    LapilazWaypointsPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(LapilazWaypointsPacket packet, IPayloadContext context) {
        // schedule is called with the flag on the client main thread via enqueueWork, after
        // decoding has finished on the network thread.
        context.enqueueWork(() -> LapilazWaypointClient.schedule(packet.inLapilaz()));
    }
}
