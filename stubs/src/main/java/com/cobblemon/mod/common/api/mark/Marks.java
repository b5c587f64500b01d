// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.mark;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/** The marks loaded from data, by id. */
public final class Marks {
    private static final Map<ResourceLocation, Mark> marks = new HashMap<>();

    private Marks() {}

    /** Loads one mark, as the data reload does. */
    public static void register(ResourceLocation id, Mark mark) { marks.put(id, mark); }

    public static Mark getByIdentifier(ResourceLocation id) { return marks.get(id); }
}
