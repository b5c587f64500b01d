/*
 * Spawns, marks, recognises and removes the Pokemon entities used in story scenes and story
 * battles. Scene spawners build a Pokemon, force scene aspects on it, lock the entity in place,
 * add it to the level and then discard other entities in that level that match the same predicate.
 * Owned battle Pokemon store a player UUID under a shared persistent key, and Poochyena and Ditto
 * also carry it as a prefixed aspect. The Poochyena and Ditto owner getters read persistent data
 * first, then entity aspects, then the Pokemon's forced aspects. The is* predicates combine into
 * isNonInteractiveScenePokemon, which canPlayerInteract and prepareNonInteractiveScenePokemon
 * depend on.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.entity.CIVEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Has only static members, and the private constructor below stops it from being instantiated. The
 * *_TAG constants are keys in an entity's persistent NBT data unless noted. The *_ASPECT constants
 * are forced aspect strings set on the Pokemon and copied into the entity's aspect data.
 */
public final class CobblemonPokemonUtils {
    /**
     * Persistent boolean written by spawnScenePoochyena and spawnDecorativePokemon.
     * isScenePoochyena accepts any entity carrying it, whatever its species.
     */
    public static final String SCENE_ENTITY_TAG = "civ_scene_entity";
    /**
     * Marks the Poochyena from spawnScenePoochyena. When a new one spawns, any other entity in the
     * level carrying this flag is discarded as a duplicate, no matter how far away it is.
     */
    private static final String FIXED_SCENE_POOCHYENA_TAG = "civ_fixed_scene_poochyena";
    /**
     * String key holding a namespaced species id such as cobblemon:onix. The Poochyena duplicate
     * sweep compares it with cobblemon:poochyena.
     */
    private static final String SCENE_SPECIES_TAG = "civ_species";
    public static final String BATTLE_ENTITY_TAG = "civ_battle_poochyena";
    public static final String DITTO_BATTLE_ENTITY_TAG = "civ_battle_ditto";
    /**
     * Key still read by getBattleDittoOwner, so entities carrying it resolve to their owner.
     * Nothing in this class writes it.
     */
    private static final String LEGACY_ZORUA_BATTLE_ENTITY_TAG = "civ_battle_zorua";
    /**
     * UUID key shared by every owned kind: Poochyena and Ditto battle entities, legendary battle
     * entities and showcases all store their player here.
     */
    public static final String TARGET_PLAYER_TAG = "civ_target_player";
    public static final String SCENE_ASPECT = "civ_scene";
    public static final String CRYSTAL_ONIX_SCENE_TAG = "civ_scene_crystal_onix";
    public static final String CRYSTAL_ONIX_SCENE_ASPECT = "civ_scene_crystal_onix";
    public static final String MIRAIDON_NERF_SCENE_TAG = "civ_scene_miraidon_nerf";
    public static final String MIRAIDON_NERF_SCENE_ASPECT = "civ_scene_miraidon_nerf";
    public static final String KORAIDON_NERF_SCENE_TAG = "civ_scene_koraidon_nerf";
    public static final String KORAIDON_NERF_SCENE_ASPECT = "civ_scene_koraidon_nerf";
    public static final String CHAPTER10_ZEKROM_SCENE_TAG = "civ_scene_chapter10_zekrom";
    public static final String CHAPTER10_ZEKROM_SCENE_ASPECT = "civ_scene_chapter10_zekrom";
    public static final String LEGENDARY_SHOWCASE_TAG = "civ_legendary_showcase";
    public static final String LEGENDARY_MEWTWO_SCENE_ASPECT = "civ_scene_legendary_mewtwo";
    public static final String LEGENDARY_LAPILAZ_GROUDON_ASPECT = "civ_scene_legendary_lapilaz_groudon";
    public static final String LEGENDARY_LAPILAZ_KYOGRE_ASPECT = "civ_scene_legendary_lapilaz_kyogre";
    public static final String LEGENDARY_LAPILAZ_RAYQUAZA_ASPECT = "civ_scene_legendary_lapilaz_rayquaza";
    /**
     * These three are vanilla entity tags read through getTags(), not persistent NBT.
     * prepareLegendaryTemplateScenePokemon maps each one to its matching ASPECT constant below.
     */
    public static final String LEGENDARY_TERRA_GROUDON_TAG = "civ_legendary_terra_groudon";
    public static final String LEGENDARY_MARINE_KYOGRE_TAG = "civ_legendary_marine_kyogre";
    public static final String LEGENDARY_SKY_PILLAR_RAYQUAZA_TAG = "civ_legendary_sky_pillar_rayquaza";
    public static final String LEGENDARY_TERRA_GROUDON_ASPECT = "civ_scene_legendary_terra_groudon";
    public static final String LEGENDARY_MARINE_KYOGRE_ASPECT = "civ_scene_legendary_marine_kyogre";
    public static final String LEGENDARY_SKY_PILLAR_RAYQUAZA_ASPECT = "civ_scene_legendary_sky_pillar_rayquaza";
    /**
     * Extra aspect that spawnLegendaryScenePokemon adds only when scaleTwo is true.
     */
    public static final String LEGENDARY_SCENE_SCALE_2_ASPECT = "civ_scene_scale_2";
    /**
     * When one of these is set together with a matching TARGET_PLAYER_TAG,
     * isOwnedTemporaryBattlePokemon returns true.
     */
    public static final String LEGENDARY_MEWTWO_BATTLE_TAG = "civ_legendary_mewtwo_battle";
    public static final String LEGENDARY_MANAPHY_BATTLE_TAG = "civ_legendary_manaphy";
    public static final String LEGENDARY_GROUDON_BATTLE_TAG = "civ_legendary_groudon_battle";
    public static final String LEGENDARY_KYOGRE_BATTLE_TAG = "civ_legendary_kyogre_battle";
    public static final String LEGENDARY_RAYQUAZA_BATTLE_TAG = "civ_legendary_rayquaza_encounter";
    /**
     * An owner aspect is the prefix followed by the UUID's string form. getOwner strips the prefix
     * and parses what remains.
     */
    public static final String BATTLE_OWNER_ASPECT_PREFIX = "civ_battle_owner_";
    public static final String DITTO_OWNER_ASPECT_PREFIX = "civ_ditto_owner_";
    /**
     * Tried after the Ditto prefix in owner lookups and removed with it in clearBattleDittoMarker.
     * Nothing here writes it.
     */
    private static final String LEGACY_ZORUA_OWNER_ASPECT_PREFIX = "civ_zorua_owner_";
    public static final String LEGENDARY_SHOWCASE_OWNER_ASPECT_PREFIX = "civ_legendary_showcase_owner_";

