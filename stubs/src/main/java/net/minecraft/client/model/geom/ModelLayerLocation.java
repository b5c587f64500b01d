// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Names a model layer: a model id and a layer name. */
public record ModelLayerLocation(ResourceLocation model, String layer) {
}
