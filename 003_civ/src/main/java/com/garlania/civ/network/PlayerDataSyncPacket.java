/*
 * Sends the player's whole data attachment to the client as one NBT compound, and the client loads
 * it into its own copy of the attachment. After loading, the handler asks the level to re-render
 * the block at the research institute position from WorldUtils, so that block is redrawn once the
 * data has changed. The tag's layout is whatever CIVPlayerData serializes and deserializes.
 */
package com.garlania.civ.network;

import com.garlania.civ.data.CIVAttachments;
import com.garlania.civ.data.player.CIVPlayerData;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerDataSyncPacket(CompoundTag data) implements CustomPacketPayload {
    public static final Type<PlayerDataSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "player_data_sync"));

    /**
     * The payload is a single compound tag, so any field added to the player data travels without
     * changing this codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerDataSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG,
                    PlayerDataSyncPacket::data,
                    PlayerDataSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(PlayerDataSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // When the client has no player, the update is dropped, not kept for later.
            Player player = context.player();
            if (player != null) {
                CIVPlayerData playerData = player.getData(CIVAttachments.PLAYER_DATA.get());
                // The data is loaded before the block update so the re-render already sees the new
                // values.
                playerData.deserializeNBT(packet.data);
                BlockPos pos = WorldUtils.pokemonBoxResearchInstitute;
                BlockState state = player.level().getBlockState(pos);
                // UPDATE_IMMEDIATE requests an immediate re-render. Because the old and new states
                // are the same, nothing else changes.
                player.level().sendBlockUpdated(pos, state, state, Block.UPDATE_IMMEDIATE);
            }
        });
    }
}
