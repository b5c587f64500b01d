/*
 * Server-to-client switch that turns the legendary crisis weather on or off on the client through
 * LegendaryCrisisWeatherClient.setActive.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.quest.LegendaryCrisisWeatherClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LegendaryCrisisWeatherPacket(boolean active) implements CustomPacketPayload {
    public static final Type<LegendaryCrisisWeatherPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "legendary_crisis_weather"));
    /**
     * A single boolean goes on the wire. It carries the desired state rather than a toggle, so a
     * repeated packet leaves the client in the state the server last sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LegendaryCrisisWeatherPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, LegendaryCrisisWeatherPacket::active, LegendaryCrisisWeatherPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(LegendaryCrisisWeatherPacket packet, IPayloadContext context) {
        // enqueueWork moves the setActive call off the network thread and onto the client main
        // thread.
        context.enqueueWork(() -> LegendaryCrisisWeatherClient.setActive(packet.active()));
    }
}
