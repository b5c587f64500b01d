// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.common.minimap.waypoints;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.hud.minimap.world.MinimapWorld;

/** The waypoint sets of one world and dimension; one set, the current one, to begin with. */
public class WaypointWorld extends MinimapWorld {
    private final ResourceKey<Level> dimId;
    private final Map<String, WaypointSet> sets = new LinkedHashMap<>();
    private final WaypointSet currentSet = new WaypointSet();

    public WaypointWorld(ResourceKey<Level> dimId) {
        this.dimId = dimId;
        sets.put("default", currentSet);
    }

    public ResourceKey<Level> getDimId() { return dimId; }

    public Map<String, WaypointSet> getSets() { return sets; }

    public WaypointSet getCurrentSet() { return currentSet; }
}
