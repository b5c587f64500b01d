// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla items the project names, registered under their minecraft ids. */
public final class Items {
    private Items() {}

    public static final Item AIR = register("air");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item BOOK = register("book");
    public static final Item BREAD = register("bread");
    public static final Item BRUSH = register("brush");
    public static final Item CHARCOAL = register("charcoal");
    public static final Item COAL = register("coal");
    public static final Item COMPASS = register("compass");
    public static final Item CRAFTING_TABLE = register("crafting_table");
    public static final Item DIAMOND_AXE = register("diamond_axe");
    public static final Item DIAMOND_HOE = register("diamond_hoe");
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe");
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel");
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item GUNPOWDER = register("gunpowder");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item MAGMA_BLOCK = register("magma_block");
    public static final Item MOSS_BLOCK = register("moss_block");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item RAW_COPPER = register("raw_copper");
    public static final Item RAW_GOLD = register("raw_gold");
    public static final Item RAW_IRON = register("raw_iron");
    public static final Item VILLAGER_SPAWN_EGG = register("villager_spawn_egg");

    /**
     * Each item here is a plain Item stacking to 64, so the brush and diamond tools, which stack
     * to 1 in Minecraft, stack to 64.
     */
    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), new Item(new Item.Properties()));
    }
}
