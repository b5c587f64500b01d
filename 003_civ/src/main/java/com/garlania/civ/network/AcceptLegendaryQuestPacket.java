/*
 * Client-to-server request to accept a legendary quest, carrying only the quest id as a UTF-8
 * string. The server hands the id to the legendary-quest setup together with the sending player.
 */
package com.garlania.civ.network;

import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AcceptLegendaryQuestPacket(String questId) implements CustomPacketPayload {

    public static final Type<AcceptLegendaryQuestPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "accept_legendary_quest"));

    /**
     * Single-field codec that writes and reads the id string, then rebuilds the record through its
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AcceptLegendaryQuestPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            AcceptLegendaryQuestPacket::questId,
            AcceptLegendaryQuestPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(AcceptLegendaryQuestPacket packet, IPayloadContext context) {
        // Deferred to the main server thread, because payload handling can run on the network
        // thread and quest state belongs to the game thread.
        context.enqueueWork(() -> {
            // The request is ignored when the context holds no server-side player.
            if (context.player() instanceof ServerPlayer player) {
                CIVLegendaryQuestSetup.handleAcceptRequest(player, packet.questId());
            }
        });
    }
}
