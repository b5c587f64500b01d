/*
 * Defines the fixed set of ArcQuest guide categories and groups, with their colours, sort orders
 * and translation keys. Category constants are built at class load and looked up by path through
 * category(String). A single GROUPS array drives group registration in registerGroups, the
 * path-to-id map behind groupId, and both translation methods. Every displayed name is a
 * translatable key under one prefix, so the keys built here must match those the translation
 * methods emit.
 */
package com.garlania.civ.guide;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.arcadia.arc_quest.api.event.registry.ArcQuestRegistrationEvent;
import org.arcadia.arc_quest.guide.api.GuideCategory;
import org.arcadia.arc_quest.guide.api.GuideGroupDefinition;

/**
 * Shared ArcQuest guide categories and groups.
 */
public final class CIVGuideCatalog {
    /**
     * Category keys are PREFIX + 'category.' + path and group keys PREFIX + 'group.' + path, e.g.
     * guide.incandescentveritycore.catalog.group.training.
     */
    private static final String PREFIX = "guide.incandescentveritycore.catalog.";
    /**
     * Each category has an RGB colour and a sort order in steps of 10 starting at 0, and gets an
     * id such as incandescentveritycore:guide_category/basics.
     */
    public static final GuideCategory BASICS =
            category("basics", 0x5AD7FF, 0);
    public static final GuideCategory FACILITIES =
            category("facilities", 0x66D18F, 10);
    public static final GuideCategory GAMEPLAY =
            category("gameplay", 0xF0C75E, 20);
    public static final GuideCategory DIMENSIONS =
            category("dimensions", 0x8AB4F8, 30);
    public static final GuideCategory BATTLE_MECHANICS =
            category("battle_mechanics", 0xE66C78, 40);
    public static final GuideCategory ITEMS =
            category("items", 0xC5A3FF, 50);

    /**
     * Maps manuscript category paths to the constants. It must be declared after them, because
     * static fields initialise top to bottom and Map.of throws on null values; Map.of also rejects
     * duplicate keys, so a repeated path fails at class load.
     */
    private static final Map<String, GuideCategory> CATEGORIES = Map.of(
            "basics", BASICS,
            "facilities", FACILITIES,
            "gameplay", GAMEPLAY,
            "dimensions", DIMENSIONS,
            "battle_mechanics", BATTLE_MECHANICS,
            "items", ITEMS);

    /**
     * Array order is the order in which groups are registered and translated. Each entry holds its
     * manuscript path, Chinese and English names, a sort order in steps of 10, and its own theme
     * colour.
     */
    private static final GroupEntry[] GROUPS = {
            group("getting_started", "启程须知", "Getting Started", 0, 0x5AD7FF),
            group("battle_foundations", "对战基础", "Battle Foundations", 10, 0x5AD7FF),
            group("smartphone_services", "智能手机", "Smartphone Services", 20, 0x66D18F),
            group("trainer_facilities", "训练师设施", "Trainer Facilities", 30, 0x66D18F),
            group("trade_and_currency", "交易与货币", "Trade and Currency", 40, 0x66D18F),
            group("training", "训练与成长", "Training and Growth", 50, 0xF0C75E),
            group("breeding_and_collection", "培育与收集", "Breeding and Collection", 60, 0xF0C75E),
            group("field_activities", "野外活动", "Field Activities", 70, 0xF0C75E),
            group("safari_dimension", "狩猎地带", "Safari Zone", 80, 0x8AB4F8),
            group("hoopa_dimensions", "胡帕环目的地", "Hoopa Destinations", 90, 0x8AB4F8),
            group("ultra_dimension", "究极空间", "Ultra Space", 100, 0x8AB4F8),
            group("league_progression", "联盟挑战", "Pokemon League", 110, 0xE66C78),
            group("world_challenges", "世界挑战", "World Challenges", 120, 0xE66C78),
            group("mega_showdown_gimmicks", "特殊对战机制", "Battle Gimmicks", 130, 0xD85DCE),
            group("form_changes", "形态变化", "Form Changes", 140, 0xD85DCE),
            group("encounter_items", "遭遇增益", "Encounter Boosts", 150, 0xC5A3FF),
            group("underground_items", "地下宝物", "Underground Treasures", 160, 0xC5A3FF),
            group("safari_items", "狩猎与安抚", "Safari and Balm Items", 170, 0xC5A3FF),
            group("exploration_rewards", "探索奖励", "Exploration Rewards", 180, 0xC5A3FF),
    };

