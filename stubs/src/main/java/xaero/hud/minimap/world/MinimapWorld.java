// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.hud.minimap.world;

import xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypoints;

import net.minecraft.resources.ResourceLocation;

public class MinimapWorld {
    public Container getContainer() { return null; }

    public static class Container {
        public ThirdPartyWaypointManager getThirdPartyWaypointManager() { return null; }
    }

    /** Third-party waypoint storages by their origin. */
    public static class ThirdPartyWaypointManager {
        public ThirdPartyWaypoints get(ResourceLocation origin) { return null; }
    }
}
