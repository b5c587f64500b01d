/*
 * Tells the client that the level cap has risen and shows the unlock banner with the old and the
 * new cap. The two caps travel in declaration order as variable-length ints.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.levelcap.LevelCapUnlockBanner;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LevelCapUnlockedPacket(int previousCap, int currentCap) implements CustomPacketPayload {
    public static final Type<LevelCapUnlockedPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "level_cap_unlocked"));
    /**
     * VAR_INT spends 7 bits per byte, so small caps stay small on the wire. For example, a cap of
     * 50 takes one byte, 200 takes two, and any negative value takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LevelCapUnlockedPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, LevelCapUnlockedPacket::previousCap,
            ByteBufCodecs.VAR_INT, LevelCapUnlockedPacket::currentCap,
            LevelCapUnlockedPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The banner is shown from the queued task on the client main thread, not on the network
     * thread.
     */
    public static void handleClient(LevelCapUnlockedPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> LevelCapUnlockBanner.show(packet.previousCap(), packet.currentCap()));
    }
}
