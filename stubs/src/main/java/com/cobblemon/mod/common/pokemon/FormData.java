// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.HashMap;
import java.util.Map;

/** One form of a species: its types, base stats, learnset and size. */
public class FormData {
    private final ElementalType primaryType;
    private final ElementalType secondaryType;
    private final Map<Stat, Integer> baseStats = new HashMap<>();
    private final Learnset moves = new Learnset();

    public FormData(ElementalType primaryType, ElementalType secondaryType) {
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
    }

    public ElementalType getPrimaryType() { return primaryType; }
    /** The second type, or null. */
    public ElementalType getSecondaryType() { return secondaryType; }
    public Map<Stat, Integer> getBaseStats() { return baseStats; }
    public Learnset getMoves() { return moves; }
    public float getBaseScale() { return 1.0F; }
}
