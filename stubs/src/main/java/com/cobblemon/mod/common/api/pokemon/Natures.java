// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Nature;

/** The natures loaded from data; none are loaded here. */
public final class Natures {
    private Natures() {}

    public static Nature getNature(String name) { return null; }
}
