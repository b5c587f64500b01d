/*
 * Carries a dimension id and a block position to the client. The client passes them to the raid
 * den waypoint client's schedule method on its main thread.
 */
package com.garlania.civ.network;

import com.garlania.civ.client.map.RaidDenWaypointClient;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 正式发现团伙据点后，通知本地客户端为该据点安排世界标记。 */
public record RaidDenDiscoveredPacket(ResourceLocation dimension, BlockPos pos) implements
    CustomPacketPayload {
  public static final Type<RaidDenDiscoveredPacket> TYPE = new Type<>(
      ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "raid_den_discovered"));
  /**
   * The dimension is written first as a resource location, then the position with BlockPos's own
   * codec. The record constructor receives them in that same order.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, RaidDenDiscoveredPacket> STREAM_CODEC =
      StreamCodec.composite(ResourceLocation.STREAM_CODEC, RaidDenDiscoveredPacket::dimension,
          BlockPos.STREAM_CODEC, RaidDenDiscoveredPacket::pos, RaidDenDiscoveredPacket::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  /**
   * Scheduling runs on the client main thread, so the waypoint state is never touched from the
   * network thread.
   */
  public static void handleClient(RaidDenDiscoveredPacket packet, IPayloadContext context) {
    context.enqueueWork(() -> RaidDenWaypointClient.schedule(packet.dimension(), packet.pos()));
  }
}
