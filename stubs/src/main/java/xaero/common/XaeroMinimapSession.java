// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.common;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import xaero.common.minimap.waypoints.WaypointsManager;

/** The minimap of the client's player: its waypoints, in the world of the dimension the player is in. */
public class XaeroMinimapSession {
    private static final XaeroMinimapSession SESSION = new XaeroMinimapSession();

    private final WaypointsManager waypointsManager = new WaypointsManager();

    /** The player's minimap session, or null when the minimap is not running (for any player but the client's). */
    public static XaeroMinimapSession getForPlayer(Player player) {
        if (player == null || player != Minecraft.getInstance().player) return null;
        SESSION.waypointsManager.enter(player.level().dimension());
        return SESSION;
    }

    public WaypointsManager getWaypointsManager() { return waypointsManager; }
}
