// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokedex;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/** A player's Pokédex: what they know of each species. */
public class PokedexManager {
    private final Map<ResourceLocation, SpeciesDexRecord> speciesRecords = new HashMap<>();

    public Map<ResourceLocation, SpeciesDexRecord> getSpeciesRecords() { return speciesRecords; }
}
