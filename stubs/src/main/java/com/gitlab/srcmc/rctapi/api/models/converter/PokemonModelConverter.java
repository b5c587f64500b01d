// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.models.converter;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.errors.RCTErrors;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;

/** Makes the model's Pokémon: its species (by name) at its level. */
public class PokemonModelConverter {
    public Pokemon toTarget(PokemonModel model, RCTErrors<?> errors) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(PokemonSpecies.INSTANCE.getByName(model.getSpecies()));
        pokemon.setLevel(model.getLevel());
        return pokemon;
    }
}
