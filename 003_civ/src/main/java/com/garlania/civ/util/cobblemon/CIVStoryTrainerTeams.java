/*
 * Builds a non-shiny Pokemon of a cobblemon-namespace species at a given level, with a moveset
 * chosen by CIVLevelUpMovesets, and heals it.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.garlania.civ.CIVCoreMod;

import net.minecraft.resources.ResourceLocation;

public final class CIVStoryTrainerTeams {

    private CIVStoryTrainerTeams() {
    }

    public static Pokemon create(String speciesPath, int level) {
        return create(speciesPath, level, Integer.MAX_VALUE);
    }

    public static Pokemon create(String speciesPath, int level, int maxMovePower) {
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", speciesPath));
        // An unknown species gives null, so callers must check for it.
        if (species == null) {
            CIVCoreMod.LOGGER.error("[StoryTeam] Missing Pokemon species: {}", speciesPath);
            return null;
        }

        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(level);
        pokemon.setShiny(false);
        pokemon.initializeMoveset(false);
        // Replaces the moveset set up just above; speciesPath becomes the log context and
        // maxMovePower is passed through.
        CIVLevelUpMovesets.apply(pokemon, speciesPath, maxMovePower);
        pokemon.heal();
        return pokemon;
    }
}
