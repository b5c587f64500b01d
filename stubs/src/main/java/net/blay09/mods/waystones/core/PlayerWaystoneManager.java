// Stand-in for Waystones 21.1 (not available here): only the members this project calls.
package net.blay09.mods.waystones.core;

import net.blay09.mods.waystones.api.Waystone;

import net.minecraft.world.entity.player.Player;

public final class PlayerWaystoneManager {
    private PlayerWaystoneManager() {}

    public static boolean isWaystoneActivated(Player player, Waystone waystone) { return false; }

    public static void activateWaystone(Player player, Waystone waystone) {}
}
