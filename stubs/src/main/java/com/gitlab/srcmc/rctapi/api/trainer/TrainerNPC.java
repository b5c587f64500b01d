// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.util.Text;

/** An NPC entity fighting with the given team. */
public class TrainerNPC extends Trainer {
    private final Pokemon[] team;
    private final NPCEntity entity;

    public TrainerNPC(Text name, Pokemon[] team, TrainerBag bag, BattleAI ai, NPCEntity entity) {
        this.team = team;
        this.entity = entity;
    }

    @Override
    public Pokemon[] getTeam() { return team; }

    public NPCEntity getEntity() { return entity; }
}
