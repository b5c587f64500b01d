// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.battle;

import com.gitlab.srcmc.rctapi.api.trainer.Trainer;

import java.util.List;
import java.util.UUID;

/** Starts trainer battles; none starts here, so there are no states. */
public class BattleManager {
    public boolean startSingle(Trainer player, Trainer opponent, BattleRules rules) { return false; }

    public boolean startDouble(Trainer player, Trainer opponent, BattleRules rules) { return false; }

    public boolean startMulti(Trainer player, Trainer ally, Trainer opponent1, Trainer opponent2, BattleRules rules) {
        return false;
    }

    public boolean start(List<? extends Trainer> side1, List<? extends Trainer> side2, BattleFormat format,
                         BattleRules rules) {
        return false;
    }

    public List<BattleState> getStates() { return List.of(); }

    public void end(UUID battleId, boolean forced) {}
}
