// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.moves;

import java.util.HashMap;
import java.util.Map;

/** The moves loaded from data, by name. */
public final class Moves {
    private static final Map<String, MoveTemplate> MOVES = new HashMap<>();

    private Moves() {}

    /** Loads one move, as the data reload does. */
    public static void register(MoveTemplate move) { MOVES.put(move.getName(), move); }

    public static MoveTemplate getByName(String name) { return MOVES.get(name); }
}
