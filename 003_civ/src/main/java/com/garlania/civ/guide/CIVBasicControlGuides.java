/*
 * Defines three basics guides (trainer controls, quick action wheel, JEI) and supplies their
 * Chinese and English text. register builds each guide from GuideBuilder chains, registers it and
 * assigns it to the getting-started group. Each page's text comes from page(), which joins a
 * PREFIX+path ".title" key and a ".body" key. The body's %1$s, %2$s… placeholders are filled in
 * order by the keybind components passed to page(). Each translation method must therefore define
 * both keys for every path that register uses, with as many placeholders as keys passed.
 */
package com.garlania.civ.guide;

import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.registry.ArcQuestRegistrationEvent;
import org.arcadia.arc_quest.guide.api.GuideDefinition;
import org.arcadia.arc_quest.guide.api.GuideText;
import org.arcadia.arc_quest.guide.builder.GuideBuilder;
import org.arcadia.arc_quest.guide.builder.GuidePageBuilder;

/** 基础操作指南。 */
public final class CIVBasicControlGuides {

    /**
     * Shared root for every translation key built here; its middle segment is the same namespace
     * that id() uses for guide IDs.
     */
    private static final String PREFIX = "guide.incandescentveritycore.basic_controls.";

    /** 本类注册的全部指南 ID。 */
    public static final Set<ResourceLocation> GUIDE_IDS = Set.of(
            id("trainer_basics"),
            id("quick_action_wheel"),
            id("jei_basics")
    );

    /**
     * Only static members are used, so the constructor is private.
     */
    private CIVBasicControlGuides() {}

    /**
     * Builds the three guides with the same category, large intro icon and unlock popup, then
     * registers them. The IDs given to GuideBuilder.create must stay in step with GUIDE_IDS by
     * hand, because nothing here ties the two together.
     */
    public static void register(final ArcQuestRegistrationEvent.Guide event) {
        // The page path "trainer_basics.summary" resolves to the keys
        // "trainer_basics.summary.title" and ".body". These are separate from the guide summary
        // key "trainer_basics.summary", so the two do not collide. The send_out page passes its
        // keys in placeholder order: upshift fills %1$s, downshift fills %2$s and throw fills
        // %3$s. The party_pc page passes no keys, so its body must contain no placeholders.
        final var trainer = GuideBuilder.create(id("trainer_basics"))
                .category(CIVGuideCatalog.BASICS)
                .title(GuideText.translatable(PREFIX + "trainer_basics.title"))
                .summary(GuideText.translatable(PREFIX + "trainer_basics.summary"))
                .icon(item("cobblemon:poke_ball"))
                .renderLargeIconOnIntro()
                .unlockPopup()
                .sortOrder(-20)
                .page(page("trainer_basics.send_out",
                        key("key.cobblemon.upshiftparty"),
                        key("key.cobblemon.downshiftparty"),
                        key("key.cobblemon.throwpartypokemon")))
                .page(page("trainer_basics.interaction",
                        key("key.sneak"),
                        key("key.use")))
                .page(page("trainer_basics.summary",
                        key("key.cobblemon.summary")))
                .page(page("trainer_basics.party_pc"));

        // The wheel has a single page whose one placeholder shows the ezactions open binding. Its
        // sortOrder of -10 places it between the trainer guide (-20) and the JEI guide (0).
        final var wheel = GuideBuilder.create(id("quick_action_wheel"))
                .category(CIVGuideCatalog.BASICS)
                .title(GuideText.translatable(PREFIX + "quick_action_wheel.title"))
                .summary(GuideText.translatable(PREFIX + "quick_action_wheel.summary"))
                .icon(Items.COMPASS)
                .renderLargeIconOnIntro()
                .unlockPopup()
                .sortOrder(-10)
                .page(page("quick_action_wheel.usage",
                        key("key.ezactions.open")));

        // Each JEI page passes a primary binding and then its alternate, matching the %1$s/%2$s
        // order in both languages' body strings.
        final var jei = GuideBuilder.create(id("jei_basics"))
                .category(CIVGuideCatalog.BASICS)
                .title(GuideText.translatable(PREFIX + "jei_basics.title"))
                .summary(GuideText.translatable(PREFIX + "jei_basics.summary"))
                .icon(Items.CRAFTING_TABLE)
                .renderLargeIconOnIntro()
                .unlockPopup()
                .sortOrder(0)
                .page(page("jei_basics.open",
                        key("key.jei.toggleOverlay"),
                        key("key.jei.focusSearch")))
                .page(page("jei_basics.recipes",
                        key("key.jei.showRecipe"),
                        key("key.jei.showRecipe2")))
                .page(page("jei_basics.uses",
                        key("key.jei.showUses"),
                        key("key.jei.showUses2")));

        // Each guide is built and registered only here, after all three builders are fully
        // configured.
        register(event, trainer);
        register(event, wheel);
        register(event, jei);
    }

