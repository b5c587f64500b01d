/*
 * Server-to-client notice naming a quest by resource location. The client shows a tracking toast
 * for that quest.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.quest.AutoQuestTrackingToast;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AutoQuestTrackingPacket(ResourceLocation questId) implements CustomPacketPayload {

    public static final Type<AutoQuestTrackingPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "auto_quest_tracking"));

    /**
     * Encoded with the vanilla resource-location codec as one namespace:path value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoQuestTrackingPacket> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC,
            AutoQuestTrackingPacket::questId,
            AutoQuestTrackingPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(AutoQuestTrackingPacket packet, IPayloadContext context) {
        // The toast is shown on the client main thread through enqueueWork.
        context.enqueueWork(() -> AutoQuestTrackingToast.show(packet.questId()));
    }
}
