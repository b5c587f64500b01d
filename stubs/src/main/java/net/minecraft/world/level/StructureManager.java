// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structures started in a level; plain: none. */
public class StructureManager {
    public StructureStart getStructureWithPieceAt(BlockPos pos, ResourceKey<Structure> structure) { return StructureStart.INVALID_START; }
}
