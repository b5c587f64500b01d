/*
 * Client-to-server request to set one stat of one party Pokémon to an absolute EV value; the
 * server finds the Pokémon by UUID and the stat by its index into EvStats.ORDER.
 */
package syvinia.minecraft.mod.cobbleeffortvr.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EvAllocatePacket(UUID pokemonId, int statIndex, int target) implements CustomPacketPayload {
    public static final Type<EvAllocatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobbleeffortvr", "ev_allocate"));

    /**
     * Fields are written as UUID, stat index, target and read back in that order into the record
     * constructor, so both sides depend on this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EvAllocatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, EvAllocatePacket::pokemonId,
                    ByteBufCodecs.VAR_INT, EvAllocatePacket::statIndex,
                    ByteBufCodecs.VAR_INT, EvAllocatePacket::target,
                    EvAllocatePacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
