/*
 * Declares the mod's items and its creative tab through NeoForge deferred registers. Each static
 * field holds a supplier that resolves only after registration has run, which is why the tab's
 * icon and display lambdas call get() lazily. Most items are single-stack QuestItem instances.
 * Fresh water stacks to 16, and the three coordinate rods each carry a pose label. The tab lists
 * every item declared here in field order.
 */
package com.garlania.civ.item;

import com.garlania.civ.block.CIVBlocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredRegister;

public class CIVItems {
    /**
     * Both registers use the same namespace, so item and tab IDs come out as
     * incandescentveritycore:<name>.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "incandescentveritycore");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "incandescentveritycore");

    /**
     * The block supplier is resolved inside the factory, so this relies on the block registry
     * being filled before items are created.
     */
    public static final Supplier<BlockItem> POKEMON_BOX = ITEMS.register("pokemon_box", () ->
            new BlockItem(CIVBlocks.POKEMON_BOX.get(), new Item.Properties()));

    /**
     * Each quest item is limited to one per stack.
     */
    public static final Supplier<Item> LETTER_TO_DOCTOR = ITEMS.register("letter_to_doctor", () -> new QuestItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> HALF_LOVE_BALL = ITEMS.register("half_love_ball", () -> new QuestItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> WISHING_STAR_CLUE_NOTE = ITEMS.register("wishing_star_clue_note", () -> new QuestItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> TRAINER_ASSOCIATION_PACKAGE = ITEMS.register("trainer_association_package", () -> new QuestItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> LOVE_BALL = ITEMS.register("love_ball", () -> new QuestItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> SD_CARD = ITEMS.register("sd_card", () -> new QuestItem(new Item.Properties().stacksTo(1)));

    /**
     * The app SD cards share one factory. They differ only in registry name and all behave as
     * single-stack QuestItem instances.
     */
    public static final Supplier<Item> NATURE_COMPASS_APP_SD_CARD = registerSdCard("nature_compass_app_sd_card");
    public static final Supplier<Item> STRUCTURE_COMPASS_APP_SD_CARD = registerSdCard("structure_compass_app_sd_card");
    public static final Supplier<Item> WAYSTONE_APP_SD_CARD = registerSdCard("waystone_app_sd_card");
    public static final Supplier<Item> HEALING_APP_SD_CARD = registerSdCard("healing_app_sd_card");
    public static final Supplier<Item> PC_APP_SD_CARD = registerSdCard("pc_app_sd_card");
    public static final Supplier<Item> CLOUD_APP_SD_CARD = registerSdCard("cloud_app_sd_card");
    public static final Supplier<Item> POKEDEX_APP_SD_CARD = registerSdCard("pokedex_app_sd_card");
    public static final Supplier<Item> POKEMON_TRACKER_APP_SD_CARD = registerSdCard("pokemon_tracker_app_sd_card");
    public static final Supplier<Item> FISHING_NAVIGATOR_APP_SD_CARD = registerSdCard("fishing_navigator_app_sd_card");
    public static final Supplier<Item> ULTRA_SPACE_APP_SD_CARD = registerSdCard("ultra_space_app_sd_card");

    /**
     * Declared in the same way as the cards above it, and also listed in the tab.
     */
    public static final Supplier<Item> MINE_CHAT_APP_SD_CARD = registerSdCard("mine_chat_app_sd_card");

    /**
     * Only item here that stacks above one, up to 16.
     */
    public static final Supplier<Item> FRESH_WATER = ITEMS.register("fresh_water", () ->
            new FreshWaterItem(new Item.Properties().stacksTo(16)));

    /**
     * The second constructor argument is a Chinese pose label handed to the recorder item. The
     * three rods differ only in that label and their registry name.
     */
    public static final Supplier<Item> NPC_SITTING_COORDINATE_ROD = ITEMS.register("npc_sitting_coordinate_rod", () ->
            new NpcPoseCoordinateRecorderItem(new Item.Properties().stacksTo(1), "坐姿"));
    public static final Supplier<Item> NPC_STANDING_COORDINATE_ROD = ITEMS.register("npc_standing_coordinate_rod", () ->
            new NpcPoseCoordinateRecorderItem(new Item.Properties().stacksTo(1), "站姿"));
    public static final Supplier<Item> NPC_WANDERING_COORDINATE_ROD = ITEMS.register("npc_wandering_coordinate_rod", () ->
            new NpcPoseCoordinateRecorderItem(new Item.Properties().stacksTo(1), "游荡"));

    /**
     * The title is a translation key, so the shown name comes from the language files.
     */
    public static final Supplier<CreativeModeTab> CIV_TAB = CREATIVE_TABS.register("civ_tab", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.incandescentveritycore"))
                    .icon(() -> new ItemStack(POKEMON_BOX.get()))
                    .displayItems((parameters, output) -> {
                        // This order is the order items appear in the tab. A newly registered item
                        // does not show in this tab unless it is also added here.
                        output.accept(POKEMON_BOX.get());
                        output.accept(LETTER_TO_DOCTOR.get());
                        output.accept(HALF_LOVE_BALL.get());
                        output.accept(WISHING_STAR_CLUE_NOTE.get());
                        output.accept(TRAINER_ASSOCIATION_PACKAGE.get());
                        output.accept(LOVE_BALL.get());
                        output.accept(SD_CARD.get());
                        output.accept(NATURE_COMPASS_APP_SD_CARD.get());
                        output.accept(STRUCTURE_COMPASS_APP_SD_CARD.get());
                        output.accept(WAYSTONE_APP_SD_CARD.get());
                        output.accept(HEALING_APP_SD_CARD.get());
                        output.accept(PC_APP_SD_CARD.get());
                        output.accept(CLOUD_APP_SD_CARD.get());
                        output.accept(POKEDEX_APP_SD_CARD.get());
                        output.accept(POKEMON_TRACKER_APP_SD_CARD.get());
                        output.accept(FISHING_NAVIGATOR_APP_SD_CARD.get());
                        output.accept(ULTRA_SPACE_APP_SD_CARD.get());
                        output.accept(MINE_CHAT_APP_SD_CARD.get());
                        output.accept(FRESH_WATER.get());
                        output.accept(NPC_SITTING_COORDINATE_ROD.get());
                        output.accept(NPC_STANDING_COORDINATE_ROD.get());
                        output.accept(NPC_WANDERING_COORDINATE_ROD.get());
                    })
                    .withTabsBefore(CreativeModeTabs.BUILDING_BLOCKS.location())
                    .build());

    /**
     * The field initializers run in declaration order, and ITEMS is declared above every call to
     * this method, so the register exists when the method runs.
     */
    private static Supplier<Item> registerSdCard(String name) {
        return ITEMS.register(name, () -> new QuestItem(new Item.Properties().stacksTo(1)));
    }
}
