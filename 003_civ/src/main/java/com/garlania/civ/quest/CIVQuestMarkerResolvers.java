/*
 * Supplies a quest-marker resolver that points a player to the nearest matching entity and
 * otherwise to the nearest structure from a tag. The factory methods encode their settings as
 * string arguments of a CustomResolver. register installs resolve under the ENTITY_OR_STRUCTURE
 * id, and resolve decodes and checks those strings each time a marker is resolved. Found positions
 * are cached per player under the structure tag id in CIVPlayerDataManager. An entity hit
 * therefore also refreshes the structure fallback, and a cached entry short-circuits later
 * structure searches.
 */
package com.garlania.civ.quest;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.quest.legendary.CIVLegendaryHoennCrisis;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerData;
import org.arcadia.arc_quest.questmarker.api.ResolvedMarkTarget;
import org.arcadia.arc_quest.questmarker.runtime.StructureMarkerPositionResolver;

public final class CIVQuestMarkerResolvers {
    /**
     * Resolver id written into every CustomResolver built here, and the id that register binds
     * resolve to.
     */
    public static final String ENTITY_OR_STRUCTURE = "incandescentveritycore:entity_or_structure";

    /**
     * Read only as a fallback when ENTITY_TYPES is absent; the factories here always write
     * ENTITY_TYPES.
     */
    private static final String ENTITY_TYPE = "entity_type";
    private static final String ENTITY_TYPES = "entity_types";
    private static final String ENTITY_RADIUS = "entity_radius";
    private static final String STRUCTURE_TAG = "structure_tag";
    private static final String STRUCTURE_RADIUS = "structure_radius";
    private static final String FIXED_Y = "fixed_y";
    private static final String USE_SURFACE_Y = "use_surface_y";
    private static final String SCENE_ASPECT = "scene_aspect";
    /**
     * Player data key of the compound that holds cached positions, keyed by structure tag id
     * string.
     */
    private static final String STRUCTURE_CACHE = "quest_marker_structure_cache";

    private static boolean registered;

    private CIVQuestMarkerResolvers() {
    }

    /**
     * The flag and synchronized keep repeated calls from registering the resolver more than once.
     */
    public static synchronized void register() {
        if (registered) return;
        ArcQuestAPI.registerMarkTargetResolver(ENTITY_OR_STRUCTURE, (player, level, target) -> resolve(target, player, level));
        registered = true;
    }

    public static MarkableObject.CustomResolver entityOrStructure(ResourceLocation entityType,
                                                                  int entityRadius,
                                                                  TagKey<Structure> structureTag,
                                                                  int structureRadius,
                                                                  Integer fixedY,
                                                                  boolean useSurfaceY) {
        return entityOrStructure(List.of(entityType), entityRadius, structureTag, structureRadius, fixedY, useSurfaceY);
    }

    /**
     * Rejects a fixed Y together with surface Y, and an empty type list. Radii are not checked
     * here; resolve's positiveInt rejects values of zero or less later. structureTag must not be
     * null because its location is read. Types are joined with commas, for example two types give
     * "a:x,a:y".
     */
    public static MarkableObject.CustomResolver entityOrStructure(List<ResourceLocation> entityTypes,
                                                                  int entityRadius,
                                                                  TagKey<Structure> structureTag,
                                                                  int structureRadius,
                                                                  Integer fixedY,
                                                                  boolean useSurfaceY) {
        if (fixedY != null && useSurfaceY) {
            throw new IllegalArgumentException("fixedY and useSurfaceY cannot both be set");
        }
        if (entityTypes.isEmpty()) {
            throw new IllegalArgumentException("entityTypes cannot be empty");
        }
        Map<String, String> args = new LinkedHashMap<>();
        args.put(ENTITY_TYPES, entityTypes.stream().map(ResourceLocation::toString).collect(Collectors.joining(",")));
        args.put(ENTITY_RADIUS, Integer.toString(entityRadius));
        args.put(STRUCTURE_TAG, structureTag.location().toString());
        args.put(STRUCTURE_RADIUS, Integer.toString(structureRadius));
        if (fixedY != null) args.put(FIXED_Y, fixedY.toString());
        if (useSurfaceY) args.put(USE_SURFACE_Y, Boolean.TRUE.toString());
        return new MarkableObject.CustomResolver(ENTITY_OR_STRUCTURE, args);
    }

