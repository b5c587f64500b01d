// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;

import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The species loaded from data, by id. */
public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();

    private static final Map<ResourceLocation, Species> species = new LinkedHashMap<>();

    private PokemonSpecies() {}

    /** Loads one species, as the data reload does. */
    public void register(Species entry) { species.put(entry.getResourceIdentifier(), entry); }

    public static Species getByIdentifier(ResourceLocation id) { return species.get(id); }

    public Species getByName(String name) { return getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", name.toLowerCase())); }

    public Collection<Species> getSpecies() { return species.values(); }
}
