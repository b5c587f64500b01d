// Stand-in for Balm 21.0 (not available here): only the members this project calls.
package net.blay09.mods.balm.api;

import net.blay09.mods.balm.api.event.BalmEvents;

public final class Balm {
    private static final BalmEvents EVENTS = new BalmEvents();

    private Balm() {}

    public static BalmEvents getEvents() { return EVENTS; }
}
