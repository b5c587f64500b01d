/*
 * Tells the client to point the story dialogue camera at an entity, given by its network id, for a
 * number of ticks. Both values travel as var-ints, and the handler passes them to the camera
 * controller on the client main thread.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.camera.StoryDialogueCameraController;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 让客户端相机在指定的刻数内对准指定实体。 */
public record StoryCameraFocusPacket(int entityId, int durationTicks) implements CustomPacketPayload {
	/**
	 * 24 ticks is 1.2 seconds at the standard 20 ticks per second. Nothing in this record applies
	 * the value itself; a sender has to pass it as durationTicks.
	 */
	public static final int DEFAULT_DURATION_TICKS = 24;

	public static final Type<StoryCameraFocusPacket> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "story_camera_focus"));

	/**
	 * The entity id is the per-session network id, not a UUID, so it only means something while
	 * that entity is loaded on the client.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, StoryCameraFocusPacket> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, StoryCameraFocusPacket::entityId,
			ByteBufCodecs.VAR_INT, StoryCameraFocusPacket::durationTicks,
			StoryCameraFocusPacket::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The camera is moved on the client main thread, where the controller's state lives.
	 */
	public static void handleClient(StoryCameraFocusPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> StoryDialogueCameraController.focusEntity(packet.entityId(), packet.durationTicks()));
	}
}
