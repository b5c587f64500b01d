/*
 * Asks the client to play an expression on an NPC that is identified both by its network entity id
 * and its UUID. The server side builds the packet with of, which turns the expression into its
 * enum ordinal. The client turns that number back with fromNetworkId and passes all three values
 * to the emote requester on the main thread.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.quark.CIVQuarkNpcEmotes;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.npc.emote.CIVNpcExpression;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NpcEmotePacket(int entityId, UUID entityUuid, int expressionId) implements CustomPacketPayload {
    public static final Type<NpcEmotePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "npc_emote"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcEmotePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NpcEmotePacket::entityId,
            UUIDUtil.STREAM_CODEC, NpcEmotePacket::entityUuid,
            ByteBufCodecs.VAR_INT, NpcEmotePacket::expressionId,
            NpcEmotePacket::new
    );

    /**
     * The enum ordinal is the wire form of the expression, so the constant order of
     * CIVNpcExpression must be the same on both ends. Reordering or inserting constants changes
     * which expression a given number means.
     */
    public static NpcEmotePacket of(CIVNPCEntity npc, CIVNpcExpression expression) {
        return new NpcEmotePacket(npc.getId(), npc.getUUID(), expression.ordinal());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The ordinal is decoded before the request is made. Whatever fromNetworkId returns for a
     * number it does not know is passed on as is.
     */
    public static void handleClient(NpcEmotePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> CIVQuarkNpcEmotes.request(
                packet.entityId(),
                packet.entityUuid(),
                CIVNpcExpression.fromNetworkId(packet.expressionId())
        ));
    }
}
