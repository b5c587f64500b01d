// Stand-in for Xaero's World Map 1.39 (not available here): only the members this project calls.
package xaero.map.mods.gui;

import net.minecraft.resources.ResourceLocation;

/** A world-map waypoint, wrapping the minimap's. */
public class Waypoint {
    public ResourceLocation getThirdPartyOrigin() { return null; }

    public Object getOriginal() { return null; }
}
