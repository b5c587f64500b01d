// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.pokemon.properties;

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

/** Marks Pokémon that Poké Balls cannot catch, by a forced aspect. */
public final class UncatchableProperty {
    public static final UncatchableProperty INSTANCE = new UncatchableProperty();
    private static final String ASPECT = "uncatchable";

    private UncatchableProperty() {}

    public CustomPokemonProperty uncatchable() {
        return new CustomPokemonProperty(pokemon -> {
            pokemon.getForcedAspects().add(ASPECT);
            pokemon.updateAspects();
        });
    }

    public CustomPokemonProperty catchable() {
        return new CustomPokemonProperty(pokemon -> {
            pokemon.getForcedAspects().remove(ASPECT);
            pokemon.updateAspects();
        });
    }

    public boolean isCatchable(PokemonEntity entity) { return !entity.getPokemon().getForcedAspects().contains(ASPECT); }
}
