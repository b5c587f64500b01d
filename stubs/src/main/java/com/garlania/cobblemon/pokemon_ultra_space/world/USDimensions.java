// Stand-in for the library in com.garlania.cobblemon.pokemon_ultra_space (not available here): only the members this project calls.
package com.garlania.cobblemon.pokemon_ultra_space.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class USDimensions {
    public static final ResourceKey<Level> ULTRA_SPACE =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("pokemon_ultra_space", "ultra_space"));

    private USDimensions() {}
}
