// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.common.minimap.waypoints;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The waypoint sets of one world and dimension. */
public class WaypointWorld {
    public ResourceKey<Level> getDimId() { return null; }

    public Map<String, WaypointSet> getSets() { return Map.of(); }
}
