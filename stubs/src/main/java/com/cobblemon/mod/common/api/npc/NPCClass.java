// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.npc;

import net.minecraft.resources.ResourceLocation;

/** A kind of NPC as data defines it. */
public class NPCClass {
    private final ResourceLocation id;

    public NPCClass(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }
}
