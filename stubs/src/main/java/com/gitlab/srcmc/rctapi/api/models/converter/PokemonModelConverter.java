// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.models.converter;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.errors.RCTErrors;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;

public class PokemonModelConverter {
    public Pokemon toTarget(PokemonModel model, RCTErrors<?> errors) { return new Pokemon(); }
}
