// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.common.minimap.waypoints;

import java.util.ArrayList;

public class WaypointSet {
    private final ArrayList<Waypoint> list = new ArrayList<>();

    public ArrayList<Waypoint> getList() { return list; }
}
