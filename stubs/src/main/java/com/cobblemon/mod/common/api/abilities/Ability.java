// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.abilities;

/** The ability a Pokémon has. */
public record Ability(AbilityTemplate getTemplate) {
}
