package com.garlania.civ.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MobSpawnSettings;

/**
 * The single biome of the mod's void dimensions (CIVDimensions.bootstrapStem).
 */
public class CIVBiomes {
    public static final ResourceKey<Biome> VOID = ResourceKey.create(
            Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "void")
    );

    /**
     * Must run before CIVDimensions.bootstrapStem, which looks VOID up. No weather, no mob spawns
     * and no features, so nothing appears in the dimensions unless code places it.
     */
    public static void bootstrap(BootstrapContext<Biome> context) {
        context.register(VOID, new Biome.BiomeBuilder()
                .hasPrecipitation(false)
                .temperature(0.5F)
                .downfall(0.5F)
                .specialEffects(new BiomeSpecialEffects.Builder()
                        .fogColor(0xC0D8FF)
                        .waterColor(0x3F76E4)
                        .waterFogColor(0x050533)
                        .skyColor(0x78A7FF)
                        .build())
                .mobSpawnSettings(MobSpawnSettings.EMPTY)
                .generationSettings(BiomeGenerationSettings.EMPTY)
                .build());
    }
}
