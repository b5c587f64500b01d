// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The advancements data packs define; none are loaded here. */
public class ServerAdvancementManager {
    public AdvancementHolder get(ResourceLocation id) { return null; }
}
