/*
 * Client-to-server request with no fields that makes the server call
 * CIVGuideCompletionRewards.claimPending for the player who sent it.
 */
package com.garlania.civ.network;

import com.garlania.civ.guide.CIVGuideCompletionRewards;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClaimGuideCompletionRewardsPacket() implements CustomPacketPayload {
    public static final Type<ClaimGuideCompletionRewardsPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "claim_guide_completion_rewards"));
    /**
     * StreamCodec.unit writes zero bytes and always decodes to the same instance. That works
     * because the record holds no state, so the packet's arrival is the whole message.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimGuideCompletionRewardsPacket> STREAM_CODEC =
            StreamCodec.unit(new ClaimGuideCompletionRewardsPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(ClaimGuideCompletionRewardsPacket packet, IPayloadContext context) {
        // Payload handlers run on the network thread, so the claim is queued onto the server
        // thread, where player data may be changed.
        context.enqueueWork(() -> {
            // A context player that is not a ServerPlayer makes the request drop silently.
            if (context.player() instanceof ServerPlayer player) {
                CIVGuideCompletionRewards.claimPending(player);
            }
        });
    }
}
