/*
 * The fixed-position version of StoryCameraFocusPacket. It sends world coordinates and a duration,
 * and the client camera controller looks at that point for that many ticks. The handler does no
 * checks and passes all four values to focusPosition unchanged.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.camera.StoryDialogueCameraController;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 让客户端相机对准一个固定位置，用于没有实体可对准的场合。 */
public record StoryCameraPositionFocusPacket(double x, double y, double z, int durationTicks) implements CustomPacketPayload {
	public static final Type<StoryCameraPositionFocusPacket> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "story_camera_position_focus"));

	/**
	 * Coordinates travel as full 8-byte doubles, so the target keeps its fractions and is not
	 * snapped to a block. The three coordinates take 24 bytes, plus one to five bytes for the
	 * var-int duration. The order x, y, z, duration matches the record constructor.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, StoryCameraPositionFocusPacket> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.DOUBLE, StoryCameraPositionFocusPacket::x,
			ByteBufCodecs.DOUBLE, StoryCameraPositionFocusPacket::y,
			ByteBufCodecs.DOUBLE, StoryCameraPositionFocusPacket::z,
			ByteBufCodecs.VAR_INT, StoryCameraPositionFocusPacket::durationTicks,
			StoryCameraPositionFocusPacket::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The focus call runs on the client main thread, and the values arrive in the order they were
	 * decoded.
	 */
	public static void handleClient(StoryCameraPositionFocusPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> StoryDialogueCameraController.focusPosition(
				packet.x(),
				packet.y(),
				packet.z(),
				packet.durationTicks()
		));
	}
}
