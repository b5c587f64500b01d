/*
 * Builds the black-market drop table from the merchant shop catalog as NBT and sends it to the
 * client, where the probability screen receives the compound.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.merchant.BlackMarketProbabilityScreen;
import com.garlania.civ.entity.merchant.CIVMerchantShops;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 发送黑市掉率表给客户端展示。
 */
public record BlackMarketProbabilityPacket(CompoundTag payload) implements CustomPacketPayload {

    public static final Type<BlackMarketProbabilityPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "black_market_probability"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlackMarketProbabilityPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG,
            BlackMarketProbabilityPacket::payload,
            BlackMarketProbabilityPacket::new
    );

    /**
     * Called on the sending side. Each catalog entry becomes one compound in the entries list with
     * id, price and chance keys. An empty catalog yields an empty list rather than a missing key.
     */
    public static BlackMarketProbabilityPacket create() {
        CompoundTag payload = new CompoundTag();
        ListTag entries = new ListTag();
        for (CIVMerchantShops.BlackMarketProbabilityEntry entry : CIVMerchantShops.blackMarketProbabilityCatalog()) {
            CompoundTag value = new CompoundTag();
            value.putString("id", entry.itemId());
            value.putInt("price", entry.price());
            // Chance is stored as the catalog's basis points, at one hundredth of a percent each,
            // so a value of 250 means 2.5%.
            value.putInt("chance", entry.basisPoints());
            entries.add(value);
        }
        // The client receives the entry list only under this key.
        payload.put("entries", entries);
        return new BlackMarketProbabilityPacket(payload);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Passes the raw compound to the screen on the client main thread without reading any of its
     * fields here.
     */
    public static void handleClient(BlackMarketProbabilityPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> BlackMarketProbabilityScreen.receive(packet.payload()));
    }
}
