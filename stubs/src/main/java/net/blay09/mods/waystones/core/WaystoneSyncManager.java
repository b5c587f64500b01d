// Stand-in for Waystones 21.1 (not available here): only the members this project calls.
package net.blay09.mods.waystones.core;

import net.blay09.mods.waystones.api.Waystone;

import net.minecraft.server.MinecraftServer;

public final class WaystoneSyncManager {
    private WaystoneSyncManager() {}

    public static void sendWaystoneUpdateToAll(MinecraftServer server, Waystone waystone) {}
}
