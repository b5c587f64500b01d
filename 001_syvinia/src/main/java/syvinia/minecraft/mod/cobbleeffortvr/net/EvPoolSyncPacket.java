/*
 * Server-to-client message carrying a player's unspent pool total; EvPool.sync builds it and the
 * client receiver copies points into ClientEvPoolState.pool.
 */
package syvinia.minecraft.mod.cobbleeffortvr.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EvPoolSyncPacket(int points) implements CustomPacketPayload {
    public static final Type<EvPoolSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobbleeffortvr", "ev_pool_sync"));

    /**
     * Encoded as a single VarInt, so totals up to 127 take one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EvPoolSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, EvPoolSyncPacket::points,
                    EvPoolSyncPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
