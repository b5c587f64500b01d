// Stand-in for Cobblemon Minigames (not available here): only the members this project calls.
package com.barto.cobblemonminigames.registry;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ModItems {
    public static final ModItems INSTANCE = new ModItems();

    private final Item arcadeCoinCase = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "arcade_coin_case"), new Item(new Item.Properties()));

    private ModItems() {}

    public Supplier<Item> getARCADE_COIN_CASE() { return () -> arcadeCoinCase; }
}
