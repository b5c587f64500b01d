// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.mark;

import net.minecraft.resources.ResourceLocation;

/** The marks loaded from data; none are loaded here. */
public final class Marks {
    private Marks() {}

    public static Mark getByIdentifier(ResourceLocation id) { return null; }
}
