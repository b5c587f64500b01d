// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

/** Loads structure templates; plain: none are found. */
public class StructureTemplateManager {
    public Optional<StructureTemplate> get(ResourceLocation id) { return Optional.empty(); }
}
