// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** An advancement with its id. */
public record AdvancementHolder(ResourceLocation id) {
}
