// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.common.minimap.waypoints;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.hud.minimap.world.MinimapWorld;

/** The waypoint worlds by dimension; the current one is that of the dimension last entered. */
public class WaypointsManager {
    private final Map<ResourceKey<Level>, WaypointWorld> worlds = new HashMap<>();
    private WaypointWorld current;
    private final WorldManager worldManager = new WorldManager();

    /** Makes the dimension's world current. */
    public void enter(ResourceKey<Level> dimension) {
        current = worlds.computeIfAbsent(dimension, WaypointWorld::new);
    }

    /** The current world's current set. */
    public WaypointSet getWaypoints() { return current == null ? null : current.getCurrentSet(); }

    public WaypointWorld getCurrentWorld() { return current; }

    public WorldManager getWorldManager() { return worldManager; }

    /** Its current world is the manager's: that of the dimension last entered. */
    public class WorldManager {
        public MinimapWorld getCurrentWorld() { return current; }
    }
}
