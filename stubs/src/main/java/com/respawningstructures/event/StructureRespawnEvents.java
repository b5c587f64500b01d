// Stand-in for Respawning Structures (not available here): only the members this project calls.
package com.respawningstructures.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class StructureRespawnEvents {
    /** Asked before a structure respawns; any listener answering false stops it. */
    public static final List<Predicate<CanRespawnEvent>> CAN_RESPAWN_EVENT = new CopyOnWriteArrayList<>();

    private StructureRespawnEvents() {}

    public static class CanRespawnEvent {
        public final ServerLevel level;
        public final StructureData structureData;

        public CanRespawnEvent(ServerLevel level, StructureData structureData) {
            this.level = level;
            this.structureData = structureData;
        }
    }

    /** The saved state of one respawning structure. */
    public static class StructureData {
        private final StructureStart structureStart;

        public StructureData(StructureStart structureStart) {
            this.structureStart = structureStart;
        }

        public StructureStart getStructureStart() { return structureStart; }
    }
}
