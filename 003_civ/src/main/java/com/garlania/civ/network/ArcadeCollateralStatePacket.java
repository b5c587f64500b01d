/*
 * Server-to-client snapshot of arcade collateral state as an NBT compound, plus an open flag. Both
 * are forwarded to the collateral screen on the client main thread.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.arcade.ArcadeCollateralScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArcadeCollateralStatePacket(CompoundTag payload, boolean open) implements CustomPacketPayload {

    public static final Type<ArcadeCollateralStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "arcade_collateral_state"));

    /**
     * The tag is written first and the boolean second. The compound goes through the vanilla
     * compound-tag codec, and nothing here checks its contents.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArcadeCollateralStatePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG,
            ArcadeCollateralStatePacket::payload,
            ByteBufCodecs.BOOL,
            ArcadeCollateralStatePacket::open,
            ArcadeCollateralStatePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This handler only forwards both fields. How the open flag is used is up to the screen's
     * receive method.
     */
    public static void handleClient(ArcadeCollateralStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ArcadeCollateralScreen.receive(packet.payload(), packet.open());
        });
    }
}
