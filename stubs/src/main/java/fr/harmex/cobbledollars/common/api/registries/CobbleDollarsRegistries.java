// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.api.registries;

import fr.harmex.cobbledollars.common.api.shop.Shop;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CobbleDollarsRegistries {
    public static final ResourceKey<Registry<Shop>> SHOP =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("cobbledollars", "shop"));

    private CobbleDollarsRegistries() {}
}
