/*
 * Server-to-client trigger with no fields that makes the client start InnSleepOverlay.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.cinematic.InnSleepOverlay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record InnSleepTransitionPacket() implements CustomPacketPayload {
    public static final Type<InnSleepTransitionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "inn_sleep_transition"));
    /**
     * The unit codec sends no bytes; receiving the payload type alone is the signal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InnSleepTransitionPacket> STREAM_CODEC =
            StreamCodec.unit(new InnSleepTransitionPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(InnSleepTransitionPacket packet, IPayloadContext context) {
        // The method reference is queued to run on the client main thread instead of the network
        // thread that decoded the packet.
        context.enqueueWork(InnSleepOverlay::show);
    }
}
