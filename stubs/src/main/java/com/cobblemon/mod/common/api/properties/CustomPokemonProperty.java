// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.properties;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.function.Consumer;

/** A property that can be applied to a Pokémon or to the Pokémon of an entity. */
public class CustomPokemonProperty {
    private final Consumer<Pokemon> action;

    public CustomPokemonProperty(Consumer<Pokemon> action) { this.action = action; }

    public void apply(Pokemon pokemon) { action.accept(pokemon); }

    public void apply(PokemonEntity entity) { apply(entity.getPokemon()); }
}
