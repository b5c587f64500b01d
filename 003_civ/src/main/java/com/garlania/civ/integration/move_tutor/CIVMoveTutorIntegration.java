/*
 * Adapts the move tutor library to CIV: one method switches the tutor's shared common config to
 * Cobbledollars, and the other builds a category's move list from a Pokemon form's learnset. Null
 * or unrecognised category ids are handed to the library's own filtered move list, while CIV
 * categories are assembled here and then may have already-known moves removed.
 */
package com.garlania.civ.integration.move_tutor;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.norvetec.common.cobblemon_move_tutor.CobblemonMoveTutorCommon;
import dev.norvetec.common.cobblemon_move_tutor.config.CommonConfig;
import dev.norvetec.common.cobblemon_move_tutor.util.PokemonUtility;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * CIV-specific integration glue for {@code cobblemon_move_tutor}: forces its currency to Cobbledollars
 * and resolves CIV's move-source ids to the matching learnset moves.
 */
public final class CIVMoveTutorIntegration {

    public static final String LEVEL_MOVES = "civ_level_moves";
    public static final String MACHINE_MOVES = "civ_machine_moves";
    public static final String TUTOR_MOVES = "civ_tutor_moves";
    public static final String EGG_MOVES = "civ_egg_moves";

    private static final String COBBLE_DOLLARS = "cobbledollars";

    private CIVMoveTutorIntegration() {
    }

    /**
     * Mutates the shared config in place and returns true only when it changed the currency, so
     * false means either no config is loaded or it already used Cobbledollars.
     */
    public static boolean useCobbleDollarsCurrency() {
        CommonConfig config = CobblemonMoveTutorCommon.getCommonConfig();
        if (config == null || config.currencyConfig == null) {
            return false;
        }
        if (COBBLE_DOLLARS.equals(config.currencyConfig.currencyType)) {
            return false;
        }

        config.currencyConfig.currencyType = COBBLE_DOLLARS;
        return true;
    }

    public static Set<MoveTemplate> getCategorizedMoves(Pokemon pokemon, String type, CommonConfig.TutorConfig fallbackConfig) {
        Learnset learnset = pokemon.getForm().getMoves();
        // The LinkedHashSet keeps learnset order and drops duplicates, so a move that is both a TM
        // and a legacy move appears once.
        Set<MoveTemplate> moves = new LinkedHashSet<>();

        if (type == null) {
            return PokemonUtility.getFilteredMoves(pokemon, fallbackConfig);
        }

        switch (type) {
            // Level-up moves are grouped per level, so each level's list is merged into the set.
            case LEVEL_MOVES -> learnset.getLevelUpMoves().values().forEach(moves::addAll);
            case MACHINE_MOVES -> {
                moves.addAll(learnset.getTmMoves());
                moves.addAll(learnset.getLegacyMoves());
            }
            case TUTOR_MOVES -> {
                moves.addAll(learnset.getTutorMoves());
                moves.addAll(learnset.getSpecialMoves());
            }
            case EGG_MOVES -> moves.addAll(learnset.getEggMoves());
            default -> {
                return PokemonUtility.getFilteredMoves(pokemon, fallbackConfig);
            }
        }

        // Only CIV categories reach this filter, because the null and default paths return
        // earlier.
        if (fallbackConfig.hideAlreadyKnownMoves) {
            moves.removeIf(move -> PokemonUtility.isLearnedMove(pokemon, move));
        }

        return moves;
    }
}
