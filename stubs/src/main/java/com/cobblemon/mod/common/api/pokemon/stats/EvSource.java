// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokemon.stats;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** Where an EV gain comes from. */
public interface EvSource {
    Pokemon getPokemon();
}
