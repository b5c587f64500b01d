// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.moves;

/** The moves loaded from data; none are loaded here. */
public final class Moves {
    private Moves() {}

    public static MoveTemplate getByName(String name) { return null; }
}
