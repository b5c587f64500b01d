// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

/** A field slot of an actor and the Pokémon in it, if any. */
public class ActiveBattlePokemon {
    private BattlePokemon battlePokemon;

    public BattlePokemon getBattlePokemon() { return battlePokemon; }
    public boolean hasPokemon() { return battlePokemon != null; }
    public boolean isAlive() { return battlePokemon != null && battlePokemon.getHealth() > 0; }
    public boolean isGone() { return false; }
}
