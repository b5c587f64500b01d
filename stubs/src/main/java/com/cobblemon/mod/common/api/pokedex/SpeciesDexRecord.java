// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokedex;

/** How far a player got with one species. */
public class SpeciesDexRecord {
    private PokedexEntryProgress progress = PokedexEntryProgress.NONE;

    public boolean hasAtLeast(PokedexEntryProgress wanted) { return progress.compareTo(wanted) >= 0; }
}
