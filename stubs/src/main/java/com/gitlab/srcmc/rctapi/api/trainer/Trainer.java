// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** One side's trainer in an RCT battle, with the team it fights with. */
public abstract class Trainer {
    public Pokemon[] getTeam() { return new Pokemon[0]; }
}
