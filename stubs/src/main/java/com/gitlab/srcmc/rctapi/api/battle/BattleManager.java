// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.NPCBattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Starts trainer battles as Cobblemon battles (see {@link BattleRegistry#start}) of each trainer
 * with its team, and keeps their states while the battles run.
 */
public class BattleManager {
    private final List<BattleState> states = new ArrayList<>();

    public boolean startSingle(Trainer player, Trainer opponent, BattleRules rules) {
        return start(List.of(player), List.of(opponent), BattleFormat.GEN_9_SINGLES, rules);
    }

    public boolean startDouble(Trainer player, Trainer opponent, BattleRules rules) {
        return start(List.of(player), List.of(opponent), BattleFormat.GEN_9_DOUBLES, rules);
    }

    public boolean startMulti(Trainer player, Trainer ally, Trainer opponent1, Trainer opponent2, BattleRules rules) {
        return start(List.of(player, ally), List.of(opponent1, opponent2), BattleFormat.GEN_9_MULTI, rules);
    }

    public boolean start(List<? extends Trainer> side1, List<? extends Trainer> side2, BattleFormat format,
                         BattleRules rules) {
        // The format and rules arguments are never passed on in this stub, unlike RCT API, which
        // starts the battle in the given format under the given rules.
        if (!(BattleRegistry.start(side(side1), side(side2)) instanceof SuccessfulBattleStart started)) return false;
        states.add(new BattleState(List.copyOf(side1), List.copyOf(side2), started.getBattle()));
        return true;
    }

    /** The states of the battles still running. */
    public List<BattleState> getStates() {
        states.removeIf(state -> state.getBattle().getEnded());
        return List.copyOf(states);
    }

    /** Ends the battle with this id. */
    public void end(UUID battleId, boolean forced) {
        states.stream().filter(state -> state.getBattle().getBattleId().equals(battleId))
                .forEach(state -> state.getBattle().end());
        states.removeIf(state -> state.getBattle().getEnded());
    }

    private static BattleSide side(List<? extends Trainer> trainers) {
        BattleActor[] actors = new BattleActor[trainers.size()];
        for (int i = 0; i < actors.length; i++) {
            Trainer trainer = trainers.get(i);
            List<BattlePokemon> team = new ArrayList<>(Arrays.stream(trainer.getTeam()).map(BattlePokemon::new).toList());
            actors[i] = trainer instanceof TrainerPlayer player ? new PlayerBattleActor(player.getPlayer(), team)
                    : new NPCBattleActor(((TrainerNPC) trainer).getEntity(), team);
        }
        return new BattleSide(actors);
    }
}