    private CobblemonPokemonUtils() {
    }

    /** Removes the player's temporary story battle Pokemon from every level. */
    public static void discardOwnedTemporaryBattlePokemon(MinecraftServer server, UUID owner) {
        // A null server or owner makes the call a no-op rather than an error.
        if (server == null || owner == null) {
            return;
        }
        // Every level is scanned, so an owned battle Pokemon is removed even when it is in a
        // different dimension from the player.
        for (ServerLevel level : server.getAllLevels()) {
            // Entities are copied into a list first, so discarding them inside the loop does not
            // change the sequence being iterated.
            List<Entity> entities = new ArrayList<>();
            level.getAllEntities().forEach(entities::add);
            for (Entity entity : entities) {
                if (entity instanceof PokemonEntity pokemon && isOwnedTemporaryBattlePokemon(pokemon, owner)) {
                    pokemon.discard();
                }
            }
        }
    }

    public static boolean isOwnedTemporaryBattlePokemon(PokemonEntity pokemon, UUID owner) {
        if (pokemon == null || owner == null) {
            return false;
        }
        // Both the UUID under TARGET_PLAYER_TAG and one of the seven battle booleans are required.
        // A showcase stores TARGET_PLAYER_TAG but none of these booleans, so it never matches.
        // getBoolean reads a missing key as false.
        CompoundTag data = pokemon.getPersistentData();
        return data.hasUUID(TARGET_PLAYER_TAG)
                && owner.equals(data.getUUID(TARGET_PLAYER_TAG))
                && (data.getBoolean(BATTLE_ENTITY_TAG)
                || data.getBoolean(DITTO_BATTLE_ENTITY_TAG)
                || data.getBoolean(LEGENDARY_MEWTWO_BATTLE_TAG)
                || data.getBoolean(LEGENDARY_MANAPHY_BATTLE_TAG)
                || data.getBoolean(LEGENDARY_GROUDON_BATTLE_TAG)
                || data.getBoolean(LEGENDARY_KYOGRE_BATTLE_TAG)
                || data.getBoolean(LEGENDARY_RAYQUAZA_BATTLE_TAG));
    }

    /**
     * Uses the mod's own scene Poochyena entity type rather than the generic Pokemon type. Returns
     * null when create gives null or the level refuses the entity.
     */
    @Nullable
    public static PokemonEntity spawnScenePoochyena(ServerLevel level, double x, double y, double z) {
        PokemonEntity entity = CIVEntities.SCENE_POOCHYENA.get().create(level);
        if (entity == null) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Failed to create scene Poochyena");
            return null;
        }

