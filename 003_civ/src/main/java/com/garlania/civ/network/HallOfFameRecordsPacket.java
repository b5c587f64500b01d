/*
 * Sends one page of stored hall of fame records to the client as a single NBT compound, which
 * LocalHallOfFameScreen.receivePage unpacks. A page is described by an offset, a total count and
 * the records it holds, each of which serialises itself.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.halloffame.LocalHallOfFameScreen;
import com.garlania.civ.data.level.CIVHallOfFameSavedData;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HallOfFameRecordsPacket(CompoundTag payload) implements CustomPacketPayload {
    public static final Type<HallOfFameRecordsPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "hall_of_fame_records"));
    /**
     * The whole compound goes over the wire through COMPOUND_TAG, so the keys "offset", "total"
     * and "records" written in create are the layout the client-side reader has to match.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HallOfFameRecordsPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, HallOfFameRecordsPacket::payload,
                    HallOfFameRecordsPacket::new);

    /**
     * offset and total are stored exactly as given, with no check against records.size(). For
     * example, create(20, 45, page) yields offset 20, total 45 and a records list as long as page,
     * however many entries that is.
     */
    public static HallOfFameRecordsPacket create(
            int offset,
            int total,
            List<CIVHallOfFameSavedData.Record> records) {
        CompoundTag payload = new CompoundTag();
        payload.putInt("offset", offset);
        payload.putInt("total", total);
        ListTag list = new ListTag();
        // Each record writes its own tag through save, and the list keeps the input order.
        for (CIVHallOfFameSavedData.Record record : records) {
            list.add(record.save());
        }
        payload.put("records", list);
        return new HallOfFameRecordsPacket(payload);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(HallOfFameRecordsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> LocalHallOfFameScreen.receivePage(packet.payload()));
    }
}
