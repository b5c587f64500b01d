// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** How a texture is drawn. */
public class RenderType {
    private RenderType() {}

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType(); }
}
