// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks the project names, registered under their minecraft ids. */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air");
    public static final Block BEDROCK = register("bedrock");
    public static final Block END_STONE = register("end_stone");
    public static final Block STRUCTURE_VOID = register("structure_void");

    private static Block register(String id) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), new Block(BlockBehaviour.Properties.of()));
    }
}
