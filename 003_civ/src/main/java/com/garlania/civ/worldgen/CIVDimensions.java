/*
 * Defines the registry keys and datapack bootstrap entries for four custom dimensions, all under
 * the "incandescentveritycore" namespace. bootstrapType registers a dimension type for each, and
 * bootstrapStem looks those types up and pairs each one with a flat generator that has no layers,
 * over the void biome from CIVBiomes. bootstrapStem needs the types and that biome to be
 * registered first, because its getOrThrow lookups throw otherwise. Each level key and stem key
 * share one path, so every stem is loaded as the level of the same key.
 */
package com.garlania.civ.worldgen;

import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class CIVDimensions {

    /**
     * The level key and stem key must keep the same path, since a level is created for each stem
     * under that stem's location; renaming one alone would leave this key pointing at no loaded
     * level.
     */
    public static final ResourceKey<Level> RESEARCH_INSTITUTE_LEVEL_KEY = createLevelKey("research_institute");
    public static final ResourceKey<LevelStem> RESEARCH_INSTITUTE_KEY = createStemKey("research_institute");

    /**
     * The type key lives in a separate registry, so its "_type" path need not match; bootstrapStem
     * links stem to type through this key.
     */
    public static final ResourceKey<DimensionType> RESEARCH_INSTITUTE_DIM_TYPE = createDimTypeKey("research_institute_type");

    // Lapilaz City dimension.
    public static final ResourceKey<Level> LAPILAZ_CITY_LEVEL_KEY = createLevelKey("lapilaz_city_dim");
    public static final ResourceKey<LevelStem> LAPILAZ_CITY_KEY = createStemKey("lapilaz_city_dim");
    public static final ResourceKey<DimensionType> LAPILAZ_CITY_DIM_TYPE = createDimTypeKey("lapilaz_city_dim_type");

    // Gym dimension.
    public static final ResourceKey<Level> GYMS_LEVEL_KEY = createLevelKey("gyms_dim");
    public static final ResourceKey<LevelStem> GYMS_KEY = createStemKey("gyms_dim");
    public static final ResourceKey<DimensionType> GYMS_DIM_TYPE = createDimTypeKey("gyms_dim_type");

    // Jirachi Dream dimension — a void world.
    public static final ResourceKey<Level> JIRACHI_DREAM_LEVEL_KEY = createLevelKey("jirachi_dream");
    public static final ResourceKey<LevelStem> JIRACHI_DREAM_KEY = createStemKey("jirachi_dream");
    public static final ResourceKey<DimensionType> JIRACHI_DREAM_DIM_TYPE = createDimTypeKey("jirachi_dream_type");


    /**
     * All three key helpers use the same namespace, so a dimension's level, stem and type keys
     * differ only by registry and path.
     */
    private static ResourceKey<Level> createLevelKey(String name) {
        return ResourceKey.create(
                Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("incandescentveritycore", name)
        );
    }

    private static ResourceKey<LevelStem> createStemKey(String name) {
        return ResourceKey.create(
                Registries.LEVEL_STEM,
                ResourceLocation.fromNamespaceAndPath("incandescentveritycore", name)
        );
    }

    private static ResourceKey<DimensionType> createDimTypeKey(String name) {
        return ResourceKey.create(
                Registries.DIMENSION_TYPE,
                ResourceLocation.fromNamespaceAndPath("incandescentveritycore", name)
        );
    }

    /**
     * The first three types share createDimType and differ only in their infiniburn tag. Jirachi
     * Dream is built inline instead: besides the fixed time and lack of sky light, beds and
     * respawn anchors do not work there, and its ambient light is 0.0 rather than 1.0.
     */
    public static void bootstrapType(BootstrapContext<DimensionType> context) {
        // 研究所：主世界效果，主世界永燃方块标签
        context.register(RESEARCH_INSTITUTE_DIM_TYPE, createDimType(
                BuiltinDimensionTypes.OVERWORLD_EFFECTS,
                BlockTags.INFINIBURN_OVERWORLD
        ));

        // Lapilaz city：主世界效果，末地永燃方块标签
        context.register(LAPILAZ_CITY_DIM_TYPE, createDimType(
                BuiltinDimensionTypes.OVERWORLD_EFFECTS,
                BlockTags.INFINIBURN_END
        ));

        // Gyms：主世界效果，末地永燃方块标签
        context.register(GYMS_DIM_TYPE, createDimType(
                BuiltinDimensionTypes.OVERWORLD_EFFECTS,
                BlockTags.INFINIBURN_END
        ));

        // Jirachi Dream：末地效果，固定时间 18000，无天空光
        context.register(JIRACHI_DREAM_DIM_TYPE, new DimensionType(
                OptionalLong.of(18000L),
                false,
                false,
                false,
                false,
                1.0D,
                false,
                false,
                -64,
                320,
                256,
                BlockTags.INFINIBURN_END,
                BuiltinDimensionTypes.END_EFFECTS,
                0.0F,
                new DimensionType.MonsterSettings(false, false, ConstantInt.of(0), 0)
        ));
    }

    /**
     * Builds a type with a running day cycle (no fixed time), sky light, working beds and respawn
     * anchors, and full ambient light of 1.0. minY -64 with height 320 gives a build range of -64
     * to 255, and logicalHeight 256 covers that whole range.
     */
    private static DimensionType createDimType(net.minecraft.resources.ResourceLocation effects, TagKey<net.minecraft.world.level.block.Block> infiniburn) {
        // MonsterSettings here is piglin-unsafe, without raids, with a monster spawn light test
        // and block light limit of 0.
        return new DimensionType(
                OptionalLong.empty(),
                true,              // hasSkyLight
                false,             // hasCeiling
                false,             // ultraWarm
                false,             // natural
                1.0,               // coordinateScale
                true,              // bedWorks
                true,              // respawnAnchorWorks
                -64,               // minY
                320,               // height
                256,               // logicalHeight
                infiniburn,
                effects,
                1.0f,              // ambientLight
                new DimensionType.MonsterSettings(false, false, ConstantInt.of(0), 0)
        );
    }

    /**
     * Every stem uses the same void generator; the dimensions differ only in the type each one
     * looks up.
     */
    public static void bootstrapStem(BootstrapContext<LevelStem> context) {
        HolderGetter<Biome> biomeRegistry = context.lookup(Registries.BIOME);
        HolderGetter<DimensionType> dimTypes = context.lookup(Registries.DIMENSION_TYPE);
        // One biome holder is shared by all four generators, so each dimension is that biome
        // throughout.
        Holder<Biome> voidBiome = biomeRegistry.getOrThrow(CIVBiomes.VOID);

        context.register(RESEARCH_INSTITUTE_KEY, new LevelStem(
                dimTypes.getOrThrow(RESEARCH_INSTITUTE_DIM_TYPE),
                createVoidGenerator(voidBiome)
        ));

        context.register(LAPILAZ_CITY_KEY, new LevelStem(
                dimTypes.getOrThrow(LAPILAZ_CITY_DIM_TYPE),
                createVoidGenerator(voidBiome)
        ));

        context.register(GYMS_KEY, new LevelStem(
                dimTypes.getOrThrow(GYMS_DIM_TYPE),
                createVoidGenerator(voidBiome)
        ));

        // Jirachi Dream 同样使用虚空生成器
        context.register(JIRACHI_DREAM_KEY, new LevelStem(
                dimTypes.getOrThrow(JIRACHI_DREAM_DIM_TYPE),
                createVoidGenerator(voidBiome)
        ));
    }

    /**
     * With no structure overrides and an empty layer list, the flat generator places no blocks, so
     * any terrain must be added later, such as the island CIVJirachiDreamDeployment places in the
     * Jirachi Dream.
     */
    private static FlatLevelSource createVoidGenerator(Holder<Biome> biome) {
        return new FlatLevelSource(new FlatLevelGeneratorSettings(
                Optional.empty(),
                biome,
                java.util.List.of()
        ));
    }
}
