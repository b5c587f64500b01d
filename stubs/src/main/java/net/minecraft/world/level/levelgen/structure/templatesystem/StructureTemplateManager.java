// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Loads structure templates; plain: none are found, until one is created. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) { return Optional.ofNullable(templates.get(id)); }

    /** The template, an empty one made and kept if there is none. */
    public StructureTemplate getOrCreate(ResourceLocation id) { return templates.computeIfAbsent(id, key -> new StructureTemplate()); }

    public void remove(ResourceLocation id) { templates.remove(id); }
}
