// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokedex;

/** Progress on a species, in order. */
public enum PokedexEntryProgress { NONE, CAUGHT }
