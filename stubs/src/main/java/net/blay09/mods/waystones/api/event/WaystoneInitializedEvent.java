// Stand-in for Waystones 21.1 (not available here): only the members this project calls.
package net.blay09.mods.waystones.api.event;

import net.blay09.mods.waystones.api.Waystone;

/** Posted through Balm's events when a waystone is set up. */
public class WaystoneInitializedEvent {
    private final Waystone waystone;

    public WaystoneInitializedEvent(Waystone waystone) {
        this.waystone = waystone;
    }

    public Waystone getWaystone() { return waystone; }
}
