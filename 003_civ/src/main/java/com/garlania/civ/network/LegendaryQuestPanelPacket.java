/*
 * Carries three lists of quest id strings from the server to the client and hands them to the
 * legendary quest screen. The codec writes the lists in the order active, completed, unlocked and
 * decodes them straight into the canonical constructor in that same order. Swapping two codec
 * entries would silently swap the lists on the client. The handler does no work of its own beyond
 * passing the three lists on.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.quest.LegendaryQuestScreen;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LegendaryQuestPanelPacket(List<String> activeQuestIds, List<String> completedQuestIds, List<String> unlockedQuestIds) implements CustomPacketPayload {
    public static final Type<LegendaryQuestPanelPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "legendary_quest_panel"));

    /**
     * ByteBufCodecs.list(128) caps each list at 128 entries. A list longer than that makes
     * encoding or decoding fail instead of being cut short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LegendaryQuestPanelPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(128)), LegendaryQuestPanelPacket::activeQuestIds,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(128)), LegendaryQuestPanelPacket::completedQuestIds,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(128)), LegendaryQuestPanelPacket::unlockedQuestIds,
                    LegendaryQuestPanelPacket::new
            );

    /**
     * Each list is replaced by an unmodifiable copy, so the caller changing its lists afterwards
     * does not change the packet. List.copyOf throws on a null list or a null element, so every id
     * must be non-null.
     */
    public LegendaryQuestPanelPacket {
        activeQuestIds = List.copyOf(activeQuestIds);
        completedQuestIds = List.copyOf(completedQuestIds);
        unlockedQuestIds = List.copyOf(unlockedQuestIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs the update on the client main thread rather than the network thread, so the
     * screen's state is only touched there.
     */
    public static void handleClient(LegendaryQuestPanelPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> LegendaryQuestScreen.receiveStates(packet.activeQuestIds(), packet.completedQuestIds(), packet.unlockedQuestIds()));
    }
}
