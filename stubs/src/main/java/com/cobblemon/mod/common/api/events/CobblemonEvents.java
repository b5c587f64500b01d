// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.pokemon.EvGainedEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;

/** Cobblemon's events; the game posts them, mods subscribe. */
public final class CobblemonEvents {
    private CobblemonEvents() {}

    public static final EventObservable<EvGainedEvent.Pre> EV_GAINED_EVENT_PRE = new EventObservable<>();
}
