// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Block;

import java.util.List;

public class BlockIgnoreProcessor extends StructureProcessor {
    public BlockIgnoreProcessor(List<Block> toIgnore) { }
}
