// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.events.pokemon.evolution;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** Whether a Pokémon may evolve was tested; subscribers may change the result. */
public class EvolutionTestedEvent {
    private final Pokemon pokemon;
    private Boolean result;

    public EvolutionTestedEvent(Pokemon pokemon, Boolean result) {
        this.pokemon = pokemon;
        this.result = result;
    }

    public Pokemon getPokemon() { return pokemon; }
    public Boolean getResult() { return result; }
    public void setResult(Boolean result) { this.result = result; }
}
