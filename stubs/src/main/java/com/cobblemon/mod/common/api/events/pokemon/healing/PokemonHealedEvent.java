// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.events.pokemon.healing;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.api.item.HealingSource;
import com.cobblemon.mod.common.pokemon.Pokemon;

/** Before a Pokémon is healed; subscribers may change the amount or cancel. */
public class PokemonHealedEvent extends Cancelable {
    private final Pokemon pokemon;
    private int amount;
    private final HealingSource source;

    public PokemonHealedEvent(Pokemon pokemon, int amount, HealingSource source) {
        this.pokemon = pokemon;
        this.amount = amount;
        this.source = source;
    }

    public Pokemon getPokemon() { return pokemon; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public HealingSource getSource() { return source; }
}
