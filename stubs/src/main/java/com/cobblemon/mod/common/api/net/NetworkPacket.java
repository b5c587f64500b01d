// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.net;

import com.cobblemon.mod.common.CobblemonNetwork;

import net.minecraft.server.level.ServerPlayer;

/** A message Cobblemon sends between server and client. */
public interface NetworkPacket {
    default void sendToPlayer(ServerPlayer player) { CobblemonNetwork.INSTANCE.sendPacket(player, this); }
}
