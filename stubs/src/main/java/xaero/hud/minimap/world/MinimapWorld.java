// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.hud.minimap.world;

import xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypoints;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A world of the minimap; its container keeps the other mods' waypoints. */
public class MinimapWorld {
    private final Container container = new Container();

    public Container getContainer() { return container; }

    public static class Container {
        private final ThirdPartyWaypointManager thirdPartyWaypointManager = new ThirdPartyWaypointManager();

        public ThirdPartyWaypointManager getThirdPartyWaypointManager() { return thirdPartyWaypointManager; }
    }

    /** Third-party waypoint storages by their origin. */
    public static class ThirdPartyWaypointManager {
        private final Map<ResourceLocation, ThirdPartyWaypoints> storages = new HashMap<>();

        public ThirdPartyWaypoints get(ResourceLocation origin) { return storages.computeIfAbsent(origin, ThirdPartyWaypoints::new); }
    }
}
