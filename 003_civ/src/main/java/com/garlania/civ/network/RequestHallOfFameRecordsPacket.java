/*
 * The client asks the server for a page of hall-of-fame records starting at an offset. The server
 * clamps that offset to the saved data's size and replies with a HallOfFameRecordsPacket. The
 * reply holds the clamped offset, the total count and the page read at that offset.
 */
package com.garlania.civ.network;

import com.garlania.civ.data.level.CIVHallOfFameSavedData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestHallOfFameRecordsPacket(int offset) implements CustomPacketPayload {

	public static final Type<RequestHallOfFameRecordsPacket> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "request_hall_of_fame_records"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RequestHallOfFameRecordsPacket> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT,
			RequestHallOfFameRecordsPacket::offset,
			RequestHallOfFameRecordsPacket::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleServer(RequestHallOfFameRecordsPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer serverPlayer) {
				CIVHallOfFameSavedData data = CIVHallOfFameSavedData.get(serverPlayer.server);
				// Math.clamp keeps the offset within 0 to size inclusive. For example, with 30
				// records a request for -5 becomes 0 and a request for 100 becomes 30, which asks
				// page for whatever lies at the end.
				int offset = Math.clamp(packet.offset(), 0, data.size());
				// The reply carries the clamped offset rather than the requested one, so the
				// client learns where its page really starts.
				PacketDistributor.sendToPlayer(
						serverPlayer,
						HallOfFameRecordsPacket.create(offset, data.size(), data.page(offset))
				);
			}
		});
	}
}
