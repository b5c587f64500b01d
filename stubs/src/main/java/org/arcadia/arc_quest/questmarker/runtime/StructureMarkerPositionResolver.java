// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.questmarker.runtime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;

public final class StructureMarkerPositionResolver {
    private StructureMarkerPositionResolver() {
    }

    /** Puts a found structure position at the marker's fixed height, if it has one. */
    public static BlockPos adjustY(ServerLevel level, BlockPos pos, MarkableObject.StructureNearest structure) {
        return pos == null || structure.fixedY() == null ? pos : new BlockPos(pos.getX(), structure.fixedY(), pos.getZ());
    }
}
