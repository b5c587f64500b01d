// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.types;

/** The types loaded from data; none are loaded here. */
public final class ElementalTypes {
    private ElementalTypes() {}

    public static ElementalType get(String name) { return null; }
}
