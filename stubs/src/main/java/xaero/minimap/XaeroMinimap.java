// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.minimap;

import java.io.IOException;

import xaero.common.minimap.waypoints.WaypointWorld;

public class XaeroMinimap {
    public static final XaeroMinimap instance = new XaeroMinimap();

    private final Settings settings = new Settings();

    public Settings getSettings() { return settings; }

    public static class Settings {
        public void saveWaypoints(WaypointWorld world) throws IOException {}
    }
}
