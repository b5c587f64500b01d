// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.server.level.ServerPlayer;

public final class RidePokemonEvent {
    private RidePokemonEvent() {}

    /** A player got on a Pokémon. */
    public static class Post {
        private final ServerPlayer player;
        private final PokemonEntity pokemon;

        public Post(ServerPlayer player, PokemonEntity pokemon) {
            this.player = player;
            this.pokemon = pokemon;
        }

        public ServerPlayer getPlayer() { return player; }
        public PokemonEntity getPokemon() { return pokemon; }
    }
}
