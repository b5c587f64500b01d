// Stand-in for Beyond Dimensions (not available here): only the members this project calls.
package com.wintercogs.beyonddimensions.network.packet.c2s;

import com.wintercogs.beyonddimensions.client.gui.NetMenuType;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenNetGuiPacket(String netId, NetMenuType menuType) implements CustomPacketPayload {
    public static final Type<OpenNetGuiPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("beyonddimensions", "open_net_gui"));

    @Override
    public Type<OpenNetGuiPacket> type() { return TYPE; }
}