    /**
     * Declared after GROUPS because createGroupIds reads the array during static initialisation.
     */
    private static final Map<String, ResourceLocation> GROUP_IDS = createGroupIds();

    private CIVGuideCatalog() {
    }

    /**
     * Registers each group with a translatable name built from its path; guides are assigned to
     * groups separately, by id.
     */
    public static void registerGroups(ArcQuestRegistrationEvent.Guide event) {
        for (GroupEntry group : GROUPS) {
            event.registerGroup(new GuideGroupDefinition(group.id(),
                    Component.translatable(PREFIX + "group." + group.path()),
                    group.sortOrder(), group.themeColor()));
        }
    }

    /**
     * Resolves a category path from the manuscript; an unknown path throws instead of returning
     * null, so a typo stops registration.
     */
    public static GuideCategory category(String path) {
        GuideCategory category = CATEGORIES.get(path);
        if (category == null) {
            throw new IllegalArgumentException("Unknown CIV guide category: " + path);
        }
        return category;
    }

    /**
     * Works like category: an unknown group path throws IllegalArgumentException.
     */
    public static ResourceLocation groupId(String path) {
        ResourceLocation groupId = GROUP_IDS.get(path);
        if (groupId == null) {
            throw new IllegalArgumentException("Unknown CIV guide group: " + path);
        }
        return groupId;
    }

    /**
     * Category names are written out by hand while group names come from the GROUPS entries. A new
     * group therefore needs only a new entry, but a new category also needs a constant, a map
     * entry and a line in both translation methods.
     */
    public static void addChineseTranslations(BiConsumer<String, String> add) {
        add.accept(PREFIX + "category.basics", "训练师基础");
        add.accept(PREFIX + "category.facilities", "设施与应用");
        add.accept(PREFIX + "category.gameplay", "冒险玩法");
        add.accept(PREFIX + "category.dimensions", "世界与维度");
        add.accept(PREFIX + "category.battle_mechanics", "战斗机制");
        add.accept(PREFIX + "category.items", "物品图鉴");
        for (GroupEntry group : GROUPS) {
            add.accept(PREFIX + "group." + group.path(), group.zhCn());
        }
    }

    /**
     * Emits the same keys as addChineseTranslations, in the same order, with English text.
     */
    public static void addEnglishTranslations(BiConsumer<String, String> add) {
        add.accept(PREFIX + "category.basics", "Trainer Basics");
        add.accept(PREFIX + "category.facilities", "Facilities and Apps");
        add.accept(PREFIX + "category.gameplay", "Adventure Activities");
        add.accept(PREFIX + "category.dimensions", "Worlds and Dimensions");
        add.accept(PREFIX + "category.battle_mechanics", "Battle Mechanics");
        add.accept(PREFIX + "category.items", "Item Reference");
        for (GroupEntry group : GROUPS) {
            add.accept(PREFIX + "group." + group.path(), group.enUs());
        }
    }

    /**
     * Private overload used only to build the constants; the public category(String) looks them up
     * instead of creating new ones.
     */
    private static GuideCategory category(String path, int color, int order) {
        return new GuideCategory(id("guide_category/" + path),
                Component.translatable(PREFIX + "category." + path),
                color, order, false, null);
    }

    private static GroupEntry group(String path, String zhCn, String enUs,
                                    int sortOrder, int themeColor) {
        return new GroupEntry(path, id("guide_group/" + path), zhCn, enUs, sortOrder, themeColor);
    }

    /**
     * Copied into an unmodifiable map. A repeated path would overwrite its earlier entry, and both
     * would map to the same id because the id is derived from the path.
     */
    private static Map<String, ResourceLocation> createGroupIds() {
        Map<String, ResourceLocation> ids = new LinkedHashMap<>();
        for (GroupEntry group : GROUPS) {
            ids.put(group.path(), group.id());
        }
        return Map.copyOf(ids);
    }

    /**
     * Uses the same namespace as CIVGameplayGuides.guideId.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * zhCn and enUs feed only the translation methods; registration uses the translatable key
     * instead.
     */
    private record GroupEntry(String path, ResourceLocation id, String zhCn, String enUs,
                              int sortOrder, int themeColor) {
    }
}
