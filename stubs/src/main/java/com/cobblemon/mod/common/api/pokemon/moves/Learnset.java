// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.pokemon.moves;

import com.cobblemon.mod.common.api.moves.MoveTemplate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The moves a form can learn, by way of learning; only level-up moves are kept here. */
public class Learnset {
    private final Map<Integer, List<MoveTemplate>> levelUpMoves = new TreeMap<>();

    public Map<Integer, List<MoveTemplate>> getLevelUpMoves() { return levelUpMoves; }
    public List<MoveTemplate> getTmMoves() { return List.of(); }
    public List<MoveTemplate> getEggMoves() { return List.of(); }
    public List<MoveTemplate> getTutorMoves() { return List.of(); }
    public List<MoveTemplate> getLegacyMoves() { return List.of(); }
    public List<MoveTemplate> getSpecialMoves() { return List.of(); }

    public Set<MoveTemplate> getLevelUpMovesUpTo(int level) {
        Set<MoveTemplate> moves = new HashSet<>();
        levelUpMoves.forEach((at, list) -> { if (at <= level) moves.addAll(list); });
        return moves;
    }
}
