// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

/** A Pokémon as it takes part in a battle: the original and the one that fights (the same here). */
public class BattlePokemon {
    private final Pokemon originalPokemon;
    private BattleActor actor;

    public BattlePokemon(Pokemon originalPokemon) { this.originalPokemon = originalPokemon; }

    public Pokemon getOriginalPokemon() { return originalPokemon; }
    public Pokemon getEffectedPokemon() { return originalPokemon; }
    public UUID getUuid() { return originalPokemon.getUuid(); }
    public PokemonEntity getEntity() { return originalPokemon.getEntity(); }
    public int getHealth() { return originalPokemon.getCurrentHealth(); }
    public int getMaxHealth() { return originalPokemon.getMaxHealth(); }
    public BattleActor getActor() { return actor; }
    public void setActor(BattleActor actor) { this.actor = actor; }
}
