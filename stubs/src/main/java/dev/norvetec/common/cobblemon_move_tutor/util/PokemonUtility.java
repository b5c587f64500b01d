// Stand-in for Cobblemon Move Tutor (not available here): only the members this project calls.
package dev.norvetec.common.cobblemon_move_tutor.util;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.norvetec.common.cobblemon_move_tutor.config.CommonConfig;

import java.util.Set;

public final class PokemonUtility {
    private PokemonUtility() {}

    public static Set<MoveTemplate> getFilteredMoves(Pokemon pokemon, CommonConfig.TutorConfig config) { return Set.of(); }

    public static boolean isLearnedMove(Pokemon pokemon, MoveTemplate move) { return false; }
}
