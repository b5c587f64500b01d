// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.api.pokemon.stats.EvSource;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.pokemon.Pokemon;

public final class EvGainedEvent {
    private EvGainedEvent() {}

    /** Before a Pokémon gains EVs in a stat; cancelling keeps them off. */
    public static class Pre extends Cancelable {
        private final Pokemon pokemon;
        private final Stat stat;
        private int amount;
        private final EvSource source;

        public Pre(Pokemon pokemon, Stat stat, int amount, EvSource source) {
            this.pokemon = pokemon;
            this.stat = stat;
            this.amount = amount;
            this.source = source;
        }

        public Pokemon getPokemon() { return pokemon; }
        public Stat getStat() { return stat; }
        public int getAmount() { return amount; }
        public void setAmount(int amount) { this.amount = amount; }
        public EvSource getSource() { return source; }
    }
}
