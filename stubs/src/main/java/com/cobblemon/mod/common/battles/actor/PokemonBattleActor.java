// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.List;

/** A wild Pokémon fighting on its own. */
public class PokemonBattleActor extends BattleActor implements EntityBackedBattleActor<PokemonEntity> {
    private final BattlePokemon pokemon;
    private final PokemonEntity entity;

    public PokemonBattleActor(BattlePokemon pokemon, PokemonEntity entity) {
        super(List.of(pokemon));
        this.pokemon = pokemon;
        this.entity = entity;
    }

    public BattlePokemon getPokemon() { return pokemon; }
    @Override public PokemonEntity getEntity() { return entity; }
}
