// Stand-in for Cobblemon Smartphone (not available here): only the members this project calls.
package com.nbp.cobblemon_smartphone.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class CobblemonSmartphoneItems {
    public static final CobblemonSmartphoneItems INSTANCE = new CobblemonSmartphoneItems();

    private final Item redSmartphone = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("cobblemon_smartphone", "red_smartphone"), new Item(new Item.Properties()));

    private CobblemonSmartphoneItems() {}

    public Item getRED_SMARTPHONE() { return redSmartphone; }
}