        // The scene aspect is forced on the Pokemon. The same Pokemon is then reassigned and its
        // aspects are copied into the entity's ASPECTS data, so both the Pokemon and the entity
        // carry civ_scene.
        addForcedAspect(entity.getPokemon(), SCENE_ASPECT);
        entity.setPokemon(entity.getPokemon());
        entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(entity.getPokemon().getAspects()));

        // SCENE_ENTITY_TAG lets isScenePoochyena recognise this entity, and
        // FIXED_SCENE_POOCHYENA_TAG lets the next spawn sweep it away.
        entity.getPersistentData().putBoolean(SCENE_ENTITY_TAG, true);
        entity.getPersistentData().putBoolean(FIXED_SCENE_POOCHYENA_TAG, true);
        // Yaw is a random angle in [0, 360) degrees and pitch stays level.
        entity.moveTo(x, y, z, level.random.nextFloat() * 360.0F, 0.0F);
        entity.setInvulnerable(true);
        entity.setPersistenceRequired();
        // finalizeSpawn runs after moveTo because the difficulty is looked up at the entity's
        // current block position.
        entity.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
        // On failure the sweep is skipped, so any earlier Poochyena stays in place.
        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Failed to add scene Poochyena at ({}, {}, {})", x, y, z);
            return null;
        }
        // The sweep runs only after the new entity is in the level, and it excludes that entity by
        // identity. Distance is compared squared against 64 * 64 = 4096. A tagged scene Poochyena
        // 50 blocks away gives 2500 and is removed, while one 70 blocks away gives 4900 and is
        // kept unless it has the fixed flag.
        removeFixedSceneDuplicates(level, entity, "research poochyena", pokemon -> pokemon.getPersistentData()
                .getBoolean(FIXED_SCENE_POOCHYENA_TAG)
                || (isScenePoochyena(pokemon)
                && "cobblemon:poochyena".equals(pokemon.getPersistentData().getString(SCENE_SPECIES_TAG))
                && pokemon.distanceToSqr(x, y, z) <= 64.0D * 64.0D));
        CIVCoreMod.LOGGER.info("[Cobblemon] Spawned scene Poochyena at ({}, {}, {})", x, y, z);
        return entity;
    }

    /**
     * Builds a level 22, non-shiny Onix with the crystal aspect and the scene aspect, frozen with
     * no AI, no physics and no gravity. Returns null if the species is unregistered or the level
     * refuses the entity.
     */
    @Nullable
    public static PokemonEntity spawnSceneCrystalOnix(ServerLevel level, double x, double y, double z, float yaw) {
        // If the lookup gives no species, the method logs and returns before any entity is
        // created.
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", "onix"));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Cannot create scene Crystal Onix: species is missing");
            return null;
        }

        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(22);
        pokemon.setShiny(false);
        addForcedAspect(pokemon, "crystal");
        addForcedAspect(pokemon, CRYSTAL_ONIX_SCENE_ASPECT);

        // The generic Pokemon entity type is looked up by id and cast, because the registry hands
        // back an untyped EntityType.
        @SuppressWarnings("unchecked")
        EntityType<PokemonEntity> pokemonType = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
        // Unlike the other builders, this one does not repeat setPokemon or write ASPECTS. The
        // persistent tag written below is enough on its own for isSceneCrystalOnix to match.
        PokemonEntity entity = new PokemonEntity(level, pokemon, pokemonType);
        entity.moveTo(x, y, z, yaw, 0.0F);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        entity.setNoAi(true);
        entity.noPhysics = true;
        entity.setNoGravity(true);
        entity.setInvulnerable(true);
        // Fire, frozen ticks and air are reset before the entity enters the level, so it starts
        // with none of those states.
        entity.clearFire();
        entity.setTicksFrozen(0);
        entity.setAirSupply(entity.getMaxAirSupply());
        entity.setPersistenceRequired();
        entity.getPersistentData().putBoolean(CRYSTAL_ONIX_SCENE_TAG, true);
        entity.getPersistentData().putString(SCENE_SPECIES_TAG, "cobblemon:onix");

        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Failed to add scene Crystal Onix at ({}, {}, {})", x, y, z);
            return null;
        }
        // Every other live entity in this level that isSceneCrystalOnix matches is discarded.
        removeFixedSceneDuplicates(level, entity, "crystal onix", CobblemonPokemonUtils::isSceneCrystalOnix);
        return entity;
    }

    /** Spawns an injured Miraidon or Koraidon scene Pokemon in a sleeping pose. */
    @Nullable
    public static PokemonEntity spawnInjuredRidePokemon(ServerLevel level, String speciesPath, double x, double y, double z, float yaw) {
        // Only the exact path "miraidon_nerf" selects Miraidon. Every other path, "koraidon_nerf"
        // included, takes the Koraidon tag, aspect and duplicate matcher.
        boolean miraidon = "miraidon_nerf".equals(speciesPath);
        Predicate<PokemonEntity> matcher = miraidon ? CobblemonPokemonUtils::isSceneMiraidonNerf
                : CobblemonPokemonUtils::isSceneKoraidonNerf;
        // The path doubles as the species id, so it must name a registered cobblemon species or
        // the method returns null.
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", speciesPath));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Cannot create injured scene Pokemon: {} is missing", speciesPath);
            return null;
        }
        String sceneTag = miraidon ? MIRAIDON_NERF_SCENE_TAG : KORAIDON_NERF_SCENE_TAG;
        String sceneAspect = miraidon ? MIRAIDON_NERF_SCENE_ASPECT : KORAIDON_NERF_SCENE_ASPECT;
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(5);
        pokemon.setShiny(false);
        addForcedAspect(pokemon, sceneAspect);

        @SuppressWarnings("unchecked")
        EntityType<PokemonEntity> pokemonType = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
        PokemonEntity entity = new PokemonEntity(level, pokemon, pokemonType);
        // Setting the Pokemon and ASPECTS explicitly puts the scene aspect into the entity's
        // aspect data, which the Miraidon and Koraidon predicates read through getAspects().
        entity.setPokemon(pokemon);
        entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(pokemon.getAspects()));
        entity.moveTo(x, y, z, yaw, 0.0F);
        // The stored spawn direction is given the same yaw as the position, so the two agree.
        entity.getEntityData().set(PokemonEntity.Companion.getSPAWN_DIRECTION(), yaw);
        StoryTrainerUtils.face(entity, yaw);
        entity.setNoAi(true);
        entity.noPhysics = true;
        entity.setNoGravity(true);
        entity.setInvulnerable(true);
        // prepareOrdinaryBattlePokemon sets both of these flags back to false.
        entity.getEntityData().set(PokemonEntity.Companion.getUNBATTLEABLE(), true);
        entity.getEntityData().set(PokemonEntity.Companion.getHIDE_LABEL(), true);
        // The sleep pose is applied before the entity is added. prepareNonInteractiveScenePokemon
        // applies it again to existing Miraidon and Koraidon scene entities.
        applyInjuredSleepPose(entity);
        entity.getPersistentData().putBoolean(sceneTag, true);
        // Records the requested path, for example cobblemon:miraidon_nerf.
        entity.getPersistentData().putString(SCENE_SPECIES_TAG, "cobblemon:" + speciesPath);
        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Failed to add injured {} at ({}, {}, {})", speciesPath, x, y, z);
            return null;
        }
        // The sweep uses this variant's own predicate, so spawning Miraidon leaves an existing
        // Koraidon scene entity in place.
        removeFixedSceneDuplicates(level, entity, speciesPath, matcher);
        return entity;
    }

    /**
     * Copies the forced aspects into a mutable set. Only when add reports a new aspect does it
     * store an immutable copy and recompute aspects, so repeating an aspect changes nothing on the
     * Pokemon.
     */
    public static void addForcedAspect(Pokemon pokemon, String aspect) {
        Set<String> forcedAspects = new HashSet<>(pokemon.getForcedAspects());
        if (forcedAspects.add(aspect)) {
            pokemon.setForcedAspects(Set.copyOf(forcedAspects));
            pokemon.updateAspects();
        }
    }

    /**
     * The owner is kept both as an aspect and in persistent data, and getBattlePoochyenaOwner
     * checks the persistent copy first.
     */
    public static void markBattlePoochyena(PokemonEntity entity, UUID owner) {
        markOwnedStoryPokemon(entity, owner, BATTLE_ENTITY_TAG, BATTLE_OWNER_ASPECT_PREFIX);
    }

    public static void markBattleDitto(PokemonEntity entity, UUID owner) {
        markOwnedStoryPokemon(entity, owner, DITTO_BATTLE_ENTITY_TAG, DITTO_OWNER_ASPECT_PREFIX);
    }

    /**
     * The aspect is the prefix plus the 36-character UUID string. The Pokemon is reassigned and
     * its aspects copied into ASPECTS, so the owner shows through entity.getAspects() as well as
     * through forced aspects. The persistent flag and TARGET_PLAYER_TAG are written after that.
     */
    private static void markOwnedStoryPokemon(PokemonEntity entity, UUID owner, String entityTag,
                                              String aspectPrefix) {
        addForcedAspect(entity.getPokemon(), aspectPrefix + owner);
        entity.setPokemon(entity.getPokemon());
        entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(entity.getPokemon().getAspects()));
        entity.getPersistentData().putBoolean(entityTag, true);
        entity.getPersistentData().putUUID(TARGET_PLAYER_TAG, owner);
    }

    /**
     * Removes only the aspect from the Pokemon and leaves any entity's persistent tags as they
     * are.
     */
    public static void clearBattlePoochyenaMarker(Pokemon pokemon) {
        clearOwnerAspect(pokemon, BATTLE_OWNER_ASPECT_PREFIX);
    }

    /**
     * Clears both the Ditto prefix and the LEGACY_ZORUA prefix, so a Pokemon marked either way
     * loses its owner aspect.
     */
    public static void clearBattleDittoMarker(Pokemon pokemon) {
        clearOwnerAspect(pokemon, DITTO_OWNER_ASPECT_PREFIX);
        clearOwnerAspect(pokemon, LEGACY_ZORUA_OWNER_ASPECT_PREFIX);
    }

    /**
     * Works on a copy, like addForcedAspect. removeIf drops every aspect starting with the prefix,
     * and nothing is written back when none matched.
     */
    private static void clearOwnerAspect(Pokemon pokemon, String aspectPrefix) {
        Set<String> forcedAspects = new HashSet<>(pokemon.getForcedAspects());
        if (forcedAspects.removeIf(aspect -> aspect.startsWith(aspectPrefix))) {
            pokemon.setForcedAspects(Set.copyOf(forcedAspects));
            pokemon.updateAspects();
        }
    }

    /**
     * True for SCENE_ENTITY_TAG, for the exact civ_scene aspect, or for a nickname containing
     * civ_scene. This covers Pokemon from spawnDecorativePokemon. Because the aspect test is
     * exact, civ_scene_crystal_onix does not count.
     */
    public static boolean isScenePoochyena(PokemonEntity entity) {
        return entity.getPersistentData().getBoolean(SCENE_ENTITY_TAG)
                || entity.getAspects().contains(SCENE_ASPECT)
                || entity.getEntityData().get(PokemonEntity.Companion.getNICKNAME()).getString().contains(SCENE_ASPECT);
    }
    /**
     * Each single-kind predicate accepts either the persistent tag or the aspect in the entity's
     * aspect data, so either signal alone is enough.
     */
    public static boolean isSceneCrystalOnix(PokemonEntity entity) {
        return entity.getPersistentData().getBoolean(CRYSTAL_ONIX_SCENE_TAG)
                || entity.getAspects().contains(CRYSTAL_ONIX_SCENE_ASPECT);
    }
    public static boolean isSceneMiraidonNerf(PokemonEntity entity) {
        return entity.getPersistentData().getBoolean(MIRAIDON_NERF_SCENE_TAG) || entity.getAspects().contains(MIRAIDON_NERF_SCENE_ASPECT);
    }

    public static boolean isSceneKoraidonNerf(PokemonEntity entity) {
        return entity.getPersistentData().getBoolean(KORAIDON_NERF_SCENE_TAG) || entity.getAspects().contains(KORAIDON_NERF_SCENE_ASPECT);
    }

    public static boolean isChapter10SceneZekrom(PokemonEntity entity) {
        return entity.getPersistentData().getBoolean(CHAPTER10_ZEKROM_SCENE_TAG)
                || entity.getAspects().contains(CHAPTER10_ZEKROM_SCENE_ASPECT);
    }

    /**
     * Any aspect starting with the showcase owner prefix counts, whatever UUID follows it.
     */
    public static boolean isLegendaryShowcase(PokemonEntity entity) {
        return entity.getPersistentData().getBoolean(LEGENDARY_SHOWCASE_TAG)
                || entity.getAspects().stream().anyMatch(aspect -> aspect.startsWith(LEGENDARY_SHOWCASE_OWNER_ASPECT_PREFIX));
    }

    /**
     * Checks the entity's aspect data and also the Pokemon's forced aspects, so an aspect forced
     * but not yet copied to the entity still counts.
     */
    public static boolean hasSceneAspect(PokemonEntity entity, String aspect) {
        return entity.getAspects().contains(aspect) || entity.getPokemon().getForcedAspects().contains(aspect);
    }

    /**
     * These four have no persistent tag or entity tag, so they match by aspect alone.
     */
    public static boolean isLegendaryMewtwoScene(PokemonEntity entity) {
        return hasSceneAspect(entity, LEGENDARY_MEWTWO_SCENE_ASPECT);
    }

    public static boolean isLegendaryLapilazGroudon(PokemonEntity entity) {
        return hasSceneAspect(entity, LEGENDARY_LAPILAZ_GROUDON_ASPECT);
    }

    public static boolean isLegendaryLapilazKyogre(PokemonEntity entity) {
        return hasSceneAspect(entity, LEGENDARY_LAPILAZ_KYOGRE_ASPECT);
    }

    public static boolean isLegendaryLapilazRayquaza(PokemonEntity entity) {
        return hasSceneAspect(entity, LEGENDARY_LAPILAZ_RAYQUAZA_ASPECT);
    }

    /**
     * The three templated legendaries count as scene Pokemon from their vanilla entity tag alone,
     * before any aspect is added.
     */
    public static boolean isLegendaryTerraGroudon(PokemonEntity entity) {
        return entity.getTags().contains(LEGENDARY_TERRA_GROUDON_TAG)
                || hasSceneAspect(entity, LEGENDARY_TERRA_GROUDON_ASPECT);
    }

    public static boolean isLegendaryMarineKyogre(PokemonEntity entity) {
        return entity.getTags().contains(LEGENDARY_MARINE_KYOGRE_TAG)
                || hasSceneAspect(entity, LEGENDARY_MARINE_KYOGRE_ASPECT);
    }

    public static boolean isLegendarySkyPillarRayquaza(PokemonEntity entity) {
        return entity.getTags().contains(LEGENDARY_SKY_PILLAR_RAYQUAZA_TAG)
                || hasSceneAspect(entity, LEGENDARY_SKY_PILLAR_RAYQUAZA_ASPECT);
    }

    /** Adds the scene aspect matching the legendary template tag, if it is not already present. */
    public static void prepareLegendaryTemplateScenePokemon(PokemonEntity entity) {
        // Tags are checked in the order Groudon, Kyogre, Rayquaza, and the first match chooses the
        // aspect. An entity with none of the three is left unchanged.
        String aspect = null;
        if (entity.getTags().contains(LEGENDARY_TERRA_GROUDON_TAG)) {
            aspect = LEGENDARY_TERRA_GROUDON_ASPECT;
        } else if (entity.getTags().contains(LEGENDARY_MARINE_KYOGRE_TAG)) {
            aspect = LEGENDARY_MARINE_KYOGRE_ASPECT;
        } else if (entity.getTags().contains(LEGENDARY_SKY_PILLAR_RAYQUAZA_TAG)) {
            aspect = LEGENDARY_SKY_PILLAR_RAYQUAZA_ASPECT;
        }
        // Returns early when the aspect is already on the entity or the Pokemon, so repeated calls
        // do nothing.
        if (aspect == null || hasSceneAspect(entity, aspect)) {
            return;
        }
        // Forces the aspect, reassigns the Pokemon, then copies the aspects into entity data.
        addForcedAspect(entity.getPokemon(), aspect);
        entity.setPokemon(entity.getPokemon());
        entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(entity.getPokemon().getAspects()));
    }

    /** Adds the Sky Pillar Rayquaza scene aspect and locks the entity as scenery. */
    public static void prepareSkyPillarRayquazaScenePokemon(PokemonEntity entity) {
        // The Rayquaza tag is not checked first. Once this aspect is present it makes
        // isLegendarySkyPillarRayquaza true, so the locking call below always proceeds.
        if (!hasSceneAspect(entity, LEGENDARY_SKY_PILLAR_RAYQUAZA_ASPECT)) {
            addForcedAspect(entity.getPokemon(), LEGENDARY_SKY_PILLAR_RAYQUAZA_ASPECT);
            entity.setPokemon(entity.getPokemon());
            entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(entity.getPokemon().getAspects()));
        }
        prepareNonInteractiveScenePokemon(entity);
    }

    /**
     * Combines the Poochyena check (which also covers decorative Pokemon), the Onix check and the
     * eleven legendary checks. canPlayerInteract refuses any entity for which this is true.
     */
    public static boolean isNonInteractiveScenePokemon(PokemonEntity entity) {
        return isScenePoochyena(entity) || isSceneCrystalOnix(entity) || isSceneLegendaryPokemon(entity);
    }

    public static boolean isSceneLegendaryPokemon(PokemonEntity entity) {
        return isSceneMiraidonNerf(entity)
                || isSceneKoraidonNerf(entity)
                || isChapter10SceneZekrom(entity)
                || isLegendaryShowcase(entity)
                || isLegendaryMewtwoScene(entity)
                || isLegendaryLapilazGroudon(entity)
                || isLegendaryLapilazKyogre(entity)
                || isLegendaryLapilazRayquaza(entity)
                || isLegendaryTerraGroudon(entity)
                || isLegendaryMarineKyogre(entity)
                || isLegendarySkyPillarRayquaza(entity);
    }

    /** Locks non-interactive scene Pokemon and reapplies the injured pose where needed. */
    public static void prepareNonInteractiveScenePokemon(PokemonEntity entity) {
        // Pokemon that are not scene Pokemon are left untouched, so this is harmless to call on
        // any Pokemon entity.
        if (!isNonInteractiveScenePokemon(entity)) {
            return;
        }
        // Applies the same locked values the scene spawners use. noPhysics and no-gravity are set
        // here even for legendaries spawned with noGravity false.
        entity.setPersistenceRequired();
        entity.setNoAi(true);
        entity.noPhysics = true;
        entity.setNoGravity(true);
        entity.setInvulnerable(true);
        entity.getEntityData().set(PokemonEntity.Companion.getUNBATTLEABLE(), true);
        entity.getEntityData().set(PokemonEntity.Companion.getHIDE_LABEL(), true);
        // Only the injured ride variants get their aspect forced again and the sleep pose
        // reapplied. If an entity matches both, Miraidon is chosen.
        if (isSceneMiraidonNerf(entity) || isSceneKoraidonNerf(entity)) {
            String sceneAspect = isSceneMiraidonNerf(entity) ? MIRAIDON_NERF_SCENE_ASPECT
                    : KORAIDON_NERF_SCENE_ASPECT;
            addForcedAspect(entity.getPokemon(), sceneAspect);
            entity.setPokemon(entity.getPokemon());
            entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(entity.getPokemon().getAspects()));
            applyInjuredSleepPose(entity);
        }
    }

    /**
     * Pose recalculation is switched off first. The dying-effects flag and FREEZE_FRAME are then
     * written alongside the SLEEP pose type.
     */
    private static void applyInjuredSleepPose(PokemonEntity entity) {
        entity.setEnablePoseTypeRecalculation(false);
        entity.getEntityData().set(PokemonEntity.Companion.getDYING_EFFECTS_STARTED(), false);
        entity.getEntityData().set(PokemonEntity.Companion.getFREEZE_FRAME(), -1.0F);
        entity.getEntityData().set(PokemonEntity.Companion.getPOSE_TYPE(), PoseType.SLEEP);
    }

    /**
     * Builds a level 80, non-shiny Zekrom with its chapter-ten aspect and persistent tag, locked
     * like the other scene Pokemon. Returns null on a missing species or a refused add.
     */
    @Nullable
    public static PokemonEntity spawnChapter10SceneZekrom(ServerLevel level, double x, double y, double z, float yaw) {
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", "zekrom"));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Cannot create chapter-ten Zekrom: species is missing");
            return null;
        }
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(80);
        pokemon.setShiny(false);
        addForcedAspect(pokemon, CHAPTER10_ZEKROM_SCENE_ASPECT);

        @SuppressWarnings("unchecked")
        EntityType<PokemonEntity> pokemonType = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
        PokemonEntity entity = new PokemonEntity(level, pokemon, pokemonType);
        entity.setPokemon(pokemon);
        entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(pokemon.getAspects()));
        entity.moveTo(x, y, z, yaw, 0.0F);
        StoryTrainerUtils.face(entity, yaw);
        entity.setNoAi(true);
        entity.noPhysics = true;
        entity.setNoGravity(true);
        entity.setInvulnerable(true);
        entity.setPersistenceRequired();
        entity.getEntityData().set(PokemonEntity.Companion.getUNBATTLEABLE(), true);
        entity.getEntityData().set(PokemonEntity.Companion.getHIDE_LABEL(), true);
        entity.getPersistentData().putBoolean(CHAPTER10_ZEKROM_SCENE_TAG, true);
        entity.getPersistentData().putString(SCENE_SPECIES_TAG, "cobblemon:zekrom");

        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Failed to add chapter-ten Zekrom at ({}, {}, {})", x, y, z);
            return null;
        }
        // Discards any other Zekrom in this level that isChapter10SceneZekrom matches.
        removeFixedSceneDuplicates(level, entity, "chapter ten zekrom", CobblemonPokemonUtils::isChapter10SceneZekrom);
        return entity;
    }

    /**
     * The persistent flag with a stored UUID wins whatever the species. Otherwise the species path
     * must be poochyena, with the namespace ignored. Then entity aspects are searched, and finally
     * the Pokemon's forced aspects.
     */
    public static Optional<UUID> getBattlePoochyenaOwner(PokemonEntity entity) {
        if (entity.getPersistentData().getBoolean(BATTLE_ENTITY_TAG)
                && entity.getPersistentData().hasUUID(TARGET_PLAYER_TAG)) {
            return Optional.of(entity.getPersistentData().getUUID(TARGET_PLAYER_TAG));
        }
        if (!"poochyena".equals(entity.getExposedSpecies().getResourceIdentifier().getPath())) {
            return Optional.empty();
        }
        Optional<UUID> syncedOwner = getOwner(entity.getAspects(), BATTLE_OWNER_ASPECT_PREFIX);
        if (syncedOwner.isPresent()) {
            return syncedOwner;
        }
        // The Pokemon overload repeats the species check, this time on the Pokemon's species
        // rather than the exposed species.
        return getBattlePoochyenaOwner(entity.getPokemon());
    }

    /**
     * Reads forced aspects only. A species other than Poochyena gives empty even when an owner
     * aspect is present.
     */
    public static Optional<UUID> getBattlePoochyenaOwner(Pokemon pokemon) {
        if (!"poochyena".equals(pokemon.getSpecies().getResourceIdentifier().getPath())) {
            return Optional.empty();
        }
        return getOwner(pokemon.getForcedAspects(), BATTLE_OWNER_ASPECT_PREFIX);
    }

    /**
     * The persistent check also accepts the LEGACY_ZORUA flag. There is no species check, and at
     * each stage the Ditto prefix is tried before the LEGACY_ZORUA one.
     */
    public static Optional<UUID> getBattleDittoOwner(PokemonEntity entity) {
        if ((entity.getPersistentData().getBoolean(DITTO_BATTLE_ENTITY_TAG)
                || entity.getPersistentData().getBoolean(LEGACY_ZORUA_BATTLE_ENTITY_TAG))
                && entity.getPersistentData().hasUUID(TARGET_PLAYER_TAG)) {
            return Optional.of(entity.getPersistentData().getUUID(TARGET_PLAYER_TAG));
        }
        Optional<UUID> syncedOwner = getOwner(entity.getAspects(), DITTO_OWNER_ASPECT_PREFIX);
        if (syncedOwner.isEmpty()) {
            syncedOwner = getOwner(entity.getAspects(), LEGACY_ZORUA_OWNER_ASPECT_PREFIX);
        }
        if (syncedOwner.isPresent()) {
            return syncedOwner;
        }
        return getBattleDittoOwner(entity.getPokemon());
    }

    public static Optional<UUID> getBattleDittoOwner(Pokemon pokemon) {
        Optional<UUID> owner = getOwner(pokemon.getForcedAspects(), DITTO_OWNER_ASPECT_PREFIX);
        return owner.isPresent() ? owner : getOwner(pokemon.getForcedAspects(), LEGACY_ZORUA_OWNER_ASPECT_PREFIX);
    }

    /** Returns the owner of a temporary story battle Pokemon, falling back to the target player tag. */
    public static Optional<UUID> getStoryBattleOwner(PokemonEntity entity) {
        // Tries the Poochyena lookup, then Ditto, then TARGET_PLAYER_TAG alone. For example, a
        // Groudon battle entity fails both earlier lookups and returns its stored UUID.
        Optional<UUID> poochyenaOwner = getBattlePoochyenaOwner(entity);
        if (poochyenaOwner.isPresent()) {
            return poochyenaOwner;
        }
        Optional<UUID> dittoOwner = getBattleDittoOwner(entity);
        if (dittoOwner.isPresent()) {
            return dittoOwner;
        }
        return entity.getPersistentData().hasUUID(TARGET_PLAYER_TAG)
                ? Optional.of(entity.getPersistentData().getUUID(TARGET_PLAYER_TAG))
                : Optional.empty();
    }

    /**
     * Checks the persistent flag together with the UUID first, then the first aspect carrying the
     * showcase owner prefix.
     */
    public static Optional<UUID> getLegendaryShowcaseOwner(PokemonEntity entity) {
        if (entity.getPersistentData().getBoolean(LEGENDARY_SHOWCASE_TAG)
                && entity.getPersistentData().hasUUID(TARGET_PLAYER_TAG)) {
            return Optional.of(entity.getPersistentData().getUUID(TARGET_PLAYER_TAG));
        }
        return getOwner(entity.getAspects(), LEGENDARY_SHOWCASE_OWNER_ASPECT_PREFIX);
    }

    /**
     * Builds a non-shiny legendary at the requested level with sceneAspect forced on, plus the
     * scale aspect when scaleTwo is set. noGravity controls both noPhysics and gravity. No
     * persistent scene tag is written, so the predicates find this entity by aspect only.
     */
    @Nullable
    public static PokemonEntity spawnLegendaryScenePokemon(ServerLevel level, String speciesPath, int pokemonLevel, String sceneAspect,
            double x, double y, double z, float yaw, boolean noGravity, boolean scaleTwo) {
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", speciesPath));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Cannot create legendary scene Pokemon: {} is missing", speciesPath);
            return null;
        }
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(pokemonLevel);
        pokemon.setShiny(false);
        addForcedAspect(pokemon, sceneAspect);
        if (scaleTwo) {
            addForcedAspect(pokemon, LEGENDARY_SCENE_SCALE_2_ASPECT);
        }
        @SuppressWarnings("unchecked")
        EntityType<PokemonEntity> type = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
        PokemonEntity entity = new PokemonEntity(level, pokemon, type);
        entity.setPokemon(pokemon);
        entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(pokemon.getAspects()));
        entity.moveTo(x, y, z, yaw, 0.0F);
        StoryTrainerUtils.face(entity, yaw);
        entity.setNoAi(true);
        entity.noPhysics = noGravity;
        entity.setNoGravity(noGravity);
        entity.setInvulnerable(true);
        entity.setPersistenceRequired();
        entity.getEntityData().set(PokemonEntity.Companion.getUNBATTLEABLE(), true);
        entity.getEntityData().set(PokemonEntity.Companion.getHIDE_LABEL(), true);
        entity.getPersistentData().putString(SCENE_SPECIES_TAG, "cobblemon:" + speciesPath);
        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Failed to add legendary scene {} at ({}, {}, {})", speciesPath, x, y, z);
            return null;
        }
        // Matches on sceneAspect, so two spawns with the same aspect leave a single entity, while
        // different aspects on one species can coexist.
        removeFixedSceneDuplicates(level, entity, sceneAspect, other -> hasSceneAspect(other, sceneAspect));
        return entity;
    }

    /**
     * Scans only the given level. It skips the primary entity by reference and skips dead
     * entities, so already-discarded ones are not counted. A warning with the count and dimension
     * id is logged only when at least one entity was removed.
     */
    private static void removeFixedSceneDuplicates(ServerLevel level, PokemonEntity primary, String sceneId,
                                                   Predicate<PokemonEntity> matcher) {
        int removed = 0;
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof PokemonEntity duplicate
                    && duplicate != primary
                    && duplicate.isAlive()
                    && matcher.test(duplicate)) {
                duplicate.discard();
                removed++;
            }
        }
        if (removed > 0) {
            CIVCoreMod.LOGGER.warn("[Cobblemon] Removed {} duplicate fixed scene Pokemon for {} in {}",
                    removed, sceneId, level.dimension().location());
        }
    }

    /**
     * Builds from properties holding only species and level, then positions, unlocks and adds the
     * entity. Returns null when the level refuses it. The owner here is a bare UUID.
     */
    @Nullable
    public static PokemonEntity spawnOwnedLegendaryBattlePokemon(ServerLevel level, String speciesPath, int pokemonLevel,
            UUID owner, double x, double y, double z, float yaw, String battleTag) {
        PokemonProperties properties = new PokemonProperties();
        properties.setSpecies("cobblemon:" + speciesPath);
        properties.setLevel(pokemonLevel);
        PokemonEntity entity = properties.createEntity(level);
        prepareOwnedLegendaryBattlePokemon(entity, level, owner, x, y, z, yaw, battleTag);
        return level.addFreshEntity(entity) ? entity : null;
    }

    /** Creates an owned story battle Pokemon with minimum perfect IVs and explicit moves; null if the result differs. */
    @Nullable
    public static PokemonEntity spawnOwnedLegendaryBattlePokemon(ServerPlayer player, String speciesPath,
            int pokemonLevel, double x, double y, double z, float yaw, String battleTag, int minPerfectIvs,
            String... moves) {
        // Every move name must resolve before anything is built, and the first unknown name logs
        // and returns null. List.of throws on a null name.
        List<String> configuredMoves = List.of(moves);
        for (String move : configuredMoves) {
            if (Moves.getByName(move) == null) {
                CIVCoreMod.LOGGER.error("[Cobblemon] Cannot create story battle {}: move {} is missing", speciesPath, move);
                return null;
            }
        }
        PokemonProperties properties = new PokemonProperties();
        properties.setSpecies("cobblemon:" + speciesPath);
        properties.setLevel(pokemonLevel);
        properties.setMinPerfectIVs(minPerfectIvs);
        properties.setMoves(configuredMoves);
        ServerLevel level = player.serverLevel();
        PokemonEntity entity = properties.createEntity(level, player);
        // The species path must match, the move counts must match, and the move names must match
        // as sets, so their order is ignored. For example, asking for two moves and getting three
        // fails, while asking for [a, b] and getting [b, a] passes.
        String actualSpecies = entity.getPokemon().getSpecies().getResourceIdentifier().getPath();
        List<String> actualMoves = entity.getPokemon().getMoveSet().getMoves().stream()
                .map(move -> move.getTemplate().getName())
                .toList();
        if (!speciesPath.equals(actualSpecies)
                || configuredMoves.size() != actualMoves.size()
                || !Set.copyOf(configuredMoves).equals(Set.copyOf(actualMoves))) {
            CIVCoreMod.LOGGER.error(
                    "[Cobblemon] Refusing invalid story battle Pokemon: requested species={} moves={}, actual species={} moves={}",
                    speciesPath, configuredMoves, actualSpecies, actualMoves);
            return null;
        }
        // Logged at debug level only after validation passes, before the entity is positioned.
        CIVCoreMod.LOGGER.debug(
                "[Cobblemon] Prepared initialized story battle Pokemon {} level={} ability={} moves={}",
                actualSpecies, entity.getPokemon().getLevel(),
                entity.getPokemon().getAbility().getTemplate().getName(), actualMoves);
        prepareOwnedLegendaryBattlePokemon(entity, level, player.getUUID(), x, y, z, yaw, battleTag);
        return level.addFreshEntity(entity) ? entity : null;
    }

    /**
     * Shared by both owned spawners. moveTo precedes finalizeSpawn because difficulty is read at
     * the new block position, and the unlock step follows finalizeSpawn. The flag and UUID written
     * here are what isOwnedTemporaryBattlePokemon and getStoryBattleOwner read.
     */
    private static void prepareOwnedLegendaryBattlePokemon(PokemonEntity entity, ServerLevel level, UUID owner,
            double x, double y, double z, float yaw, String battleTag) {
        entity.moveTo(x, y, z, yaw, 0.0F);
        entity.getEntityData().set(PokemonEntity.Companion.getSPAWN_DIRECTION(), yaw);
        entity.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
        prepareOrdinaryBattlePokemon(entity);
        entity.getPersistentData().putBoolean(battleTag, true);
        entity.getPersistentData().putUUID(TARGET_PLAYER_TAG, owner);
        // An entity that is not catchable has the catchable property applied, so these battle
        // Pokemon end up catchable.
        if (!UncatchableProperty.INSTANCE.isCatchable(entity)) {
            UncatchableProperty.INSTANCE.catchable().apply(entity);
        }
    }

    /** Restores ordinary Pokemon mechanics so the entity can be battled. */
    private static void prepareOrdinaryBattlePokemon(PokemonEntity entity) {
        // Each flag here reverses one set by the scene spawners. Persistence is left as it was.
        entity.setNoAi(false);
        entity.noPhysics = false;
        entity.setNoGravity(false);
        entity.setInvulnerable(false);
        entity.getEntityData().set(PokemonEntity.Companion.getUNBATTLEABLE(), false);
        entity.getEntityData().set(PokemonEntity.Companion.getHIDE_LABEL(), false);
    }

    /**
     * Records the owner both as a prefixed aspect and under TARGET_PLAYER_TAG, so lookups succeed
     * through either. Level and shininess are not set. No duplicate sweep runs, so each successful
     * call adds another showcase.
     */
    @Nullable
    public static PokemonEntity spawnLegendaryShowcase(ServerLevel level, String speciesPath, UUID owner,
                                                      double x, double y, double z, float yaw) {
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", speciesPath));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Cannot create legendary showcase: {} is missing", speciesPath);
            return null;
        }
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        addForcedAspect(pokemon, LEGENDARY_SHOWCASE_OWNER_ASPECT_PREFIX + owner);
        @SuppressWarnings("unchecked")
        EntityType<PokemonEntity> pokemonType = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
        PokemonEntity entity = new PokemonEntity(level, pokemon, pokemonType);
        entity.setPokemon(pokemon);
        entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(pokemon.getAspects()));
        entity.moveTo(x, y, z, yaw, 0.0F);
        StoryTrainerUtils.face(entity, yaw);
        entity.setNoAi(true);
        entity.noPhysics = true;
        entity.setNoGravity(true);
        entity.setInvulnerable(true);
        entity.setPersistenceRequired();
        entity.getEntityData().set(PokemonEntity.Companion.getUNBATTLEABLE(), true);
        entity.getEntityData().set(PokemonEntity.Companion.getHIDE_LABEL(), true);
        entity.getPersistentData().putBoolean(LEGENDARY_SHOWCASE_TAG, true);
        entity.getPersistentData().putUUID(TARGET_PLAYER_TAG, owner);
        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Failed to add legendary {} showcase", speciesPath);
            return null;
        }
        return entity;
    }

    /**
     * Returns at the first aspect carrying the prefix and parses the remainder as a UUID; for
     * civ_ditto_owner_ the first 16 characters are skipped. A malformed remainder returns empty at
     * once, without checking other aspects. When several aspects carry the prefix, which one is
     * found depends on the set's iteration order.
     */
    private static Optional<UUID> getOwner(Set<String> aspects, String aspectPrefix) {
        for (String aspect : aspects) {
            if (!aspect.startsWith(aspectPrefix)) {
                continue;
            }
            try {
                return Optional.of(UUID.fromString(aspect.substring(aspectPrefix.length())));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * A level 5, non-shiny scene Pokemon that keeps physics and gravity, so it rests on the
     * ground, but has no AI and cannot be battled. civ_scene and SCENE_ENTITY_TAG make
     * isNonInteractiveScenePokemon true for any species. No duplicate sweep runs.
     */
    @Nullable
    public static PokemonEntity spawnDecorativePokemon(ServerLevel level, String speciesPath, double x, double y, double z, float yaw) {
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", speciesPath));
        if (species == null) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Cannot create decorative Pokemon: {} is missing", speciesPath);
            return null;
        }

        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        pokemon.setLevel(5);
        pokemon.setShiny(false);
        addForcedAspect(pokemon, SCENE_ASPECT);

        @SuppressWarnings("unchecked")
        EntityType<PokemonEntity> pokemonType = (EntityType<PokemonEntity>) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"));
        PokemonEntity entity = new PokemonEntity(level, pokemon, pokemonType);
        entity.setPokemon(pokemon);
        entity.getEntityData().set(PokemonEntity.Companion.getASPECTS(), Set.copyOf(pokemon.getAspects()));
        entity.moveTo(x, y, z, yaw, 0.0F);
        entity.setNoAi(true);
        entity.noPhysics = false;
        entity.setNoGravity(false);
        entity.setInvulnerable(true);
        entity.setPersistenceRequired();
        entity.getEntityData().set(PokemonEntity.Companion.getUNBATTLEABLE(), true);
        entity.getEntityData().set(PokemonEntity.Companion.getHIDE_LABEL(), true);
        entity.getPersistentData().putBoolean(SCENE_ENTITY_TAG, true);
        entity.getPersistentData().putString(SCENE_SPECIES_TAG, "cobblemon:" + speciesPath);

        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[Cobblemon] Failed to add decorative {} at ({}, {}, {})", speciesPath, x, y, z);
            return null;
        }
        return entity;
    }

    /**
     * Scene Pokemon are always refused. An owned entity allows only its owner, and an unowned one
     * allows everyone. For example, a Ditto battle entity owned by player A returns true for A and
     * false for B, while an untagged wild Pokemon returns true.
     */
    public static boolean canPlayerInteract(PokemonEntity entity, Player player) {
        if (isNonInteractiveScenePokemon(entity)) {
            return false;
        }
        return getStoryBattleOwner(entity).map(owner -> owner.equals(player.getUUID())).orElse(true);
    }
}
