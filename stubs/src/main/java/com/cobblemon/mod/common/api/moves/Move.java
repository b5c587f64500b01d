// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.moves;

/** A move a Pokémon knows. */
public class Move {
    private final MoveTemplate template;

    public Move(MoveTemplate template) { this.template = template; }

    public MoveTemplate getTemplate() { return template; }
}
