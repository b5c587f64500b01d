// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokemon.stats;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** EVs earned by defeating Pokémon in battle. */
public class BattleEvSource implements EvSource {
    private final Pokemon pokemon;

    public BattleEvSource(Pokemon pokemon) { this.pokemon = pokemon; }

    @Override public Pokemon getPokemon() { return pokemon; }
}
