// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.util.LinkedHashMap;
import java.util.Map;

/** The structures started in a level; plain: none, until one is started. */
public class StructureManager {
    private final Map<ResourceKey<Structure>, StructureStart> starts = new LinkedHashMap<>();

    /** Starts the structure in this level (one start per structure here); an invalid start removes it. */
    public void setStartForStructure(ResourceKey<Structure> structure, StructureStart start) {
        if (start.isValid()) starts.put(structure, start); else starts.remove(structure);
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, ResourceKey<Structure> structure) {
        StructureStart start = starts.getOrDefault(structure, StructureStart.INVALID_START);
        BoundingBox box = start.getBoundingBox();
        return box != null && pos.getX() >= box.minX() && pos.getX() <= box.maxX() && pos.getY() >= box.minY()
                && pos.getY() <= box.maxY() && pos.getZ() >= box.minZ() && pos.getZ() <= box.maxZ() ? start : StructureStart.INVALID_START;
    }
}
