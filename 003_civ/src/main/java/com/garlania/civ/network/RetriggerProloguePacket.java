/*
 * An empty client-to-server request that restarts the prologue dialogue for the player who sent
 * it. The handler only checks that the sender is a server player before starting the dialogue.
 */
package com.garlania.civ.network;

import com.garlania.civ.quest.prologue.CIVPrologueSetup;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RetriggerProloguePacket() implements CustomPacketPayload {
    public static final Type<RetriggerProloguePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "retrigger_prologue"));

    /**
     * A unit codec writes nothing and decodes to this shared instance, which is enough because the
     * record has no fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RetriggerProloguePacket> STREAM_CODEC =
            StreamCodec.unit(new RetriggerProloguePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(RetriggerProloguePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Senders that are not server players are ignored. The dialogue is started on the
            // server main thread.
            if (context.player() instanceof ServerPlayer serverPlayer) {
                CIVPrologueSetup.startPrologueDialogue(serverPlayer);
            }
        });
    }
}
