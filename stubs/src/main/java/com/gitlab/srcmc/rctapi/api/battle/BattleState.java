// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;

import java.util.List;

/** A battle RCT started: the trainers of each side and the Cobblemon battle. */
public class BattleState {
    private final List<Trainer> participants1;
    private final List<Trainer> participants2;
    private final PokemonBattle battle;

    public BattleState(List<Trainer> participants1, List<Trainer> participants2, PokemonBattle battle) {
        this.participants1 = participants1;
        this.participants2 = participants2;
        this.battle = battle;
    }

    public List<Trainer> getParticipants1() { return participants1; }

    public List<Trainer> getParticipants2() { return participants2; }

    public PokemonBattle getBattle() { return battle; }
}
