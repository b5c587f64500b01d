// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.common.minimap.waypoints;

import xaero.hud.minimap.world.MinimapWorld;

public class WaypointsManager {
    public WaypointSet getWaypoints() { return null; }

    public WaypointWorld getCurrentWorld() { return null; }

    public WorldManager getWorldManager() { return null; }

    public static class WorldManager {
        public MinimapWorld getCurrentWorld() { return null; }
    }
}
