// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Nature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The 25 natures, by name. */
public final class Natures {
    private static final Map<String, Nature> NATURES = new HashMap<>();

    static {
        for (String name : List.of("hardy", "lonely", "brave", "adamant", "naughty", "bold", "docile", "relaxed", "impish",
                "lax", "timid", "hasty", "serious", "jolly", "naive", "modest", "mild", "quiet", "bashful", "rash", "calm",
                "gentle", "sassy", "careful", "quirky")) {
            NATURES.put(name, new Nature());
        }
    }

    private Natures() {}

    /** The nature of that name, or null. */
    public static Nature getNature(String name) { return NATURES.get(name); }
}
