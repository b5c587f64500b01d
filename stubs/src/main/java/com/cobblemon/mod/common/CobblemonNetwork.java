// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.net.NetworkPacket;

import net.minecraft.server.level.ServerPlayer;

/** Cobblemon's own network; its client is not here, so packets go nowhere. */
public final class CobblemonNetwork {
    public static final CobblemonNetwork INSTANCE = new CobblemonNetwork();

    private CobblemonNetwork() {}

    public void sendPacket(ServerPlayer player, NetworkPacket packet) {}
}
