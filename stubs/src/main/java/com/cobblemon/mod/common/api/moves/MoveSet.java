// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.List;

/** The up to four moves a Pokémon knows. */
public class MoveSet {
    private final List<Move> moves = new ArrayList<>();

    public List<Move> getMoves() { return List.copyOf(moves); }

    public void clear() { moves.clear(); }

    /** Adds a move unless four are known already. */
    public void add(Move move) { if (moves.size() < 4) moves.add(move); }

    /** Restores the moves' uses; no uses are counted here. */
    public void heal() {}
}
