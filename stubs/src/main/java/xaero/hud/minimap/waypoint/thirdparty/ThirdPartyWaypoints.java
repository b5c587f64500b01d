// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.hud.minimap.waypoint.thirdparty;

import xaero.common.minimap.waypoints.Waypoint;

/** Waypoints another mod keeps on the minimap, by id. */
public class ThirdPartyWaypoints {
    public void add(String id, Waypoint waypoint) {}

    public void remove(String id) {}

    public void clear() {}
}
