// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.util.List;

/** An NPC fighting with a team. */
public class NPCBattleActor extends BattleActor implements EntityBackedBattleActor<NPCEntity> {
    private final NPCEntity npc;

    public NPCBattleActor(NPCEntity npc, List<BattlePokemon> pokemonList) {
        super(pokemonList);
        this.npc = npc;
    }

    @Override public NPCEntity getEntity() { return npc; }
}