    /**
     * Key strings must exactly match the paths used by register; a missing key shows the raw key
     * in game. The "\n\n" inside the values separates paragraphs in the same way page() separates
     * title from body.
     */
    public static void addChineseTranslations(final BiConsumer<String, String> add) {
        add.accept(PREFIX + "trainer_basics.title", "初次成为训练师");
        add.accept(PREFIX + "trainer_basics.summary",
                "从派出伙伴开始，认识交互菜单、宝可梦详情与队伍管理。");
        add.accept(PREFIX + "trainer_basics.send_out.title", "派出你的伙伴");
        // Three placeholders, matching the three keybinds given to the send_out page.
        add.accept(PREFIX + "trainer_basics.send_out.body",
                "使用 %1$s 和 %2$s 选择队伍中的宝可梦，再按 %3$s 将它派到身边。"
                        + "再次按下同一个派出按键可以将伙伴收回。");

        add.accept(PREFIX + "trainer_basics.interaction.title", "打开交互菜单");
        // %1$s is the sneak binding and %2$s is the use binding, in the order key() was called.
        add.accept(PREFIX + "trainer_basics.interaction.body",
                "将准星对准已派出的宝可梦，按住 %1$s，再按 %2$s 打开宝可梦交互菜单。\n\n"
                        + "菜单中的操作会随宝可梦、携带物、当前状态和已经解锁的功能而变化。"
                        + "潜行和使用按键都可以在控制设置中修改。");

        add.accept(PREFIX + "trainer_basics.summary.title", "查看宝可梦");
        add.accept(PREFIX + "trainer_basics.summary.body",
                "选中队伍成员后，按 %1$s 打开宝可梦详情，可以查看等级、属性、特性、性格、能力与招式。\n\n"
                        + "别只盯着等级看。理解伙伴的特点，往往比单纯提升等级更重要。");

        add.accept(PREFIX + "trainer_basics.party_pc.title", "队伍与电脑");
        // Has no placeholders, matching the party_pc page, which is built without keys.
        add.accept(PREFIX + "trainer_basics.party_pc.body",
                "队伍最多携带 6 只宝可梦。队伍已满时，新捕捉的宝可梦会被送往电脑保存。\n\n"
                        + "你可以在电脑中整理盒子、交换队伍成员，再带上最适合下一段旅程的伙伴。");

        add.accept(PREFIX + "quick_action_wheel.title", "快捷轮盘");
        add.accept(PREFIX + "quick_action_wheel.summary",
                "长按快捷键打开轮盘，集中使用整合包提供的常用操作。");
        add.accept(PREFIX + "quick_action_wheel.usage.title", "使用快捷轮盘");
        // Its single %1$s is filled by key("key.ezactions.open").
        add.accept(PREFIX + "quick_action_wheel.usage.body",
                "长按 %1$s 打开快捷轮盘，再在轮盘中选择需要执行的操作。这里显示的是玩家当前实际绑定的按键；可在控制设置中修改 EZ Actions 的“打开径向菜单”按键。\n\n"
                        + "该按键与“自动战斗”指南中的轮盘快捷键相同。轮盘中的选项会根据当前配置和玩家已经解锁的功能变化，尚未解锁的剧情功能不会因此提前开放。");

        add.accept(PREFIX + "jei_basics.title", "JEI 物品管理器");
        add.accept(PREFIX + "jei_basics.summary", "查看物品、配方与用途，快速了解整合包中的制作内容。");
        add.accept(PREFIX + "jei_basics.open.title", "打开 JEI");
        // %1$s shows the overlay toggle binding and %2$s the focus-search binding.
        add.accept(PREFIX + "jei_basics.open.body",
                "按 %1$s 显示或隐藏 JEI 物品列表。按 %2$s 将光标移到搜索框，输入物品名、模组名或 @namespace 可以筛选结果。\n\n"
                        + "JEI 是查询工具，不会改变配方或直接替你完成制作。");

        add.accept(PREFIX + "jei_basics.recipes.title", "查看配方");
        // %2$s is the second show-recipe binding, so the text calls it the alternate.
        add.accept(PREFIX + "jei_basics.recipes.body",
                "将鼠标悬停在物品上，按 %1$s 查看获得该物品的配方。%2$s 是备用的配方查询按键；如果按键冲突，可以在控制设置中重新绑定。\n\n"
                        + "在 JEI 物品列表中也可以通过鼠标点击物品查看配方。");

        add.accept(PREFIX + "jei_basics.uses.title", "查看用途");
        // Three paragraphs joined by "\n\n"; %1$s is the main uses binding and %2$s the alternate.
        add.accept(PREFIX + "jei_basics.uses.body",
                "将鼠标悬停在物品上，按 %1$s 查看该物品可以参与的配方。%2$s 是备用的用途查询按键。\n\n"
                        + "在本整合包中，还可以直接在 JEI 中搜索宝可梦名字，查看该宝可梦的所有相关信息！\n\n"
                        + "遇到不熟悉的材料时，先查看用途通常比盲目尝试更快。按键均可在控制设置中修改。");
    }

