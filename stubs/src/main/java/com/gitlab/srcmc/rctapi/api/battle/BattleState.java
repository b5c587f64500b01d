// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;

import java.util.List;

public class BattleState {
    public List<Trainer> getParticipants1() { return List.of(); }

    public List<Trainer> getParticipants2() { return List.of(); }

    public PokemonBattle getBattle() { return null; }
}
