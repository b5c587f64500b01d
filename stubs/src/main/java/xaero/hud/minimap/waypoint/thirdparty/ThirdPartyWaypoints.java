// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.hud.minimap.waypoint.thirdparty;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import xaero.common.minimap.waypoints.Waypoint;

/** Waypoints another mod keeps on the minimap, by id, under that mod's origin. */
public class ThirdPartyWaypoints {
    private final ResourceLocation origin;
    private final Map<String, Waypoint> waypoints = new LinkedHashMap<>();

    public ThirdPartyWaypoints(ResourceLocation origin) { this.origin = origin; }

    /** Keeps the waypoint under the id, as one of the origin's. */
    public void add(String id, Waypoint waypoint) {
        waypoint.setThirdPartyOrigin(origin);
        waypoints.put(id, waypoint);
    }

    public void remove(String id) { waypoints.remove(id); }

    public void clear() { waypoints.clear(); }

    /** The waypoints the minimap shows, by id. */
    public Map<String, Waypoint> getWaypoints() { return waypoints; }
}
