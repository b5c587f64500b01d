/*
 * Server-to-client notice that an adventure quest was accepted. The client shows an overlay with
 * the title and description it was sent.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.quest.AdventureQuestAcceptedOverlay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AdventureQuestAcceptedPacket(Component title, Component description) implements CustomPacketPayload {

    public static final Type<AdventureQuestAcceptedPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "adventure_quest_accepted"));

    /**
     * Both text components use the vanilla component stream codec in title-then-description order.
     * Encoder and decoder share this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdventureQuestAcceptedPacket> STREAM_CODEC = StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC, AdventureQuestAcceptedPacket::title,
            ComponentSerialization.STREAM_CODEC, AdventureQuestAcceptedPacket::description,
            AdventureQuestAcceptedPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(AdventureQuestAcceptedPacket packet, IPayloadContext context) {
        // The overlay is shown on the client main thread, because client rendering state should
        // not be touched from the network thread.
        context.enqueueWork(() -> AdventureQuestAcceptedOverlay.show(packet.title(), packet.description()));
    }
}
