/*
 * An empty server-to-client signal that opens the union screen of the online-feature PC. The
 * handler calls the block's static screen opener with the UNION kind.
 */
package com.garlania.civ.network;

import maxigregrze.cobblesafari.block.misc.OnlineFeaturePcBlock;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenBattleTowerUnionPacket() implements CustomPacketPayload {
    public static final Type<OpenBattleTowerUnionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "open_battle_tower_union"));

    /**
     * StreamCodec.unit writes no bytes and hands back this one shared instance on every decode.
     * That works because the record has no fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBattleTowerUnionPacket> STREAM_CODEC =
            StreamCodec.unit(new OpenBattleTowerUnionPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(OpenBattleTowerUnionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The opener is a static field that may never have been set. When it is null, the
            // packet is ignored and no screen opens.
            if (OnlineFeaturePcBlock.screenOpener != null) {
                OnlineFeaturePcBlock.screenOpener.accept(OnlineFeaturePcBlock.Kind.UNION);
            }
        });
    }
}
