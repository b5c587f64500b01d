// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.types;

/** A Pokémon or move type: its name and its column in the type icon atlas. */
public record ElementalType(String getName, int getTextureXMultiplier) {
}