    /**
     * Defines the same keys as addChineseTranslations, with the same placeholder numbering. A key
     * added to one method needs its counterpart in the other.
     */
    public static void addEnglishTranslations(final BiConsumer<String, String> add) {
        add.accept(PREFIX + "trainer_basics.title", "Becoming a Trainer");
        add.accept(PREFIX + "trainer_basics.summary",
                "Learn to send out partners, use their interaction menu, view details, and manage your party.");
        add.accept(PREFIX + "trainer_basics.send_out.title", "Send Out Your Partner");
        add.accept(PREFIX + "trainer_basics.send_out.body",
                "Use %1$s and %2$s to select a Pokemon in your party, then press %3$s to send it out. Press the same send-out control again to recall your partner.");

        add.accept(PREFIX + "trainer_basics.interaction.title", "Open the Interaction Menu");
        add.accept(PREFIX + "trainer_basics.interaction.body",
                "Aim at a sent-out Pokemon, hold %1$s, then press %2$s to open its interaction menu.\n\n"
                        + "Available actions depend on the Pokemon, its held item, its current state, and the features you have unlocked. Both controls can be changed in the Controls screen.");

        add.accept(PREFIX + "trainer_basics.summary.title", "View Pokemon Details");
        add.accept(PREFIX + "trainer_basics.summary.body",
                "After selecting a party member, press %1$s to open its summary and view its level, types, Ability, Nature, stats, and moves.\n\n"
                        + "Understanding what makes each partner distinct is often more valuable than levels alone.");

        add.accept(PREFIX + "trainer_basics.party_pc.title", "Party and PC");
        add.accept(PREFIX + "trainer_basics.party_pc.body",
                "Your party can hold up to six Pokemon. Newly caught Pokemon are sent to the PC when the party is full.\n\n"
                        + "Use a PC to organize boxes, exchange party members, and prepare the right partners for the journey ahead.");

        add.accept(PREFIX + "quick_action_wheel.title", "Quick Action Wheel");
        add.accept(PREFIX + "quick_action_wheel.summary",
                "Hold one shortcut to open a wheel of commonly used modpack actions.");
        add.accept(PREFIX + "quick_action_wheel.usage.title", "Using the Quick Action Wheel");
        // Like the Chinese text, it has one placeholder bound to the ezactions open key.
        add.accept(PREFIX + "quick_action_wheel.usage.body",
                "Hold %1$s to open the quick action wheel, then choose the action you want. This displays your current binding; change EZ Actions' Open Radial Menu binding in the Controls screen to update it.\n\n"
                        + "This is the same wheel binding shown in the Auto Battle guide. Available entries depend on the current configuration and the features you have unlocked; appearing on the wheel does not unlock a story feature early.");

        add.accept(PREFIX + "jei_basics.title", "JEI Item Manager");
        add.accept(PREFIX + "jei_basics.summary",
                "Browse items, recipes, and uses throughout the modpack.");
        add.accept(PREFIX + "jei_basics.open.title", "Open JEI");
        add.accept(PREFIX + "jei_basics.open.body",
                "Press %1$s to show or hide the JEI item list. Press %2$s to focus the search box, then enter an item name, mod name, or @namespace to filter results.\n\n"
                        + "JEI is an information tool; it does not change recipes or complete crafting for you.");

        add.accept(PREFIX + "jei_basics.recipes.title", "View Recipes");
        add.accept(PREFIX + "jei_basics.recipes.body",
                "Hover over an item and press %1$s to view recipes that produce it. %2$s is the alternate recipe key; rebind either key in the Controls screen if needed.\n\n"
                        + "You can also click an item in the JEI list to view its recipes.");

        add.accept(PREFIX + "jei_basics.uses.title", "View Uses");
        add.accept(PREFIX + "jei_basics.uses.body",
                "Hover over an item and press %1$s to view recipes that use it. %2$s is the alternate uses key.\n\n"
                        + "In this modpack, you can also search for a Pokemon by name directly in JEI to view all related information!\n\n"
                        + "When you find an unfamiliar material, checking its uses is often faster than guessing. All keys can be changed in the Controls screen.");
    }

