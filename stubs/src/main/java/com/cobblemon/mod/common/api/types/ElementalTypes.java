// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.types;

import java.util.List;

/** Cobblemon's eighteen types, each in its column of the type icon atlas. */
public final class ElementalTypes {
    private static final List<String> NAMES = List.of("normal", "fire", "water", "grass", "electric", "ice", "fighting",
            "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy");
    private static final List<ElementalType> ALL = NAMES.stream().map(name -> new ElementalType(name, NAMES.indexOf(name))).toList();

    private ElementalTypes() {}

    /** The type of that name, in any case, or null. */
    public static ElementalType get(String name) {
        return ALL.stream().filter(type -> type.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
