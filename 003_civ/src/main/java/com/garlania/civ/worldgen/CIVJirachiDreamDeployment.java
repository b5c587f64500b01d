/*
 * Prepares the Jirachi Dream dimension for a visitor: it loads the island's chunks, places the
 * "mythical:island_of_dreams" template once per world, makes sure a tagged, persistent,
 * uncatchable Jirachi is near the island, and returns ARRIVAL as the spawn point. Chunks are
 * loaded before both placement and the Jirachi search, since neither can reach unloaded chunks.
 * The placed state lives in CIVMainSavedData, while each Jirachi carries DREAM_JIRACHI_TAG in its
 * persistent data, which isDreamJirachi and isDuplicateDreamJirachi read.
 */
package com.garlania.civ.worldgen;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.level.CIVMainSavedData;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.phys.AABB;

public final class CIVJirachiDreamDeployment {
    /**
     * Stored as a boolean in the entity's persistent data, so the mark is saved with the entity.
     */
    public static final String DREAM_JIRACHI_TAG = "civ_legendary_jirachi_dream";
    /**
     * ARRIVAL is the position handed back to callers; JIRACHI_POS is where a fallback Jirachi
     * stands, turned to face ARRIVAL.
     */
    public static final BlockPos ARRIVAL = new BlockPos(4, 70, 16);
    public static final BlockPos JIRACHI_POS = new BlockPos(19, 69, 10);

    private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("mythical", "island_of_dreams");
    /**
     * The island's minimum corner; at x 0 and z 0 it starts in chunk (0, 0).
     */
    private static final BlockPos ORIGIN = new BlockPos(0, 60, 0);

    private CIVJirachiDreamDeployment() {
    }

    /**
     * Returns null when called for another dimension, when the template is missing, or when
     * placement fails, so callers must check for null before using the position.
     */
    public static BlockPos prepareAndFindSpawn(ServerLevel level) {
        if (!CIVDimensions.JIRACHI_DREAM_LEVEL_KEY.equals(level.dimension())) {
            return null;
        }
        Optional<StructureTemplate> optional = level.getStructureManager().get(TEMPLATE);
        if (optional.isEmpty()) {
            CIVCoreMod.LOGGER.error("[JirachiDream] Missing structure template {}", TEMPLATE);
            return null;
        }

        StructureTemplate template = optional.get();
        // Runs on every call, even once the island exists, because ensureBattleJirachi needs the
        // area loaded to find entities.
        ensureLoaded(level, template);

        CIVMainSavedData data = CIVMainSavedData.get(level);
        // Later calls skip placement but still reach ensureBattleJirachi, so a missing Jirachi is
        // replaced on any visit.
        if (!data.isJirachiDreamIslandPlaced()) {
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setMirror(Mirror.NONE)
                    .setRotation(Rotation.NONE)
                    .addProcessor(new BlockIgnoreProcessor(List.of(Blocks.STRUCTURE_VOID)));
            boolean placed = template.placeInWorld(level, ORIGIN, ORIGIN, settings, StructureBlockEntity.createRandom(0L), Block.UPDATE_CLIENTS);
            if (!placed) {
                CIVCoreMod.LOGGER.error("[JirachiDream] Failed to place {} at {}", TEMPLATE, ORIGIN);
                // The flag stays unset here, so the next call tries to place the island again.
                return null;
            }
            data.setJirachiDreamIslandPlaced();
            CIVCoreMod.LOGGER.info("[JirachiDream] Placed {} at {}", TEMPLATE, ORIGIN);
        }
        ensureBattleJirachi(level, template);
        return ARRIVAL;
    }

    /**
     * A Jirachi counts if it carries the tag, or if it is in the dream dimension at all, even
     * untagged; only the species path is compared, so a "jirachi" from any namespace matches.
     */
    public static boolean isDreamJirachi(PokemonEntity pokemon) {
        return pokemon.getPersistentData().getBoolean(DREAM_JIRACHI_TAG)
                || (CIVDimensions.JIRACHI_DREAM_LEVEL_KEY.equals(pokemon.level().dimension())
                && "jirachi".equals(pokemon.getPokemon().getSpecies().getResourceIdentifier().getPath()));
    }

