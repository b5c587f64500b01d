/*
 * In the End, removes every living Ender Dragon and places the
 * "legendarymonuments:dragonspiraltower" template once per world at a fixed origin, recording
 * success in CIVMainSavedData. Dragon removal runs on every call, before the placed check, so
 * dragons are cleared even after the tower exists. A missing template or a failed placement leaves
 * the flag unset, so a later call tries again.
 */
package com.garlania.civ.worldgen;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.level.CIVMainSavedData;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class CIVDragonSpiralTowerDeployment {
    private static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("legendarymonuments", "dragonspiraltower");

    /**
     * The template's minimum corner goes here; with no rotation or mirror the tower covers ORIGIN
     * up to ORIGIN plus the template size.
     */
    private static final BlockPos ORIGIN = new BlockPos(-24, 57, -24);

    private CIVDragonSpiralTowerDeployment() {}

    public static void placeIfNeeded(ServerLevel level) {
        // Any level other than the End returns without removing dragons or placing anything.
        if (!Level.END.equals(level.dimension())) {
            return;
        }

        removeExistingDragons(level);

        CIVMainSavedData data = CIVMainSavedData.get(level);
        if (data.isDragonSpiralTowerPlaced()) {
            return;
        }

        Optional<StructureTemplate> optional = level.getStructureManager().get(TEMPLATE);
        if (optional.isEmpty()) {
            CIVCoreMod.LOGGER.warn("[DragonSpiralTower] Template {} is unavailable; will retry later", TEMPLATE);
            return;
        }

        StructureTemplate template = optional.get();
        // Loads every chunk the tower will cover first, so placeInWorld can write into all of
        // them.
        ensureLoaded(level, ORIGIN, template);

        // Blocks marked as structure void in the template are skipped, which leaves whatever is
        // already in those cells.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .addProcessor(new BlockIgnoreProcessor(List.of(Blocks.STRUCTURE_VOID)));

        // The pivot is unused with Rotation.NONE. The random is seeded with 0, so any randomness
        // during placement repeats on every retry, and UPDATE_CLIENTS sends changes to clients
        // without neighbour updates.
        boolean placed = template.placeInWorld(
                level,
                ORIGIN,
                ORIGIN,
                settings,
                StructureBlockEntity.createRandom(0L),
                Block.UPDATE_CLIENTS);
        if (placed) {
            data.setDragonSpiralTowerPlaced();
            CIVCoreMod.LOGGER.info("[DragonSpiralTower] Placed {} at {} in the End", TEMPLATE, ORIGIN);
        } else {
            CIVCoreMod.LOGGER.warn("[DragonSpiralTower] Failed to place {} at {}; will retry later", TEMPLATE, ORIGIN);
        }
    }

    private static void ensureLoaded(ServerLevel level, BlockPos origin, StructureTemplate template) {
        // Chunk coordinates floor the block coordinates: ORIGIN x -24 falls in chunk -2, and with
        // a template 48 wide the far edge at x 24 falls in chunk 1, loading columns -2 to 1.
        ChunkPos min = new ChunkPos(origin);
        ChunkPos max = new ChunkPos(origin.offset(template.getSize()));
        ChunkPos.rangeClosed(min, max).forEach(pos -> level.getChunk(pos.x, pos.z));
    }

    private static void removeExistingDragons(ServerLevel level) {
        // discard removes the dragon without it dying, so no death drops or death handling follow;
        // already dead dragons are left alone.
        for (EnderDragon dragon : level.getDragons()) {
            if (dragon.isAlive()) {
                dragon.discard();
                CIVCoreMod.LOGGER.info("[DragonSpiralTower] Removed an existing Ender Dragon from the tower arena");
            }
        }
    }
}
