// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.Cancelable;

public final class BattleStartedEvent {
    private BattleStartedEvent() {}

    /** Before a battle starts; cancelling keeps it from starting. */
    public static class Pre extends Cancelable {
        private final PokemonBattle battle;

        public Pre(PokemonBattle battle) { this.battle = battle; }

        public PokemonBattle getBattle() { return battle; }
    }

    /** A battle has started. */
    public static class Post {
        private final PokemonBattle battle;

        public Post(PokemonBattle battle) { this.battle = battle; }

        public PokemonBattle getBattle() { return battle; }
    }
}
