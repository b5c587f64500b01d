// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.List;

/** One side of a battle. */
public class BattleSide {
    private final List<BattleActor> actors;
    private PokemonBattle battle;

    public BattleSide(BattleActor... actors) {
        this.actors = List.of(actors);
        for (BattleActor actor : actors) actor.setSide(this);
    }

    public List<BattleActor> getActors() { return actors; }
    public PokemonBattle getBattle() { return battle; }
    public void setBattle(PokemonBattle battle) { this.battle = battle; }

    public BattleSide getOppositeSide() { return battle.getSide1() == this ? battle.getSide2() : battle.getSide1(); }
}
