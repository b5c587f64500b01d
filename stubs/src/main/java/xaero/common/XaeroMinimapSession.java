// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.common;

import net.minecraft.world.entity.player.Player;

import xaero.common.minimap.waypoints.WaypointsManager;

public class XaeroMinimapSession {
    /** The player's minimap session, or null when the minimap is not running. */
    public static XaeroMinimapSession getForPlayer(Player player) { return null; }

    public WaypointsManager getWaypointsManager() { return null; }
}
