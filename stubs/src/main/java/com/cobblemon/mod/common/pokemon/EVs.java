// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.HashMap;
import java.util.Map;

/** Effort values per stat. */
public class EVs {
    private final Map<Stat, Integer> values = new HashMap<>();

    public int getOrDefault(Stat stat) { return values.getOrDefault(stat, 0); }

    public void set(Stat stat, int value) { values.put(stat, value); }

    /** Runs the changes, then tells listeners once (there are none here). */
    public void doThenEmit(Function0<Unit> action) { action.invoke(); }

    public int total() { return values.values().stream().mapToInt(Integer::intValue).sum(); }
}
