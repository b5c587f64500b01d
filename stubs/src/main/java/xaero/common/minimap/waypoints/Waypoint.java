// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.common.minimap.waypoints;

import net.minecraft.resources.ResourceLocation;

import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;

/** A minimap waypoint. */
public class Waypoint {
    private final int x;
    private final int y;
    private final int z;
    private String name;
    private String initials;
    private ResourceLocation thirdPartyOrigin;

    /**
     * This stub ignores color, purpose and temporary, and setVisibility keeps nothing, unlike
     * Xaero's Minimap, whose waypoints hold all of these.
     */
    public Waypoint(int x, int y, int z, String name, String initials, WaypointColor color, WaypointPurpose purpose,
                    boolean temporary) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.initials = initials;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getInitials() { return initials; }

    public void setInitials(String initials) { this.initials = initials; }

    public void setVisibility(WaypointVisibilityType visibility) {}

    public ResourceLocation getThirdPartyOrigin() { return thirdPartyOrigin; }

    public void setThirdPartyOrigin(ResourceLocation origin) { this.thirdPartyOrigin = origin; }
}
