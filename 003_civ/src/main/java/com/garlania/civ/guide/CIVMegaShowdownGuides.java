/*
 * Builds ten in-game guides about battle gimmicks and form changes, registers them with the
 * ArcQuest guide system, and supplies their Chinese and English display texts. register() makes
 * each guide with guide(), which sets the id, shared category, translatable title and summary,
 * icon and sort order. It adds pages from page() or imagePage(), whose descriptions are the
 * translated keys joined by mergedText(), then builds, registers and files the guide under one of
 * two groups. All visible text is referenced only by translation keys under PREFIX. The TEXTS
 * table pairs those same keys with both languages, and the two add...Translations methods stream
 * that table to a caller-supplied consumer. Nothing here checks that every key used on a page has
 * a table entry, so both sides must be edited together.
 */
package com.garlania.civ.guide;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.registry.ArcQuestRegistrationEvent;
import org.arcadia.arc_quest.guide.api.GuideDefinition;
import org.arcadia.arc_quest.guide.api.GuideText;
import org.arcadia.arc_quest.guide.builder.GuideBuilder;
import org.arcadia.arc_quest.guide.builder.GuidePageBuilder;

/**
 * Holds only static members and a private constructor. Guide building and translation output share
 * nothing at runtime except PREFIX and the key strings they both spell out.
 */
public final class CIVMegaShowdownGuides {
    /**
     * Not read anywhere in this class. Its ten paths match, in the same order, the ten paths
     * passed to guide() in register(), so adding or renaming a guide means changing both places.
     * Each entry goes through id(), so for example "dynamax" becomes
     * incandescentveritycore:dynamax, the same id the guide itself is created with.
     */
    public static final List<ResourceLocation> GUIDE_IDS = List.of(
            id("mega_evolution"),
            id("z_moves"),
            id("dynamax"),
            id("gigantamax"),
            id("terastallization"),
            id("held_item_forms"),
            id("fusion_forms"),
            id("battle_forms"),
            id("field_forms"),
            id("after_battle_forms")
    );

    /**
     * This is a compile-time constant, so its position among the static fields does not affect
     * initialization order. It is prepended in three places: to titles and summaries in guide(),
     * to page keys in mergedText(), and to table keys in the translation methods. For example,
     * "z_moves.rings" becomes "guide.incandescentveritycore.mega_showdown.z_moves.rings" on both
     * the page and the language side.
     */
    private static final String PREFIX = "guide.incandescentveritycore.mega_showdown.";

    /**
     * Never called. The class is used only through its static methods.
     */
    private CIVMegaShowdownGuides() {
    }

    /**
     * Registers all ten guides in a fixed sequence. Every guide is built, registered and assigned
     * to its group inside the private register overload, so the event is the only state passed
     * around. Item icons are looked up during this call, which means they reflect the item
     * registry as it stands when the event fires.
     */
    public static void register(ArcQuestRegistrationEvent.Guide event) {
        // Both group ids come from the catalog helper. The first five guides below go into this
        // gimmick group, and the last five go into formGroup.
        ResourceLocation gimmickGroup = CIVGuideCatalog.groupId("mega_showdown_gimmicks");
        ResourceLocation formGroup = CIVGuideCatalog.groupId("form_changes");

        // The first page uses the varargs imagePage, because the int width follows the file name,
        // and shows five sections under one 440 by 171 image. The second page has a single key and
        // uses the four-argument overload, with the key written before the file name.
        register(event, gimmickGroup, guide("mega_evolution", "mega_bracelet", 0)
                .page(imagePage("mega_evolution_battle.png", 440, 171, "mega_evolution.overview", "mega_evolution.accessories", "mega_evolution.stones", "mega_evolution.pokemon", "mega_evolution.blocks"))
                .page(imagePage("mega_evolution.structures", "megasite.png", 1920, 1009)));
        // A text-only page. Its five keys are merged into one description, with a blank line
        // between each pair.
        register(event, gimmickGroup, guide("z_moves", "z_ring", 10)
                .page(page("z_moves.overview", "z_moves.rings", "z_moves.type_crystals", "z_moves.signature_crystals", "z_moves.structures")));
        // Two image pages. The first has three sections, and the second shows a 1009 by 1009 image
        // above two sections. The sort order of 20 places Dynamax after the 0 and 10 used above.
        register(event, gimmickGroup, guide("dynamax", "dynamax_band", 20)
                .page(imagePage("dynamax_battle.png", 647, 250, "dynamax.overview", "dynamax.band", "dynamax.level"))
                .page(imagePage("wishing_weald.png", 1009, 1009, "dynamax.structure", "dynamax.exceptions")));
        // The sort orders in this group go 0, 10, 20, 30, 40. The gaps of ten let a new guide take
        // an in-between value such as 25 without renumbering the others.
        register(event, gimmickGroup, guide("gigantamax", "max_soup", 30)
                .page(page("gigantamax.overview", "gigantamax.soup", "gigantamax.pokemon")));
        // One image page with four sections. It is the last guide in the gimmick group.
        register(event, gimmickGroup, guide("terastallization", "tera_orb", 40)
                .page(imagePage("terastallized_pikachu.png", 1920, 1080, "terastallization.overview", "terastallization.orb", "terastallization.shards", "terastallization.pokemon")));

        // The form-change guides start at sort order 100 and also step by ten. This single page
        // merges eight sections.
        register(event, formGroup, guide("held_item_forms", "rusted_sword", 100)
                .page(page("held_item_forms.primal", "held_item_forms.origin", "held_item_forms.multitype", "held_item_forms.genesect", "held_item_forms.rks", "held_item_forms.crowned", "held_item_forms.eternamax", "held_item_forms.ogerpon")));
        // Three fusion sections on one text page. The icon path is looked up in the mega_showdown
        // namespace, as with every icon.
        register(event, formGroup, guide("fusion_forms", "dna_splicer", 110)
                .page(page("fusion_forms.kyurem", "fusion_forms.necrozma", "fusion_forms.calyrex")));
        // The largest page: twenty keys, so mergedText inserts nineteen blank-line separators into
        // one description. Adding a battle form only requires a new key here and a matching TEXTS
        // entry.
        register(event, formGroup, guide("battle_forms", "adrenaline_orb", 120)
                .page(page("battle_forms.forecast", "battle_forms.flower_gift", "battle_forms.legend_plate", "battle_forms.zen_mode", "battle_forms.keldeo", "battle_forms.meloetta", "battle_forms.ash_greninja", "battle_forms.aegislash", "battle_forms.xerneas", "battle_forms.zygarde", "battle_forms.schooling", "battle_forms.minior", "battle_forms.mimikyu", "battle_forms.necrozma_ultra", "battle_forms.cramorant", "battle_forms.eiscue", "battle_forms.morpeko", "battle_forms.palafin", "battle_forms.ogerpon", "battle_forms.terapagos")));
        // Eight out-of-battle form sections merged into one description. The icon is named
        // rotom_catalogue.
        register(event, formGroup, guide("field_forms", "rotom_catalogue", 130)
                .page(page("field_forms.pikachu", "field_forms.deoxys", "field_forms.rotom", "field_forms.shaymin", "field_forms.therian", "field_forms.zygarde", "field_forms.hoopa", "field_forms.oricorio")));
        // A single key, so mergedText appends no separator and the description is exactly that one
        // translated section.
        register(event, formGroup, guide("after_battle_forms", "gracidea_flower", 140)
                .page(page("after_battle_forms.burmy")));
    }

