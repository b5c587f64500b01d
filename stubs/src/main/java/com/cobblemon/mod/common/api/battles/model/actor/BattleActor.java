// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A participant of a battle with its team. */
public abstract class BattleActor {
    private final List<BattlePokemon> pokemonList;
    private final List<ActiveBattlePokemon> activePokemon = new ArrayList<>();
    private BattleSide side;

    protected BattleActor(List<BattlePokemon> pokemonList) {
        this.pokemonList = pokemonList;
        pokemonList.forEach(pokemon -> pokemon.setActor(this));
    }

    public List<BattlePokemon> getPokemonList() { return pokemonList; }
    public List<ActiveBattlePokemon> getActivePokemon() { return activePokemon; }
    public BattleSide getSide() { return side; }
    public void setSide(BattleSide side) { this.side = side; }

    /** The actor's id in the battle engine: p1, p2, ... in the battle's actor order. */
    public String getShowdownId() { return "p" + (side.getBattle().getActors().indexOf(this) + 1); }

    /** The players this actor stands for; none for wild Pokémon and NPCs. */
    public List<UUID> getPlayerUUIDs() { return List.of(); }
}
