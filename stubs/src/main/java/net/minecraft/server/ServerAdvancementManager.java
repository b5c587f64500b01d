// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/** The advancements the installed mods' data define, by id. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    /** Loads one advancement, as the data reload does. */
    public void add(AdvancementHolder advancement) { advancements.put(advancement.id(), advancement); }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