    /**
     * Emits the Chinese side of TEXTS. Each entry's key is prefixed with PREFIX, so the full keys
     * are identical to those the pages and titles reference.
     */
    public static void addChineseTranslations(BiConsumer<String, String> add) {
        // Walks the table in array order. No duplicate key check happens here, so whatever the
        // consumer does with a repeated key applies unchanged.
        for (TextEntry entry : TEXTS) {
            // The record stores the short key. The prefix is added here rather than written into
            // every table entry.
            add.accept(PREFIX + entry.key(), entry.zhCn());
        }
    }

    /**
     * The English counterpart of addChineseTranslations. It uses the same loop and the same keys,
     * but takes each entry's enUs string instead.
     */
    public static void addEnglishTranslations(BiConsumer<String, String> add) {
        // This iterates the same array as the Chinese method. Because every entry carries both
        // strings, each key always appears in both languages.
        for (TextEntry entry : TEXTS) {
            // Example: the entry "dynamax.title" is emitted here as
            // "guide.incandescentveritycore.mega_showdown.dynamax.title" with the text "Dynamax".
            add.accept(PREFIX + entry.key(), entry.enUs());
        }
    }

    /**
     * Returns a builder carrying the settings every guide here shares. Callers only chain pages
     * onto it before passing it to register(). The path argument fixes three things together: the
     * guide id, the title key and the summary key.
     */
    private static GuideBuilder guide(String path, String iconPath, int sortOrder) {
        // For path "gigantamax" this gives id incandescentveritycore:gigantamax, title key
        // ...mega_showdown.gigantamax.title and summary key ...gigantamax.summary. All ten guides
        // share the BATTLE_MECHANICS category.
        return GuideBuilder.create(id(path))
                .category(CIVGuideCatalog.BATTLE_MECHANICS)
                .title(GuideText.translatable(PREFIX + path + ".title"))
                .summary(GuideText.translatable(PREFIX + path + ".summary"))
                .icon(item(iconPath))
                .renderLargeIconOnIntro()
                .sortOrder(sortOrder);
    }

    /**
     * Builds a page with no image; it calls none() where imagePage calls image(). The keys are
     * short keys, and mergedText adds the prefix to each one.
     */
    private static GuidePageBuilder page(String... key) {
        // The description is the merged component of all keys. Passing no keys would give an empty
        // description rather than an error.
        return GuidePageBuilder.create().none().description(mergedText(key));
    }

    /**
     * A convenience overload for a single key, with the key placed first. Because its second
     * parameter is a String, a call whose second argument is an int resolves to the varargs
     * version below instead.
     */
    private static GuidePageBuilder imagePage(String key, String fileName, int width, int height) {
        // Reorders the arguments into the varargs form. The single key becomes a one-element
        // array, so mergedText adds no separator.
        return imagePage(fileName, width, height, key);
    }

    /**
     * Creates a page with an image above the merged description. The file name must be a bare name
     * inside the guide texture folder.
     */
    private static GuidePageBuilder imagePage(String fileName, int width, int height, String... key) {
        // Example: "wishing_weald.png" becomes
        // incandescentveritycore:textures/gui/guide/mega_showdown/wishing_weald.png. The width and
        // height are passed to image() unchanged.
        return GuidePageBuilder.create()
                .image(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/gui/guide/mega_showdown/" + fileName), width, height)
                .description(mergedText(key));
    }

    /**
     * Joins several translated sections into one component, which is then wrapped as GuideText.
     * Translation is left to the translatable components, so the text follows the active language
     * wherever the component is shown.
     */
    private static GuideText mergedText(String... key) {
        // Starting from an empty component means a call with zero keys still returns a valid,
        // blank text.
        MutableComponent component = Component.empty();
        // Index-based iteration lets the loop tell the first key apart from the rest, which is
        // needed to place the separators.
        for (int i = 0; i < key.length; i++) {
            // The separator goes before every key except the first. For keys (a, b, c) this yields
            // a, blank line, b, blank line, c, with nothing leading or trailing.
            if (i > 0) {
                // Two newlines leave an empty line between sections. Each section's text already
                // begins with its own bracketed heading followed by a single newline.
                component.append("\n\n");
            }
            // Adds the prefix here, so callers pass short keys such as "z_moves.overview". A key
            // with no table entry is not caught here, because translation happens only when the
            // component is rendered.
            component.append(Component.translatable(PREFIX + key[i]));
        }
        // Wraps the finished component rather than a key, because the description spans several
        // keys.
        return GuideText.component(component);
    }

    /**
     * Finishes a guide. It builds the definition once, registers it globally, and then links it to
     * its group through the definition's id.
     */
    private static void register(ArcQuestRegistrationEvent.Guide event, ResourceLocation groupId, GuideBuilder builder) {
        // The builder is consumed here. Any page added after this call would not be part of the
        // registered definition.
        GuideDefinition guide = builder.build();
        // Registration goes through the static API rather than the event. Only the group link
        // below uses the event.
        ArcQuestAPI.registerGuide(guide);
        // Links by the built definition's id instead of reusing id(path), so the group entry stays
        // tied to whatever id the definition actually carries.
        event.assignGuideToGroup(guide.getId(), groupId);
    }

    /**
     * Resolves an icon from the mega_showdown item namespace, falling back to a plain book.
     */
    private static Item item(String path) {
        // getOptional is empty when the id has no registered item, for example a misspelled path
        // such as "mega_braclet". In that case the guide shows Items.BOOK and registration
        // continues without failing.
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath("mega_showdown", path)).orElse(Items.BOOK);
    }

