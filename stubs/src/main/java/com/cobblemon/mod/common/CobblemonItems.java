// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common;

import net.minecraft.world.item.Item;

/** Cobblemon's items (plain items here). */
public final class CobblemonItems {
    public static final Item ABILITY_CAPSULE = new Item(new Item.Properties());
    public static final Item ANCIENT_POKE_BALL = new Item(new Item.Properties());
    public static final Item ANCIENT_ULTRA_BALL = new Item(new Item.Properties());
    public static final Item APRIJUICE_RED = new Item(new Item.Properties());
    public static final Item BERRY_JUICE = new Item(new Item.Properties());
    public static final Item BLACK_TUMBLESTONE = new Item(new Item.Properties());
    public static final Item CAMPFIRE_POT_RED = new Item(new Item.Properties());
    public static final Item ENERGY_ROOT = new Item(new Item.Properties());
    public static final Item EXPERIENCE_CANDY_L = new Item(new Item.Properties());
    public static final Item EXPERIENCE_CANDY_M = new Item(new Item.Properties());
    public static final Item EXPERIENCE_CANDY_XL = new Item(new Item.Properties());
    public static final Item FULL_HEAL = new Item(new Item.Properties());
    public static final Item FULL_RESTORE = new Item(new Item.Properties());
    public static final Item GREAT_BALL = new Item(new Item.Properties());
    public static final Item MASTER_BALL = new Item(new Item.Properties());
    public static final Item PEP_UP_FLOWER = new Item(new Item.Properties());
    public static final Item POKEDEX_GREEN = new Item(new Item.Properties());
    public static final Item POKEDEX_RED = new Item(new Item.Properties());
    public static final Item POKE_BAIT = new Item(new Item.Properties());
    public static final Item POKE_BALL = new Item(new Item.Properties());
    public static final Item POKE_ROD = new Item(new Item.Properties());
    public static final Item POKE_SNACK = new Item(new Item.Properties());
    public static final Item POTION = new Item(new Item.Properties());
    public static final Item RED_APRICORN = new Item(new Item.Properties());
    public static final Item REVIVE = new Item(new Item.Properties());
    public static final Item SKY_TUMBLESTONE = new Item(new Item.Properties());
    public static final Item STARF_BERRY = new Item(new Item.Properties());
    public static final Item SUPER_POTION = new Item(new Item.Properties());
    public static final Item TUMBLESTONE = new Item(new Item.Properties());
    public static final Item ULTRA_BALL = new Item(new Item.Properties());

    private CobblemonItems() {}
}
