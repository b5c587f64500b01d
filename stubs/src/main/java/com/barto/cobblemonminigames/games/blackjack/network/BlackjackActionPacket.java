// Stand-in for Cobblemon Minigames (not available here): only the members this project calls.
package com.barto.cobblemonminigames.games.blackjack.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BlackjackActionPacket(int action, int value) implements CustomPacketPayload {
    public static final Type<BlackjackActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "blackjack_action"));

    @Override
    public Type<BlackjackActionPacket> type() { return TYPE; }
}