    /**
     * Every guide id here uses the incandescentveritycore namespace. The same helper also builds
     * GUIDE_IDS, so the two stay spelled alike.
     */
    private static ResourceLocation id(String path) {
        // fromNamespaceAndPath throws for characters invalid in a resource path, so paths must
        // stay lowercase with underscores as used here.
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Exists only so the long TEXTS table reads as compact rows. The argument order is key, then
     * Chinese, then English, matching the record.
     */
    private static TextEntry text(String key, String zhCn, String enUs) {
        return new TextEntry(key, zhCn, enUs);
    }

    /**
     * One translation row. The key is stored without PREFIX, and both language strings are
     * required for every row.
     */
    private record TextEntry(String key, String zhCn, String enUs) {
    }

    /**
     * The single source for all display strings of these guides. This array is declared last, but
     * it is only read by the translation methods, which run after class initialization, so its
     * position causes no null reads. Each title, summary and page key used above needs a row here.
     * The "group" row is emitted like the rest, but no component in this class is built from it.
     */
    private static final TextEntry[] TEXTS = {
            text("group", "MegaShowdown机制", "MegaShowdown Mechanics"),

            text("mega_evolution.title", "超级进化", "Mega Evolution"),
            text("mega_evolution.summary", "钥石、超级石与超级进化的完整说明", "Key Stones, Mega Stones, and Mega Evolution"),
            text("mega_evolution.overview", "【机制总览】\n超级进化会让宝可梦在本场战斗剩余时间内变为更强的形态。装备任意超级进化饰品，让可超级进化的宝可梦携带对应的超级石；在选择招式前按下“超级进化”，再选择招式即可。每场战斗只能使用一次特殊机制，同一只宝可梦也不能在同场战斗叠加另一种特殊机制。战斗外可在装备饰品后，对携带正确超级石的宝可梦潜行右键，并选择超级进化图标。", "[Overview]\nMega Evolution changes a Pokémon into a stronger form for the rest of the battle. Equip a Mega accessory and give the Pokémon its matching Mega Stone, then toggle Mega Evolution before choosing a move. Only one special gimmick may be used per battle, and one Pokémon cannot combine different gimmicks in that battle. Outside battle, sneak-use the eligible Pokémon and choose the Mega icon while wearing the accessory."),
            text("mega_evolution.accessories", "【钥石与饰品】\n钥石是制作超级手环等饰品的核心材料。超级手环、超级戒指及其他训练家款式的钥石饰品功能相同，佩戴在 MegaShowdown 饰品槽后才会提供超级进化资格。万能环也可兼容这一机制。", "[Key Stone and accessories]\nA Key Stone is the core ingredient for Mega accessories. Mega Bracelets, Mega Rings, and character-themed Key Stone accessories provide the same permission when equipped in the MegaShowdown slot. The Omni Ring also supports this gimmick."),
            text("mega_evolution.stones", "【超级石】\n在超级遗迹的超级水晶中取得原始超级石，再按配方制成对应物种的超级石。宝可梦必须携带与自身及目标形态匹配的超级石，例如喷火龙进化石X与Y会导向不同形态。具体配方可在 JEI/REI 中查询。", "[Mega Stones]\nMine a Raw Mega Stone from the Mega Crystal in a Megasite, then craft the stone for the intended species. The Pokémon must hold the stone matching its species and target form; Charizardite X and Y, for example, lead to different forms. Check JEI/REI for exact recipes."),
            text("mega_evolution.pokemon", "【关联宝可梦】\n当前版本包含：妙蛙花、喷火龙X/Y、水箭龟、大针蜂、大比鸟、胡地、呆壳兽、耿鬼、袋兽、凯罗斯、暴鲤龙、化石翼龙、超梦X/Y、电龙、大钢蛇、巨钳螳螂、赫拉克罗斯、黑鲁加、班基拉斯、蜥蜴王、火焰鸡、巨沼怪、沙奈朵、勾魂眼、大嘴娃、波士可多拉、恰雷姆、雷电兽、巨牙鲨、喷火驼、七夕青鸟、诅咒娃娃、阿勃梭鲁、冰鬼护、暴飞龙、巨金怪、拉帝亚斯、拉帝欧斯、长耳兔、烈咬陆鲨、路卡利欧、艾路雷朵、差不多娃娃、蒂安希和暴雪王。烈空坐不需要超级石，但必须学会“画龙点睛”，训练家仍需佩戴钥石饰品。", "[Eligible Pokémon]\nImplemented species include Venusaur, Charizard X/Y, Blastoise, Beedrill, Pidgeot, Alakazam, Slowbro, Gengar, Kangaskhan, Pinsir, Gyarados, Aerodactyl, Mewtwo X/Y, Ampharos, Steelix, Scizor, Heracross, Houndoom, Tyranitar, Sceptile, Blaziken, Swampert, Gardevoir, Sableye, Mawile, Aggron, Medicham, Manectric, Sharpedo, Camerupt, Altaria, Banette, Absol, Glalie, Salamence, Metagross, Latias, Latios, Lopunny, Garchomp, Lucario, Gallade, Audino, Diancie, and Abomasnow. Rayquaza needs Dragon Ascent instead of a Mega Stone, but its Trainer still needs a Key Stone accessory."),
            text("mega_evolution.blocks", "【相关方块】\n钥石矿石会产出制作饰品所需的钥石。超级水晶则保存原始超级石，必须使用钻石级或更高等级的镐开采，时运不会增加产量。超级陨石块及其变种主要用于建筑装饰。", "[Blocks]\nKey Stone Ore provides Key Stones for accessories. Mega Crystals contain Raw Mega Stones and require a diamond-tier or stronger pickaxe; Fortune does not increase the yield. Mega Meteoroid blocks and variants are mainly decorative."),
            text("mega_evolution.structures", "【相关结构】\n超级遗迹的结构ID为 mega_showdown:mega_site，通常生成在主世界地下约Y=5至-19，核心区域有一块超级水晶和多种进化石矿。超级陨石结构ID为 mega_showdown:megaroid，也是寻找超级进化资源的显眼地标。", "[Structures]\nThe Megasite structure ID is mega_showdown:mega_site. It generally generates underground in the Overworld around Y=5 to -19, with one Mega Crystal and several Evolution Stone ores. The Mega Meteoroid structure ID is mega_showdown:megaroid and is another visible landmark tied to Mega resources."),

            text("z_moves.title", "Z招式", "Z-Moves"),
            text("z_moves.summary", "Z手环、Z纯晶与专属Z招式", "Z-Rings, Z-Crystals, and signature Z-Moves"),
            text("z_moves.overview", "【机制总览】\nZ招式能把符合条件的普通招式强化为威力巨大的招式。训练家需佩戴Z手环或Z强力手环，宝可梦需携带与招式属性或专属条件匹配的Z纯晶。在招式选择界面开启Z招式后，选择亮起的招式即可。每场战斗只能发动一次特殊机制。", "[Overview]\nZ-Moves convert an eligible regular move into a powerful move. The Trainer must equip a Z-Ring or Z-Power Ring, while the Pokémon holds a crystal matching the move type or signature requirements. Toggle Z-Power on the move screen, then choose an enabled move. Only one special gimmick can be activated per battle."),
            text("z_moves.rings", "【Z手环】\n光辉石是制作Z手环的关键材料。不同颜色及训练家款式的Z手环、Z强力手环功能相同，佩戴到Z饰品槽后才能激活Z招式；万能环同样兼容。", "[Z-Rings]\nA Sparkling Stone is the key material for a Z-Ring. Color and character variants of Z-Rings and Z-Power Rings work alike when equipped in the Z accessory slot. The Omni Ring is also compatible."),
            text("z_moves.type_crystals", "【属性Z纯晶】\n一般Z纯晶对应十八种属性。只要宝可梦携带的Z纯晶与自己会使用的招式属性相同，就能把该招式转化为对应属性的Z招式。空白Z可按配方制成各属性Z纯晶。", "[Type Z-Crystals]\nThe standard crystals cover all eighteen types. A Pokémon can convert a known move when the held crystal matches that move's type. Blank-Z is crafted into the individual type crystals."),
            text("z_moves.signature_crystals", "【专属Z纯晶与宝可梦】\n专属Z纯晶还会校验物种与指定招式。当前包含阿罗拉雷丘、狙射树枭、伊布、炽焰咆哮虎、杖尾鳞甲龙、露奈雅拉、鬃岩狼人、玛夏多、梦幻、谜拟丘、皮卡丘、戴帽子的皮卡丘、西狮海壬、卡比兽、索尔迦雷欧、卡璞家族及奈克洛兹玛等专属组合。奈克洛兹玛的究极爆发另见“融合形态”。", "[Signature crystals and Pokémon]\nSignature crystals additionally check the species and required move. Implemented combinations include Alolan Raichu, Decidueye, Eevee, Incineroar, Kommo-o, Lunala, Lycanroc, Marshadow, Mew, Mimikyu, Pikachu, cap Pikachu, Primarina, Snorlax, Solgaleo, the Tapu family, and Necrozma. See Fusion Forms for Necrozma's Ultra Burst."),
            text("z_moves.structures", "【相关结构】\n考古遗址的结构ID为 mega_showdown:archaeological_site。遗址是寻找光辉石、空白Z及Z招式相关线索的主要探索目标；不同遗址模板会带来略有差异的场景。", "[Structure]\nThe Archaeological Site structure ID is mega_showdown:archaeological_site. It is the principal exploration target for Sparkling Stones, Blank-Z, and Z-Power clues, with several structure templates providing different layouts."),

            text("dynamax.title", "极巨化", "Dynamax"),
            text("dynamax.summary", "许愿星、极巨腕带与极巨等级", "Wishing Stars, Dynamax Bands, and Dynamax Level"),
            text("dynamax.overview", "【机制总览】\n极巨化会让宝可梦巨大化三回合，提高HP，并把招式变为拥有附加效果的极巨招式。进入战斗后，在招式选择界面按下极巨化按钮再选择招式。极巨化不能在战斗外使用，并计入每场一次的特殊机制限制。", "[Overview]\nDynamax makes a Pokémon enormous for three turns, raises its HP, and converts moves into Max Moves with additional effects. In battle, toggle Dynamax before selecting the move. Dynamax cannot be used outside battle and counts toward the once-per-battle gimmick limit."),
            text("dynamax.band", "【许愿星与极巨腕带】\n许愿星是制作极巨腕带的核心材料，可在祈愿树海的许愿星水晶中取得。将极巨腕带装备到极巨化饰品槽后，即可在符合条件的战斗中发动极巨化；万能环也可替代腕带。", "[Wishing Star and Dynamax Band]\nA Wishing Star is the core material for a Dynamax Band and can be mined from the Wishing Star Crystal in the Wishing Weald. Equip the band in the Dynamax slot to use Dynamax in eligible battles; the Omni Ring can substitute for the band."),
            text("dynamax.level", "【极巨等级与极巨糖果】\n宝可梦初始极巨化会获得50%的HP增幅。每提升一级极巨等级再增加5%，满级时总增幅为100%。对宝可梦使用极巨糖果可提升极巨等级。", "[Dynamax Level and Candy]\nA Pokémon starts with a 50% Dynamax HP increase. Each Dynamax Level adds another 5%, reaching a 100% increase at maximum level. Use Dynamax Candy on the Pokémon to raise this level."),
            text("dynamax.structure", "【祈愿树海】\n祈愿树海的结构ID为 mega_showdown:wishing_weald，生成在黑森林等符合幽森标签的群系中。结构内可找到许愿星水晶，使用钻石级或更高等级的镐可取得许愿星。", "[Wishing Weald]\nThe Wishing Weald structure ID is mega_showdown:wishing_weald. It generates in Dark Forests and other biomes matching the spooky tag. Its Wishing Star Crystal can be mined with a diamond-tier or stronger pickaxe to obtain a Wishing Star."),
            text("dynamax.exceptions", "【关联宝可梦与例外】\n通常宝可梦都可极巨化，但苍响、藏玛然特和无极汰那不能使用普通极巨化；它们拥有各自的王之形态或无极巨化形态。具有超极巨化因子的宝可梦会使用超极巨化，详见独立指南。", "[Pokémon and exceptions]\nMost Pokémon can Dynamax, but Zacian, Zamazenta, and Eternatus cannot use ordinary Dynamax; they have Crowned or Eternamax transformations instead. Pokémon with the Gigantamax Factor use Gigantamax as described in its own guide."),

            text("gigantamax.title", "超极巨化", "Gigantamax"),
            text("gigantamax.summary", "超极巨化因子、极巨汤与超极巨招式", "Gigantamax Factor, Max Soup, and G-Max Moves"),
            text("gigantamax.overview", "【机制总览】\n超极巨化是特定物种的极巨化形态，会改变外观，并把对应属性的极巨招式替换为具有独特效果的超极巨招式。发动条件和操作与普通极巨化完全相同，并消耗本场战斗的极巨化机会。", "[Overview]\nGigantamax is the Dynamax form of certain species. It changes appearance and replaces a matching Max Move with a signature G-Max Move. Activation and requirements are the same as ordinary Dynamax, and it consumes the battle's Dynamax use."),
            text("gigantamax.soup", "【极巨汤】\n对可超极巨化的物种使用极巨汤，可赋予或移除超极巨化因子。极巨菇菇可种在苔藓块上，并用于制作极巨汤；极巨甜蜜可参与制作甜味极巨汤。武道熊师需要甜味极巨汤，而不是普通极巨汤。", "[Max Soup]\nUse Max Soup on an eligible species to add or remove the Gigantamax Factor. Max Mushrooms grow on moss and are used for the soup; Max Honey is used for Sweet Max Soup. Urshifu requires Sweet Max Soup rather than ordinary Max Soup."),
            text("gigantamax.pokemon", "【关联宝可梦】\n当前有模型的25种为：霜奶仙、水箭龟、巴大蝶、喷火龙、闪焰王牌、巨炭山、大王铜象、钢铠鸦、暴噬龟、铝钢龙、伊布、灰尘山、耿鬼、怪力、美录梅塔、喵喵、以欧路普、皮卡丘、轰擂金刚猩、沙螺蟒、卡比兽、颤弦蝾螈、武道熊师两种流派和妙蛙花。苹裹龙、焚焰蚣、丰蜜龙、长毛巨魔、布莉姆温、千面避役、巨钳蟹和拉普拉斯的机制已实现，但当前版本缺少专用模型，会沿用普通外观。", "[Eligible Pokémon]\nThe 25 forms with models are Alcremie, Blastoise, Butterfree, Charizard, Cinderace, Coalossal, Copperajah, Corviknight, Drednaw, Duraludon, Eevee, Garbodor, Gengar, Machamp, Melmetal, Meowth, Orbeetle, Pikachu, Rillaboom, Sandaconda, Snorlax, Toxtricity, both Urshifu styles, and Venusaur. Appletun, Centiskorch, Flapple, Grimmsnarl, Hatterene, Inteleon, Kingler, and Lapras have working mechanics but no dedicated model in this version, so they retain their ordinary appearance."),

            text("terastallization.title", "太晶化", "Terastallization"),
            text("terastallization.summary", "太晶珠、太晶碎块与太晶属性", "Tera Orbs, Tera Shards, and Tera Types"),
            text("terastallization.overview", "【机制总览】\n太晶化会让宝可梦在本场战斗中按太晶属性重新计算防守属性，并强化对应属性的招式。训练家装备太晶珠或万能环后，可在选择招式前开启太晶化。它同样受到每场一次特殊机制的限制。", "[Overview]\nTerastallization changes the Pokémon's defensive typing to its Tera Type for the battle and strengthens moves of that type. Equip a Tera Orb or Omni Ring, toggle Terastallization before selecting a move, and remember that it shares the once-per-battle gimmick limit."),
            text("terastallization.orb", "【太晶珠】\n太晶珠需要装备到太晶饰品槽才会生效。若同时需要多种战斗机制，可使用万能环承载资格，但同一场战斗仍只能选择其中一种机制发动。", "[Tera Orb]\nThe Tera Orb must be equipped in the Tera accessory slot. An Omni Ring can provide access to several gimmicks, but the battle still allows only one of them to be activated."),
            text("terastallization.shards", "【太晶碎块与收纳袋】\n手持同属性的50个太晶碎块右键宝可梦，可把它的太晶属性改为该属性；数量可由配置调整。普通碎块会按击败宝可梦的一种属性掉落，默认概率10%；星晶碎块默认概率1%，不受物种属性限制。抢夺不会提高掉率。太晶收纳袋可集中存放各种碎块。", "[Tera Shards and Pouches]\nUse a stack of 50 matching Tera Shards on a Pokémon to set that Tera Type; configuration can change the required count. Ordinary shards follow one of the defeated Pokémon's types and default to a 10% drop rate. Stellar shards default to 1% and ignore species typing. Looting does not improve these drops. Tera Pouches store all shard types together."),
            text("terastallization.pokemon", "【关联宝可梦】\n一般宝可梦都能拥有并使用太晶属性。厄鬼椪会随面具改变属性，并在太晶化时发动面影辉映；太乐巴戈入场后成为太晶形态，太晶化时再变为星晶形态。它们的特殊形态另见“携带道具形态”和“战斗中形态”。", "[Pokémon]\nPokémon generally support a Tera Type. Ogerpon changes type with its mask and triggers Embody Aspect on Terastallization. Terapagos enters its Terastal Form in battle and becomes Stellar Form when Terastallized. See Held-Item Forms and In-Battle Forms for those special cases."),

            text("held_item_forms.title", "形态变化：携带道具", "Form Changes: Held Items"),
            text("held_item_forms.summary", "通过携带特定道具维持的形态", "Forms maintained by holding a specific item"),
            text("held_item_forms.primal", "【原始回归】\n固拉多携带朱红色宝珠会成为原始固拉多；盖欧卡携带靛蓝色宝珠会成为原始盖欧卡。原始回归会改变外观、能力与对战表现，取下宝珠即可失去对应条件。", "[Primal Reversion]\nGroudon holding the Red Orb becomes Primal Groudon; Kyogre holding the Blue Orb becomes Primal Kyogre. Primal Reversion changes appearance, ability, and battle performance. Removing the orb removes the condition."),
            text("held_item_forms.origin", "【起源形态】\n帝牙卢卡携带大金刚宝玉、帕路奇亚携带大白宝玉、骑拉帝纳携带大白金宝玉时，会进入各自的起源形态。不要把这些道具与旧式的金刚宝珠、白玉宝珠、白金宝珠混淆。", "[Origin Formes]\nDialga holds the Adamant Crystal, Palkia the Lustrous Globe, and Giratina the Griseous Core to assume their Origin Formes. Do not confuse these with the older Adamant, Lustrous, and Griseous Orbs."),
            text("held_item_forms.multitype", "【多属性：阿尔宙斯】\n阿尔宙斯携带十八种石板之一时，多属性特性会让自身变为石板对应属性。传说石板则在战斗中采用独立机制，根据对手选择有利属性，详见“战斗中形态”。", "[Multitype: Arceus]\nWhen Arceus holds one of the eighteen Plates, Multitype changes it to that Plate's type. The Legend Plate has separate in-battle behavior that selects an advantageous type; see In-Battle Forms."),
            text("held_item_forms.genesect", "【卡带：盖诺赛克特】\n盖诺赛克特携带水流、闪电、火焰或冰冻卡带后，背部光炮颜色与“高科技光炮”的属性会分别变为水、电、火或冰。取下卡带会恢复通常状态。", "[Drives: Genesect]\nThe Douse, Shock, Burn, and Chill Drives change Genesect's cannon color and Techno Blast to Water, Electric, Fire, or Ice respectively. Removing the Drive restores its regular state."),
            text("held_item_forms.rks", "【AR系统：银伴战兽】\n银伴战兽携带属性存储碟时，AR系统会把自身属性改为对应属性，并同步改变“多属性攻击”的属性。共有十八种存储碟。", "[RKS System: Silvally]\nWhen Silvally holds a Memory, RKS System changes its type and Multi-Attack to the Memory's type. All eighteen types are available."),
            text("held_item_forms.crowned", "【王之形态】\n苍响携带腐朽的剑会成为剑之王，属性变为妖精/钢；藏玛然特携带腐朽的盾会成为盾之王，属性变为格斗/钢。这两只宝可梦不能使用普通极巨化。", "[Crowned Forms]\nZacian holding the Rusted Sword becomes Crowned Sword and gains Fairy/Steel typing. Zamazenta holding the Rusted Shield becomes Crowned Shield and gains Fighting/Steel typing. Neither can use ordinary Dynamax."),
            text("held_item_forms.eternamax", "【无极巨化】\n把星核交给无极汰那，可使其转变为无极巨化形态，获得极大的体型与能力变化。这不是普通极巨化，无极汰那也不能使用普通极巨化按钮。", "[Eternamax]\nUse the Star Core on Eternatus to transform it into Eternamax Eternatus, with enormous size and stat changes. This is not ordinary Dynamax, and Eternatus cannot use the normal Dynamax action."),
            text("held_item_forms.ogerpon", "【面具：厄鬼椪】\n厄鬼椪携带水井面具、火灶面具或础石面具时，会分别改变为水、火或岩石相关形态；不携带这些面具时保持碧草面具形态。太晶化后还会按当前面具触发不同的面影辉映。", "[Masks: Ogerpon]\nOgerpon holding the Wellspring, Hearthflame, or Cornerstone Mask assumes its Water-, Fire-, or Rock-associated form. Without one of those held masks it remains Teal Mask form. Terastallization then triggers an Embody Aspect effect based on the active mask."),

            text("fusion_forms.title", "形态变化：融合", "Form Changes: Fusion"),
            text("fusion_forms.summary", "吸收伙伴后形成的合体形态", "Forms created by absorbing a partner Pokémon"),
            text("fusion_forms.kyurem", "【合众合体：酋雷姆】\n先用基因之楔右键捷克罗姆或莱希拉姆，把目标收入道具；再用充能后的基因之楔右键酋雷姆，分别得到暗黑酋雷姆或焰白酋雷姆。合体形态继承酋雷姆的等级、个体值、努力值与异色状态。", "[Absofusion: Kyurem]\nUse the DNA Splicers on Zekrom or Reshiram to store it, then use the charged Splicers on Kyurem to create Black or White Kyurem. The fused form inherits Kyurem's level, IVs, EVs, and shiny state."),
            text("fusion_forms.necrozma", "【奈克洛兹玛融合】\n先用奈克洛索尔合体器收纳索尔迦雷欧，再对奈克洛兹玛使用，可得到黄昏之鬃；用奈克洛露奈合体器收纳露奈雅拉，再对奈克洛兹玛使用，则得到拂晓之翼。合体形态继承奈克洛兹玛的等级、个体值、努力值与异色状态；究极爆发见“战斗中形态”。", "[Necrozma Fusion]\nStore Solgaleo in the N-Solarizer and use it on Necrozma for Dusk Mane. Store Lunala in the N-Lunarizer and use it on Necrozma for Dawn Wings. Fusion inherits Necrozma's level, IVs, EVs, and shiny state. See In-Battle Forms for Ultra Burst."),
            text("fusion_forms.calyrex", "【骑白马／骑黑马：蕾冠王】\n用牵绊缰绳先收纳雪暴马或灵幽马，再对蕾冠王使用，分别得到骑白马的样子或骑黑马的样子。合体形态继承蕾冠王的等级、个体值、努力值与异色状态。", "[Calyrex Riders]\nUse the Reins of Unity to store Glastrier or Spectrier, then use the charged Reins on Calyrex for Ice Rider or Shadow Rider. The fusion inherits Calyrex's level, IVs, EVs, and shiny state."),

            text("battle_forms.title", "形态变化：战斗中", "Form Changes: In Battle"),
            text("battle_forms.summary", "由天气、特性、招式、体力与太晶化触发的形态", "Forms triggered by weather, abilities, moves, HP, or Terastallization"),
            text("battle_forms.forecast", "【阴晴不定：飘浮泡泡】\n飘浮泡泡会按晴天、雨天或冰雹／雪天天气变为太阳、雨水或雪云形态，并改变自身属性；天气结束时恢复通常形态。", "[Forecast: Castform]\nCastform becomes Sunny, Rainy, or Snowy Form in sun, rain, or hail/snow and changes type accordingly. It returns to Normal Form when the weather ends."),
            text("battle_forms.flower_gift", "【花之礼：樱花儿】\n晴天时，樱花儿会从阴天形态绽放为晴天形态，并通过花之礼支援自己与同伴；天气条件消失后恢复。", "[Flower Gift: Cherrim]\nIn harsh sunlight, Cherrim blooms from Overcast into Sunshine Form and supports itself and allies through Flower Gift. It reverts when the weather condition ends."),
            text("battle_forms.legend_plate", "【传说石板：阿尔宙斯】\n携带传说石板的阿尔宙斯会在使用“制裁光砾”时，根据对手选择更有利的属性。普通属性石板的固定形态变化见“携带道具形态”。", "[Legend Plate: Arceus]\nArceus holding the Legend Plate selects an advantageous type when using Judgment. Fixed type changes from ordinary Plates are covered under Held-Item Forms."),
            text("battle_forms.zen_mode", "【达摩模式：达摩狒狒】\n拥有达摩模式特性的达摩狒狒会在HP下降到一半以下时改变形态；普通与伽勒尔样子的达摩模式拥有不同属性和能力分配。HP条件恢复后会切回标准模式。", "[Zen Mode: Darmanitan]\nDarmanitan with Zen Mode changes form below half HP. Standard and Galarian Darmanitan have different Zen typings and stats, and return to Standard Mode when the HP condition no longer applies."),
            text("battle_forms.keldeo", "【觉悟的样子：凯路迪欧】\n凯路迪欧学会“神秘之剑”后可成为觉悟的样子；忘记该招式后恢复平常的样子。", "[Resolute Form: Keldeo]\nKeldeo assumes Resolute Form when it knows Secret Sword and returns to Ordinary Form when the move is forgotten."),
            text("battle_forms.meloetta", "【古老之歌：美洛耶塔】\n美洛耶塔在战斗中使用“古老之歌”后，会在歌声形态与舞步形态之间切换，同时改变属性与能力倾向。", "[Relic Song: Meloetta]\nUsing Relic Song in battle switches Meloetta between Aria and Pirouette Forme, changing its typing and stat profile."),
            text("battle_forms.ash_greninja", "【牵绊变身：甲贺忍蛙】\n满足牵绊变身条件的甲贺忍蛙在战斗中击倒对手后，会变为小智版甲贺忍蛙并强化战斗表现；战斗结束后恢复。", "[Battle Bond: Greninja]\nA compatible Greninja with Battle Bond transforms into Ash-Greninja after knocking out an opponent, improving its battle performance until the battle ends."),
            text("battle_forms.aegislash", "【战斗切换：坚盾剑怪】\n坚盾剑怪使用攻击招式时由盾牌形态切换为刀剑形态；使用“王者盾牌”时切回盾牌形态，在进攻与防守能力间转换。", "[Stance Change: Aegislash]\nAegislash changes from Shield to Blade Forme when using attacking moves and returns to Shield Forme with King's Shield, exchanging defensive and offensive stats."),
            text("battle_forms.xerneas", "【活跃／休眠：哲尔尼亚斯】\n哲尔尼亚斯进入战斗时会显示角部发光的活跃模式，战斗外则通常保持休眠模式；这是视觉形态变化。", "[Xerneas]\nXerneas displays its glowing Active Mode in battle and normally remains in Neutral Mode outside battle. This is primarily a visual form change."),
            text("battle_forms.zygarde", "【群聚变形：基格尔德】\n拥有群聚变形的10%或50%基格尔德在HP降到一半以下时，会聚集细胞成为完全体形态，并提高最大HP；战斗结束后恢复原先构成。", "[Power Construct: Zygarde]\nA 10% or 50% Zygarde with Power Construct gathers cells into Complete Form below half HP, increasing maximum HP until the battle ends."),
            text("battle_forms.schooling", "【鱼群：弱丁鱼】\n达到所需等级且HP高于四分之一时，弱丁鱼会在战斗中聚成鱼群形态；HP过低时散回单独形态。", "[Schooling: Wishiwashi]\nAt the required level and above one-quarter HP, Wishiwashi forms School Form in battle. It disperses into Solo Form when HP becomes too low."),
            text("battle_forms.minior", "【界限盾壳：小陨星】\n小陨星在HP高于一半时保持防御较强的流星形态；HP降到一半以下后外壳破裂，露出速度与攻击更高的核心形态。", "[Shields Down: Minior]\nAbove half HP, Minior remains in defensive Meteor Form. Below half HP its shell breaks, revealing the faster and more offensive Core Form."),
            text("battle_forms.mimikyu", "【画皮：谜拟丘】\n画皮首次替谜拟丘承受攻击后，布偶外形会损坏并切换为现形状态；这项保护每次战斗只触发一次。", "[Disguise: Mimikyu]\nAfter Disguise absorbs its first hit, Mimikyu's costume breaks and it changes to Busted Form. The protection occurs once per battle."),
            text("battle_forms.necrozma_ultra", "【究极爆发：奈克洛兹玛】\n黄昏之鬃或拂晓之翼奈克洛兹玛携带究极奈克洛Z，且训练家佩戴Z手环时，可在战斗中先选择“究极爆发”变为究极奈克洛兹玛。随后“光子喷涌”可转化为专属Z招式“焚天灭世炽光爆”。融合步骤见“融合形态”。", "[Ultra Burst: Necrozma]\nDusk Mane or Dawn Wings Necrozma can hold Ultranecrozium-Z while its Trainer wears a Z-Ring, then select Ultra Burst in battle to become Ultra Necrozma. Photon Geyser can afterward become Light That Burns the Sky. See Fusion Forms for the fusion steps."),
            text("battle_forms.cramorant", "【一口导弹：古月鸟】\n古月鸟使用“冲浪”或“潜水”后会叼回猎物。HP较高时通常为吞鱼形态，HP较低时可能为大口吞形态；受到攻击会吐出猎物并产生不同附加效果。", "[Gulp Missile: Cramorant]\nAfter Surf or Dive, Cramorant returns with prey. It generally enters Gulping Form at higher HP and Gorging Form at lower HP, then spits the prey when hit for different effects."),
            text("battle_forms.eiscue", "【结冻头：冰砌鹅】\n冰砌鹅的冰块头首次挡下物理攻击后会变成解冻头形态，速度提高但防御下降；冰雹或下雪可重新形成冰块头。", "[Ice Face: Eiscue]\nEiscue's Ice Face blocks a physical hit and breaks into Noice Face, trading defense for speed. Hail or snow restores Ice Face."),
            text("battle_forms.morpeko", "【饱了又饿：莫鲁贝可】\n莫鲁贝可每回合在满腹花纹与空腹花纹之间切换，使“气场轮”的属性在电与恶之间改变。", "[Hunger Switch: Morpeko]\nMorpeko alternates between Full Belly and Hangry Mode each turn, changing Aura Wheel between Electric and Dark type."),
            text("battle_forms.palafin", "【全能变身：海豚侠】\n海豚侠在战斗中换下后，会从平凡形态变为全能形态；再次上场即可发挥大幅提高的能力。", "[Zero to Hero: Palafin]\nAfter Palafin switches out in battle, it changes from Zero to Hero Form and returns with greatly improved stats."),
            text("battle_forms.ogerpon", "【面影辉映：厄鬼椪】\n厄鬼椪太晶化时，会根据当前面具进入对应的太晶形态，并由面影辉映提高相应能力。面具与基础形态见“携带道具形态”。", "[Embody Aspect: Ogerpon]\nWhen Ogerpon Terastallizes, its active mask determines the Tera form and the stat raised by Embody Aspect. See Held-Item Forms for masks and base forms."),
            text("battle_forms.terapagos", "【太晶／星晶：太乐巴戈斯】\n太乐巴戈斯在进入战斗时从通常形态变为太晶形态；发动太晶化后进一步成为星晶形态并获得对应强化，战斗结束后恢复。", "[Terapagos]\nTerapagos changes from Normal into Terastal Form upon entering battle, then into Stellar Form when Terastallized. It returns after battle."),

            text("field_forms.title", "形态变化：战斗外", "Form Changes: Outside Battle"),
            text("field_forms.summary", "通过交互道具在场外切换的形态", "Forms selected outside battle with interaction items"),
            text("field_forms.pikachu", "【换装皮卡丘】\n对皮卡丘使用皮卡包，可在已实现的换装造型之间选择或切换。换装造型属于外观与专属内容变化，不是战斗中的一次性特殊机制。", "[Cosplay Pikachu]\nUse the Pika Case on Pikachu to select or cycle supported cosplay outfits. These are appearance and signature-content forms, not a once-per-battle gimmick."),
            text("field_forms.deoxys", "【代欧奇希斯】\n用代欧奇希斯陨石右键代欧奇希斯，可在普通、攻击、防御和速度形态间循环。四种形态拥有不同的能力分配。", "[Deoxys]\nUse the Deoxys Meteorite on Deoxys to cycle Normal, Attack, Defense, and Speed Forme, each with a different stat distribution."),
            text("field_forms.rotom", "【洛托姆】\n烤箱、洗衣机、冰箱、风扇和割草机部件会把洛托姆变为加热、清洗、结冰、旋转或切割形态，分别学习过热、水炮、暴风雪、空气斩和飞叶风暴。洛托姆型录可循环全部形态。", "[Rotom]\nOven, washing machine, fridge, fan, and mower units create Heat, Wash, Frost, Fan, and Mow Rotom, teaching Overheat, Hydro Pump, Blizzard, Air Slash, and Leaf Storm. The Rotom Catalogue cycles all forms."),
            text("field_forms.shaymin", "【谢米】\n白天对谢米使用葛拉西蒂亚花，会从陆上形态变为空中形态；夜晚使用时会恢复陆上形态。空中形态为草/飞行，偏向速度与进攻。", "[Shaymin]\nUse a Gracidea Flower on Shaymin during daytime for Sky Forme and at night to return to Land Forme. Sky Forme is Grass/Flying and favors speed and offense."),
            text("field_forms.therian", "【灵兽形态】\n对龙卷云、雷电云、土地云或眷恋云使用现形镜，可在化身形态与灵兽形态之间切换。", "[Therian Forme]\nUse the Reveal Glass on Tornadus, Thundurus, Landorus, or Enamorus to switch between Incarnate and Therian Forme."),
            text("field_forms.zygarde", "【基格尔德构成】\n基格尔德多面体用于收集细胞与核心，并在重组单元处管理基格尔德的10%、50%等构成。完全体是战斗中由群聚变形触发的临时形态。", "[Zygarde Assembly]\nThe Zygarde Cube stores Cells and Cores, while the Reassembly Unit manages 10% and 50% compositions. Complete Form is a temporary in-battle Power Construct form."),
            text("field_forms.hoopa", "【解放胡帕】\n用惩戒之壶右键惩戒形态的胡帕，可切换为解放形态。解放形态体型、属性和能力都会发生明显变化。", "[Hoopa Unbound]\nUse the Prison Bottle on Hoopa Confined to change it into Hoopa Unbound, substantially changing its size, typing, and stats."),
            text("field_forms.oricorio", "【花蜜与花舞鸟】\n红、黄、粉、紫色花蜜可让花舞鸟分别切换热辣热辣、啪滋啪滋、呼拉呼拉和轻盈轻盈风格，并改变属性。", "[Oricorio]\nRed, Yellow, Pink, and Purple Nectar change Oricorio into Baile, Pom-Pom, Pa'u, and Sensu Style and alter its typing."),

            text("after_battle_forms.title", "形态变化：战斗后", "Form Changes: After Battle"),
            text("after_battle_forms.summary", "由战斗所在环境记录并在战后更新的形态", "Forms updated after battle according to the battle environment"),
            text("after_battle_forms.burmy", "【结草儿披衣】\n结草儿会按最近战斗发生的环境在战后改变披衣：草木环境对应草木披衣，洞穴或建筑环境对应砂土披衣，城市或室内环境对应垃圾披衣。披衣会影响雌性结草儿进化为结草贵妇后的形态。", "[Burmy Cloaks]\nAfter battle, Burmy changes its cloak according to the environment: Plant Cloak in grassy surroundings, Sandy Cloak in caves or rough structures, and Trash Cloak in urban or indoor areas. A female Burmy's cloak determines its Wormadam evolution.")
    };
}