    /**
     * Builds the page as an empty root component with an aqua title, a blank line and then the
     * body. The arguments array is cast to Object[] so it is handed over as the whole varargs
     * array, and each component fills %1$s, %2$s… by position. With no arguments, the body is
     * translated without substitutions.
     */
    private static GuidePageBuilder page(final String path, final Component... arguments) {
        final Component text = Component.empty()
                .append(Component.translatable(PREFIX + path + ".title").withStyle(ChatFormatting.AQUA))
                .append("\n\n")
                .append(Component.translatable(PREFIX + path + ".body", (Object[]) arguments));
        // The composed text becomes the page description on a fresh page builder.
        return GuidePageBuilder.create().none().description(text);
    }

    private static Component key(final String translationKey) {
        // A keybind component renders the player's current binding for that mapping ID rather than
        // a fixed key name, so rebinding in Controls changes the guide text. Gold styling makes it
        // stand out from the body.
        return Component.keybind(translationKey).withStyle(ChatFormatting.GOLD);
    }

    /**
     * Builds the definition once and registers it with ArcQuestAPI. It then uses the built guide's
     * own ID to place it in the "getting_started" group, so the group entry always matches the
     * registered ID.
     */
    private static void register(final ArcQuestRegistrationEvent.Guide event, final GuideBuilder builder) {
        final GuideDefinition guide = builder.build();
        ArcQuestAPI.registerGuide(guide);
        // 将指南归入“入门”分组。
        event.assignGuideToGroup(guide.getId(), CIVGuideCatalog.groupId("getting_started"));
    }

    private static Item item(final String id) {
        // Looks the item up in the built-in registry and falls back to a book when nothing is
        // registered under the ID. For example, "cobblemon:poke_ball" yields a book when Cobblemon
        // is absent. ResourceLocation.parse throws on a malformed ID instead of falling back.
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).orElse(Items.BOOK);
    }

    private static ResourceLocation id(final String path) {
        // Every guide ID shares the incandescentveritycore namespace; for example,
        // id("jei_basics") gives incandescentveritycore:jei_basics.
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }
}
