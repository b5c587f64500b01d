// Stand-in for Cobblemon Smartphone (not available here): only the members this project calls.
package com.nbp.cobblemon_smartphone.registry;

import net.minecraft.world.item.Item;

public final class CobblemonSmartphoneItems {
    public static final CobblemonSmartphoneItems INSTANCE = new CobblemonSmartphoneItems();

    private final Item redSmartphone = new Item(new Item.Properties());

    private CobblemonSmartphoneItems() {}

    public Item getRED_SMARTPHONE() { return redSmartphone; }
}
