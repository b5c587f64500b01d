// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level;

/** Blocks with their tint colours, as the renderer reads them. */
public interface BlockAndTintGetter extends BlockGetter {
}
