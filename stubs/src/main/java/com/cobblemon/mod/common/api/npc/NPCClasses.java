// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.npc;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/** The NPC classes loaded from data, by id. */
public final class NPCClasses {
    private static final Map<ResourceLocation, NPCClass> classes = new HashMap<>();

    private NPCClasses() {}

    /** Loads one class, as the data reload does. */
    public static void register(NPCClass npcClass) { classes.put(npcClass.getId(), npcClass); }

    public static NPCClass getByIdentifier(ResourceLocation id) { return classes.get(id); }
}
