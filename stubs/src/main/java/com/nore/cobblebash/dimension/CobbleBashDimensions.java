// Stand-in for CobbleBash (not available here): only the members this project calls.
package com.nore.cobblebash.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class CobbleBashDimensions {
    public static final ResourceKey<Level> GYM_VOID =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("cobblebash", "gym_void"));

    private CobbleBashDimensions() {}
}