    /**
     * True for a tagged Jirachi joining a level that already holds another tagged one nearby, such
     * as a saved Jirachi whose entities loaded after a fallback one was spawned in its place.
     */
    public static boolean isDuplicateDreamJirachi(PokemonEntity pokemon, Level level) {
        // Short-circuits to false for untagged entities without searching; the search reaches 64
        // blocks past the entity's box on every side and excludes the entity itself.
        return pokemon.getPersistentData().getBoolean(DREAM_JIRACHI_TAG)
                && !level.getEntitiesOfClass(PokemonEntity.class, pokemon.getBoundingBox().inflate(64.0D),
                other -> other != pokemon && other.getPersistentData().getBoolean(DREAM_JIRACHI_TAG)).isEmpty();
    }

    /**
     * Applies the uncatchable property to the entity.
     */
    public static void makeUncatchable(PokemonEntity pokemon) {
        UncatchableProperty.INSTANCE.uncatchable().apply(pokemon);
    }

    // Tags every Jirachi around the island, spawning one if none is present.
    private static void ensureBattleJirachi(ServerLevel level, StructureTemplate template) {
        // The search box runs from ORIGIN to ORIGIN plus the template size, widened by 24 on every
        // side; with ORIGIN y 60 it starts at y 36.
        Vec3i size = template.getSize();
        BlockPos max = ORIGIN.offset(size);
        AABB area = new AABB(ORIGIN.getX(), ORIGIN.getY(), ORIGIN.getZ(), max.getX(), max.getY(), max.getZ()).inflate(24.0D);
        // Matches every Jirachi in the box whatever its tag or ownership, and all of them get
        // tagged below.
        List<PokemonEntity> existing = level.getEntitiesOfClass(PokemonEntity.class, area,
                pokemon -> "jirachi".equals(pokemon.getPokemon().getSpecies().getResourceIdentifier().getPath()));

        // If spawning fails, the list stays empty and the loop below does nothing.
        if (existing.isEmpty()) {
            PokemonEntity spawned = spawnFallbackJirachi(level);
            if (spawned != null) {
                existing = List.of(spawned);
            }
        }

        // Tagging repeats on each call; setting the same flags again changes nothing.
        for (PokemonEntity pokemon : existing) {
            pokemon.getPersistentData().putBoolean(DREAM_JIRACHI_TAG, true);
            pokemon.setPersistenceRequired();
            makeUncatchable(pokemon);
        }
    }

    private static PokemonEntity spawnFallbackJirachi(ServerLevel level) {
        // Returns null when "cobblemon:jirachi" is not registered, so no Jirachi is created.
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", "jirachi"));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[JirachiDream] Cannot spawn fallback Jirachi: species is missing");
            return null;
        }
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(50);
        // nextInt(64) returns 0 to 63, so one roll in 64 gives a shiny.
        pokemon.setShiny(level.random.nextInt(64) == 0);
        pokemon.initializeMoveset(true);
        // The registry entry is cast unchecked to the Pokémon entity type.
        EntityType<PokemonEntity> type = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE.get(
                ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
        PokemonEntity entity = new PokemonEntity(level, pokemon, type);
        // The yaw faces ARRIVAL: dx = -15, dz = 6, and a Minecraft yaw faces (-sin, cos), so
        // atan2(-dx, dz) = atan2(15, 6) is about +68.2 degrees.
        float yaw = (float) (Math.atan2(JIRACHI_POS.getX() - ARRIVAL.getX(), ARRIVAL.getZ() - JIRACHI_POS.getZ()) * 180.0D / Math.PI);
        // Adding 0.5 centres the entity on the block in x and z, with its feet at y 69.
        entity.moveTo(JIRACHI_POS.getX() + 0.5D, JIRACHI_POS.getY(), JIRACHI_POS.getZ() + 0.5D, yaw, 0.0F);
        entity.setPersistenceRequired();
        entity.getPersistentData().putBoolean(DREAM_JIRACHI_TAG, true);
        makeUncatchable(entity);
        // On failure the entity is already tagged but not in the world, and null tells
        // ensureBattleJirachi there is nothing to tag.
        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[JirachiDream] Failed to add fallback Jirachi at {}", JIRACHI_POS);
            return null;
        }
        CIVCoreMod.LOGGER.info("[JirachiDream] Spawned fallback Jirachi at {}", JIRACHI_POS);
        return entity;
    }

    /**
     * Same chunk range as the tower deployment but fixed to ORIGIN; a template 40 wide, for
     * example, ends at x 40 in chunk 2, loading columns 0 to 2.
     */
    private static void ensureLoaded(ServerLevel level, StructureTemplate template) {
        ChunkPos min = new ChunkPos(ORIGIN);
        ChunkPos max = new ChunkPos(ORIGIN.offset(template.getSize()));
        ChunkPos.rangeClosed(min, max).forEach(pos -> level.getChunk(pos.x, pos.z));
    }
}