    /**
     * Reuses entityOrStructure for the Cobblemon pokemon type, then copies its arguments into a
     * new map and adds the scene aspect. This restricts matches to PokemonEntity instances that
     * have that aspect.
     */
    public static MarkableObject.CustomResolver scenePokemonOrStructure(String sceneAspect,
                                                                        int entityRadius,
                                                                        TagKey<Structure> structureTag,
                                                                        int structureRadius,
                                                                        Integer fixedY,
                                                                        boolean useSurfaceY) {
        MarkableObject.CustomResolver base = entityOrStructure(
                ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"),
                entityRadius,
                structureTag,
                structureRadius,
                fixedY,
                useSurfaceY
        );
        Map<String, String> args = new LinkedHashMap<>(base.args());
        args.put(SCENE_ASPECT, sceneAspect);
        return new MarkableObject.CustomResolver(ENTITY_OR_STRUCTURE, args);
    }

    /**
     * Writes no structure tag, so resolve returns null when no matching entity is within range.
     * The sentinel aspect makes resolve test the species with isUltraBeast instead of an aspect
     * lookup.
     */
    public static MarkableObject.CustomResolver ultraBeast(int entityRadius) {
        Map<String, String> args = new LinkedHashMap<>();
        args.put(ENTITY_TYPES, ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon").toString());
        args.put(ENTITY_RADIUS, Integer.toString(entityRadius));
        args.put(SCENE_ASPECT, "__ultra_beast_species__");
        return new MarkableObject.CustomResolver(ENTITY_OR_STRUCTURE, args);
    }

    /**
     * Resolution order is a live entity within the radius, then a cached structure position, then
     * a fresh structure search. A null result means no target was found. Malformed or missing
     * arguments throw IllegalArgumentException, or NumberFormatException for non-numeric numbers.
     */
    private static ResolvedMarkTarget resolve(MarkableObject.CustomResolver target, ServerPlayer player, ServerLevel level) {
        Map<String, String> args = target.args();
        String encodedEntityTypes = args.getOrDefault(ENTITY_TYPES, args.get(ENTITY_TYPE));
        if (encodedEntityTypes == null || encodedEntityTypes.isBlank()) {
            throw new IllegalArgumentException("Missing marker entity types");
        }
        // The comma list is trimmed and blank pieces are dropped. Any id not in the entity
        // registry throws rather than being skipped.
        List<? extends EntityType<?>> entityTypes = Arrays.stream(encodedEntityTypes.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(ResourceLocation::parse)
                .map(entityId -> BuiltInRegistries.ENTITY_TYPE.getOptional(entityId)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown marker entity type: " + entityId)))
                .toList();
        // The cast to double avoids int overflow when squaring. For a radius of 32 the limit is
        // 1024. The inflated box is a cube, so this squared check trims its corners to a sphere.
        int entityRadius = positiveInt(args, ENTITY_RADIUS);
        double radiusSquared = (double) entityRadius * entityRadius;
        String sceneAspect = args.get(SCENE_ASPECT);
        String structureValue = args.get(STRUCTURE_TAG);
        ResourceLocation structureId = structureValue == null ? null : ResourceLocation.parse(structureValue);
        // getEntities excludes the player itself. A LegendaryStoryActorEntity counts only while
        // isSkyPillarNavigationTarget accepts it for this player. Among the matches, the one
        // closest to the player wins.
        Entity nearest = level.getEntities(player, player.getBoundingBox().inflate(entityRadius), entity -> entity.isAlive()
                        && entityTypes.contains(entity.getType())
                        && (sceneAspect == null
                        || (entity instanceof PokemonEntity pokemon && ("__ultra_beast_species__".equals(sceneAspect)
                        ? isUltraBeast(pokemon) : CobblemonPokemonUtils.hasSceneAspect(pokemon, sceneAspect))))
                        && (!(entity instanceof LegendaryStoryActorEntity actor) || CIVLegendaryHoennCrisis.isSkyPillarNavigationTarget(player, actor))
                        && entity.distanceToSqr(player) <= radiusSquared).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (nearest != null) {
            // An entity hit is also stored as the structure fallback, so a later resolve without
            // the entity nearby returns this spot.
            if (structureId != null) {
                cacheTarget(player, structureId, level.dimension().location().toString(), nearest.getX(), nearest.getY(), nearest.getZ());
            }
            // Entity targets carry the entity's network id and UUID and attach at its head.
            return new ResolvedMarkTarget(nearest.getX(), nearest.getY(), nearest.getZ(),
                    level.dimension().location().toString(), nearest.getId(), nearest.getUUID().toString(),
                    "", QuestMarkerData.EntityAttachPoint.HEAD);
        }
        if (structureId == null) {
            return null;
        }
        // A stored position is returned without running the structure search or checking the
        // current dimension.
        ResolvedMarkTarget cached = cachedTarget(player, structureId);
        if (cached != null) {
            return cached;
        }
        TagKey<Structure> structureTag = TagKey.create(Registries.STRUCTURE, structureId);
        int structureRadius = positiveInt(args, STRUCTURE_RADIUS);
        // A FIXED_Y value that is not an integer makes Integer.valueOf throw here.
        Integer fixedY = args.containsKey(FIXED_Y) ? Integer.valueOf(args.get(FIXED_Y)) : null;
        boolean useSurfaceY = Boolean.parseBoolean(args.getOrDefault(USE_SURFACE_Y, "false"));
        MarkableObject.StructureNearest structure = new MarkableObject.StructureNearest(
                structureTag, structureRadius, fixedY, useSurfaceY);
        // The false flag asks vanilla not to skip already-known structures. The result may be null
        // when none is found within the radius.
        BlockPos position = level.findNearestMapStructure(structureTag, player.blockPosition(), structureRadius, false);
        position = StructureMarkerPositionResolver.adjustY(level, position, structure);
        // Checked after the Y adjustment so that a missing structure yields null.
        if (position == null) {
            return null;
        }
        // X and Z are moved to the block center, while Y is kept as the adjusted block height.
        double x = position.getX() + 0.5;
        double y = position.getY();
        double z = position.getZ() + 0.5;
        String dimension = level.dimension().location().toString();
        cacheTarget(player, structureId, dimension, x, y, z);
        return ResolvedMarkTarget.position(x, y, z, dimension);
    }

    /**
     * Only the species path is compared, so the namespace of the species id is ignored. The set of
     * eleven names is rebuilt on every call.
     */
    private static boolean isUltraBeast(PokemonEntity entity) {
        return Set.of(
                "nihilego", "buzzwole", "pheromosa", "xurkitree", "celesteela", "kartana",
                "guzzlord", "stakataka", "blacephalon", "poipole", "naganadel"
        ).contains(entity.getPokemon().getSpecies().getResourceIdentifier().getPath());
    }

    /**
     * Returns null when there is no entry for the tag or its stored dimension is blank.
     */
    private static ResolvedMarkTarget cachedTarget(ServerPlayer player, ResourceLocation structureId) {
        CompoundTag cache = CIVPlayerDataManager.getCompoundData(player, STRUCTURE_CACHE);
        if (!cache.contains(structureId.toString())) {
            return null;
        }
        CompoundTag entry = cache.getCompound(structureId.toString());
        String dimension = entry.getString("dimension");
        if (dimension.isBlank()) {
            return null;
        }
        return ResolvedMarkTarget.position(entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"), dimension);
    }

    /**
     * Skips the write when the stored entry already has the same dimension and coordinates, so
     * unchanged positions do not rewrite player data. A missing entry reads as an empty compound,
     * so the comparison fails and a new entry is written. Double.compare treats -0.0 and 0.0 as
     * different.
     */
    private static void cacheTarget(ServerPlayer player,
                                    ResourceLocation structureId,
                                    String dimension,
                                    double x,
                                    double y,
                                    double z) {
        CompoundTag cache = CIVPlayerDataManager.getCompoundData(player, STRUCTURE_CACHE);
        CompoundTag previous = cache.getCompound(structureId.toString());
        if (dimension.equals(previous.getString("dimension"))
                && Double.compare(x, previous.getDouble("x")) == 0
                && Double.compare(y, previous.getDouble("y")) == 0
                && Double.compare(z, previous.getDouble("z")) == 0) {
            return;
        }
        CompoundTag entry = new CompoundTag();
        entry.putString("dimension", dimension);
        entry.putDouble("x", x);
        entry.putDouble("y", y);
        entry.putDouble("z", z);
        // The updated cache compound is handed back to CIVPlayerDataManager under the same key.
        cache.put(structureId.toString(), entry);
        CIVPlayerDataManager.putCompoundData(player, STRUCTURE_CACHE, cache);
    }

    /**
     * Throws when the key is missing or its value is blank.
     */
    private static String required(Map<String, String> args, String key) {
        String value = args.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing marker resolver argument: " + key);
        }
        return value;
    }

    /**
     * A non-numeric value throws NumberFormatException from parseInt. Zero and negatives throw
     * IllegalArgumentException, naming the key.
     */
    private static int positiveInt(Map<String, String> args, String key) {
        int value = Integer.parseInt(required(args, key));
        if (value <= 0) {
            throw new IllegalArgumentException(key + " must be > 0");
        }
        return value;
    }
}
