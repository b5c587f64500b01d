// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Cobblemon's items, registered under their cobblemon ids. */
public final class CobblemonItems {
    public static final Item ABILITY_CAPSULE = register("ability_capsule");
    public static final Item ANCIENT_POKE_BALL = register("ancient_poke_ball");
    public static final Item ANCIENT_ULTRA_BALL = register("ancient_ultra_ball");
    public static final Item APRIJUICE_RED = register("aprijuice_red");
    public static final Item BERRY_JUICE = register("berry_juice");
    public static final Item BLACK_TUMBLESTONE = register("black_tumblestone");
    public static final Item CAMPFIRE_POT_RED = register("campfire_pot_red");
    public static final Item ENERGY_ROOT = register("energy_root");
    public static final Item EXPERIENCE_CANDY_L = register("exp_candy_l");
    public static final Item EXPERIENCE_CANDY_M = register("exp_candy_m");
    public static final Item EXPERIENCE_CANDY_XL = register("exp_candy_xl");
    public static final Item FULL_HEAL = register("full_heal");
    public static final Item FULL_RESTORE = register("full_restore");
    public static final Item GREAT_BALL = register("great_ball");
    public static final Item MASTER_BALL = register("master_ball");
    public static final Item PEP_UP_FLOWER = register("pep_up_flower");
    public static final Item POKEDEX_GREEN = register("pokedex_green");
    public static final Item POKEDEX_RED = register("pokedex_red");
    public static final Item POKE_BAIT = register("poke_bait");
    public static final Item POKE_BALL = register("poke_ball");
    public static final Item POKE_ROD = register("poke_rod");
    public static final Item POKE_SNACK = register("poke_snack");
    public static final Item POTION = register("potion");
    public static final Item RED_APRICORN = register("red_apricorn");
    public static final Item REVIVE = register("revive");
    public static final Item SKY_TUMBLESTONE = register("sky_tumblestone");
    public static final Item STARF_BERRY = register("starf_berry");
    public static final Item SUPER_POTION = register("super_potion");
    public static final Item TUMBLESTONE = register("tumblestone");
    public static final Item ULTRA_BALL = register("ultra_ball");

    private CobblemonItems() {}

    /**
     * Each item is a plain Item with default properties, unlike Cobblemon, where Poké Balls,
     * potions, candies and other such items are their own item classes that act when used.
     */
    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", id), new Item(new Item.Properties()));
    }
}
