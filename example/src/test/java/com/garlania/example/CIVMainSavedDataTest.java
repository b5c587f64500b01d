/*
 * Checks that the world's placement data survives being saved to NBT and decoded again, per
 * dimension for the NPC and anchor flags and once for the village position and the two structure
 * flags. All changes are made on a decoded copy, so the running server's data is left as it was.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.data.level.CIVMainSavedData;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** The world's placement flags, written and read back as the overworld's data storage does. */
class CIVMainSavedDataTest {
    private final ExampleHost host = ExampleHost.start();
    private final RegistryAccess registries = host.server().registryAccess();

    /** What the data storage reads back after saving the data. */
    private CIVMainSavedData reload(CIVMainSavedData data) {
        // Saves into a fresh compound and decodes it with the server's registries, giving a
        // separate object built only from what was written.
        return CIVMainSavedData.decode(data.save(new CompoundTag(), registries), registries);
    }

    @Test
    void placementFlagsSurviveSaveAndLoadPerDimension() {
        ServerLevel institute = host.server().getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);
        ServerLevel gyms = host.server().getLevel(CIVDimensions.GYMS_LEVEL_KEY);
        CIVMainSavedData live = CIVMainSavedData.get(gyms);
        // Both dimensions return the same object, so one saved-data instance holds the entries for
        // every dimension.
        assertSame(live, CIVMainSavedData.get(institute), "one instance for every dimension");
        // An empty tag decodes with the village position at BlockPos.ZERO.
        assertEquals(BlockPos.ZERO, CIVMainSavedData.decode(new CompoundTag(), registries).getVillagePos());

        // Changes go to a copy, so the live world keeps its state.
        CIVMainSavedData copy = reload(live);
        // A freshly decoded object starts clean, so the dirty check below shows that the setters
        // mark it.
        assertFalse(copy.isDirty());
        copy.setNpcPlaced(gyms, true);
        copy.setAnchorPlaced(gyms, false);
        copy.setNpcPlaced(institute, false);
        // The negative z checks that signed coordinates come back unchanged.
        copy.setVillagePos(new BlockPos(120, 64, -35));
        copy.setJirachiDreamIslandPlaced();
        copy.setDragonSpiralTowerPlaced();
        assertTrue(copy.isDirty(), "the storage saves only dirty data");

        CIVMainSavedData loaded = reload(copy);
        assertTrue(loaded.isNpcPlaced(gyms));
        assertFalse(loaded.isAnchorPlaced(gyms));
        assertFalse(loaded.isNpcPlaced(institute));
        // The test never touched this flag on the copy, so it shows that per-dimension entries
        // copied from the live data carry over through both reloads.
        assertTrue(loaded.isAnchorPlaced(institute), "placed when Dev joined");
        assertEquals(new BlockPos(120, 64, -35), loaded.getVillagePos());
        assertTrue(loaded.isJirachiDreamIslandPlaced());
        assertTrue(loaded.isDragonSpiralTowerPlaced());
    }
}
