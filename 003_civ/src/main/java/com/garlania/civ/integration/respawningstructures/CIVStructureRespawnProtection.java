/*
 * Blocks a structure from respawning while any player in its level is within 256 blocks of the
 * structure's bounding box. register adds one predicate to the respawn event, and the predicate
 * returns false when that happens. The predicate checks each player with isWithinProtectionRadius,
 * which uses distanceOutside to measure the gap from the player to the nearest point of the box on
 * each axis.
 */
package com.garlania.civ.integration.respawningstructures;

import com.respawningstructures.event.StructureRespawnEvents;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class CIVStructureRespawnProtection {
    private static final double PLAYER_PROTECTION_RADIUS = 256.0D;
    private static final double PLAYER_PROTECTION_RADIUS_SQR = PLAYER_PROTECTION_RADIUS * PLAYER_PROTECTION_RADIUS;
    /**
     * Set by the first register call, so later calls return early and the predicate is added only
     * once.
     */
    private static boolean registered;

    private CIVStructureRespawnProtection() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        registered = true;
        StructureRespawnEvents.CAN_RESPAWN_EVENT.add((Predicate<StructureRespawnEvents.CanRespawnEvent>) event -> {
            StructureStart structureStart = event.structureData.getStructureStart();
            // A missing or invalid start has no box to measure, so the respawn is allowed.
            if (structureStart == null || !structureStart.isValid()) {
                return true;
            }

            BoundingBox structureBoundingBox = structureStart.getBoundingBox();
            return event.level.players().stream()
                    .noneMatch(player -> isWithinProtectionRadius(player, structureBoundingBox));
        });
    }

    private static boolean isWithinProtectionRadius(ServerPlayer player, BoundingBox structureBoundingBox) {
        // The +1 turns the inclusive block maximum into the far face of the last block, so a
        // player at x = maxX + 0.5 is inside on that axis (distance 0).
        double dx = distanceOutside(player.getX(), structureBoundingBox.minX(), structureBoundingBox.maxX() + 1.0D);
        double dy = distanceOutside(player.getY(), structureBoundingBox.minY(), structureBoundingBox.maxY() + 1.0D);
        double dz = distanceOutside(player.getZ(), structureBoundingBox.minZ(), structureBoundingBox.maxZ() + 1.0D);
        // Squares are compared to avoid a square root: dx = 200, dy = 0, dz = 150 gives 62500 ≤
        // 65536, so that player blocks the respawn.
        return dx * dx + dy * dy + dz * dz <= PLAYER_PROTECTION_RADIUS_SQR;
    }

    /**
     * Returns 0 when value lies within [min, max], otherwise the gap to the nearer edge.
     */
    private static double distanceOutside(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0D;
    }
}
