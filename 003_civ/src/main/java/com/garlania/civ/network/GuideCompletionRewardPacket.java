/*
 * Server-to-client notice that carries a completed-guide count, a reward amount and the titles of
 * the completed guides, which the client shows through GuideCompletionRewardOverlay.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.guide.GuideCompletionRewardOverlay;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GuideCompletionRewardPacket(int completedCount, int amount, List<Component> guideTitles) implements CustomPacketPayload {
    public static final Type<GuideCompletionRewardPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "guide_completion_reward"));
    /**
     * Fields are written in declaration order: two VarInts, then the titles as a length-prefixed
     * list of chat components. ByteBufCodecs.list(256) caps that list at 256 entries, and a longer
     * list makes encoding or decoding throw instead of being truncated.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GuideCompletionRewardPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, GuideCompletionRewardPacket::completedCount,
                    ByteBufCodecs.VAR_INT, GuideCompletionRewardPacket::amount,
                    ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(256)), GuideCompletionRewardPacket::guideTitles,
                    GuideCompletionRewardPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(GuideCompletionRewardPacket packet, IPayloadContext context) {
        // The overlay is touched only on the client main thread, hence enqueueWork; the three
        // values are passed through unchanged.
        context.enqueueWork(() -> GuideCompletionRewardOverlay.show(
                packet.completedCount(), packet.amount(), packet.guideTitles()));
    }
}
