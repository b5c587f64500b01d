/*
 * Server-to-client sync of one named boolean in the player's data attachment. When the key is the
 * briefcase-starter flag, the client also asks for a re-render of the block at a fixed
 * research-institute position.
 */
package com.garlania.civ.network;

import com.garlania.civ.data.CIVAttachments;
import com.garlania.civ.data.player.CIVPlayerData;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BoolDataSyncPacket(String key, boolean value) implements CustomPacketPayload {
    public static final Type<BoolDataSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "bool_data_sync"));
    /**
     * The key string is encoded first, then the boolean. Any key is accepted and stored as sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BoolDataSyncPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            BoolDataSyncPacket::key,
            ByteBufCodecs.BOOL,
            BoolDataSyncPacket::value,
            BoolDataSyncPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(BoolDataSyncPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // With no player in the context, the value is dropped rather than kept for later.
            Player player = context.player();
            if (player != null) {
                // Only the client-side copy of the player's attachment is updated, and nothing is
                // sent back.
                CIVPlayerData data = player.getData(CIVAttachments.PLAYER_DATA.get());
                data.putBoolean(packet.key, packet.value);
                // Compared by key string, so only the briefcase-starter flag leads to the block
                // refresh. Every other key stops after being stored.
                if (CIVPlayerDataManager.briefcaseStarterChosen.getKey().equals(packet.key)) {
                    Level level = player.level();
                    // The position is fixed and is not part of the packet. The block state is read
                    // from the client's own level there.
                    BlockPos pos = WorldUtils.pokemonBoxResearchInstitute;
                    // Reading the current state lets the update below pass identical old and new
                    // states.
                    BlockState state = level.getBlockState(pos);
                    // Old and new state are the same, so nothing changes in the world.
                    // UPDATE_IMMEDIATE only forces the client to re-render the block on the main
                    // thread.
                    level.sendBlockUpdated(pos, state, state, Block.UPDATE_IMMEDIATE);
                }
            }
        });
    }
}
