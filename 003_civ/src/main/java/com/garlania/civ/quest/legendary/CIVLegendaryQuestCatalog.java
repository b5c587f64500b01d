/*
 * Builds a fixed, validated catalog of legendary quest entries once, during class initialization,
 * groups them into quest chains, and then serves them through read-only lookups. The static block
 * joins the two tier lists into one ordered list and indexes it by path. It then assembles the
 * named chains through addChain and turns every entry that is left over into its own solo chain.
 * An unknown path, an entry claimed by two chains or a repeated quest id aborts class loading with
 * an IllegalStateException. Entry and Chain then derive quest ids, translation keys, generation,
 * tier and production status purely from their path or chain id.
 */
package com.garlania.civ.quest.legendary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Source of truth for the legendary questline and its species portraits.
 *
 * <p>The catalog keeps the entry order (Tier One first, then Tier Two) and groups the entries into
 * quest chains. Every entry belongs to exactly one chain; entries not listed in a named chain get
 * their own solo chain.</p>
 */
public final class CIVLegendaryQuestCatalog {
    /**
     * Each entry's path feeds its quest id, its translation keys and the switches in generationFor
     * and tierFor, so renaming a path here means updating those switches and every chain that
     * lists it. tierFor classes every entry in this list as PRIMARY.
     */
    public static final List<Entry> TIER_ONE = List.of(
            entry("mewtwo", "超梦", "Mewtwo", portrait("mewtwo")),
            entry("lugia", "洛奇亚", "Lugia", portrait("lugia")),
            entry("hooh", "凤王", "Ho-Oh", portrait("hooh")),
            entry("rayquaza", "烈空坐", "Rayquaza", portrait("rayquaza")),
            entry("groudon", "固拉多", "Groudon", portrait("groudon")),
            entry("kyogre", "盖欧卡", "Kyogre", portrait("kyogre")),
            entry("dialga", "帝牙卢卡", "Dialga", portrait("dialga")),
            entry("palkia", "帕路奇亚", "Palkia", portrait("palkia")),
            entry("giratina", "骑拉帝纳", "Giratina", portrait("giratina")),
            entry("arceus", "阿尔宙斯", "Arceus", portrait("arceus")),
            entry("reshiram", "莱希拉姆", "Reshiram", portrait("reshiram")),
            entry("zekrom", "捷克罗姆", "Zekrom", portrait("zekrom")),
            entry("kyurem", "酋雷姆", "Kyurem", portrait("kyurem")),
            entry("xerneas", "哲尔尼亚斯", "Xerneas", portrait("xerneas")),
            entry("yveltal", "伊裴尔塔尔", "Yveltal", portrait("yveltal")),
            entry("zygarde", "基格尔德", "Zygarde", portrait("zygarde")),
            entry("solgaleo", "索尔迦雷欧", "Solgaleo", portrait("solgaleo")),
            entry("lunala", "露奈雅拉", "Lunala", portrait("lunala")),
            entry("necrozma", "奈克洛兹玛", "Necrozma", portrait("necrozma")),
            entry("zacian", "苍响", "Zacian", portrait("zacian")),
            entry("zamazenta", "藏玛然特", "Zamazenta", portrait("zamazenta")),
            entry("eternatus", "无极汰那", "Eternatus", portrait("eternatus")),
            entry("miraidon", "密勒顿", "Miraidon", portrait("miraidon")),
            entry("koraidon", "故勒顿", "Koraidon", portrait("koraidon")),
            entry("terapagos", "太乐巴戈斯", "Terapagos", portrait("terapagos")));

    /**
     * Some entries bundle several species. Their portraits keep the order written here, and
     * portraitNameKey maps each portrait index back to a species name in that same order, so
     * reordering portraits needs a matching change there.
     */
    public static final List<Entry> TIER_TWO = List.of(
            entry("mew", "梦幻", "Mew", portrait("mew")),
            entry("manaphy", "玛纳霏", "Manaphy", portrait("manaphy")),
            entry("phione", "霏欧纳", "Phione", portrait("phione")),
            entry("moltres", "火焰鸟", "Moltres", portrait("moltres")),
            entry("zapdos", "闪电鸟", "Zapdos", portrait("zapdos")),
            entry("articuno", "急冻鸟", "Articuno", portrait("articuno")),
            entry("entei", "炎帝", "Entei", portrait("entei")),
            entry("raikou", "雷公", "Raikou", portrait("raikou")),
            entry("suicune", "水君", "Suicune", portrait("suicune")),
            entry("celebi", "时拉比", "Celebi", portrait("celebi")),
            entry("latias", "拉帝亚斯", "Latias", portrait("latias")),
            entry("latios", "拉帝欧斯", "Latios", portrait("latios")),
            entry("jirachi", "基拉祈", "Jirachi", portrait("jirachi")),
            entry("regirock", "雷吉洛克", "Regirock", portrait("regirock")),
            entry("regice", "雷吉艾斯", "Regice", portrait("regice")),
            entry("registeel", "雷吉斯奇鲁", "Registeel", portrait("registeel")),
            entry("regidrago", "雷吉铎拉戈", "Regidrago", portrait("regidrago")),
            entry("regieleki", "雷吉艾勒奇", "Regieleki", portrait("regieleki")),
            entry("regigigas", "雷吉奇卡斯", "Regigigas", portrait("regigigas")),
            entry("deoxys", "代欧奇希斯", "Deoxys", portrait("deoxys")),
            entry("uxie", "由克希", "Uxie", portrait("uxie")),
            entry("mesprit", "艾姆利多", "Mesprit", portrait("mesprit")),
            entry("azelf", "亚克诺姆", "Azelf", portrait("azelf")),
            entry("cresselia", "克雷色利亚", "Cresselia", portrait("cresselia")),
            entry("darkrai", "达克莱伊", "Darkrai", portrait("darkrai")),
            entry("shaymin", "谢米", "Shaymin", portrait("shaymin")),
            entry("victini", "比克提尼", "Victini", portrait("victini")),
            entry("cobalion", "勾帕路翁", "Cobalion", portrait("cobalion")),
            entry("terrakion", "代拉基翁", "Terrakion", portrait("terrakion")),
            entry("virizion", "毕力吉翁", "Virizion", portrait("virizion")),
            entry("keldeo", "凯路迪欧", "Keldeo", portrait("keldeo")),
            entry("meloetta", "美洛耶塔", "Meloetta", portrait("meloetta")),
            entry("hoopa", "胡帕", "Hoopa", portrait("hoopa")),
            entry("diancie", "蒂安希", "Diancie", portrait("diancie")),
            entry("heatran", "席多蓝恩", "Heatran", portrait("heatran")),
            entry("typenull_silvally", "属性：空 / 银伴战兽", "Type: Null / Silvally", portrait("typenull"), portrait("silvally")),
            entry("tapukoko", "卡璞·鸣鸣", "Tapu Koko", portrait("tapukoko")),
            entry("tapulele", "卡璞·蝶蝶", "Tapu Lele", portrait("tapulele")),
            entry("tapubulu", "卡璞·哞哞", "Tapu Bulu", portrait("tapubulu")),
            entry("tapufini", "卡璞·鳍鳍", "Tapu Fini", portrait("tapufini")),
            entry("cosmog_cosmoem", "科斯莫古 / 科斯莫姆", "Cosmog / Cosmoem", portrait("cosmog"), portrait("cosmoem")),
            entry("zeraora", "捷拉奥拉", "Zeraora", portrait("zeraora")),
            entry("magearna", "玛机雅娜", "Magearna", portrait("magearna")),
            entry("marshadow", "玛夏多", "Marshadow", portrait("marshadow")),
            entry("meltan_melmetal", "美录坦 / 美录美塔", "Meltan / Melmetal", portrait("meltan"), portrait("melmetal")),
            entry("urshifu_kubfu", "武道熊师（熊徒弟）", "Urshifu (Kubfu)", portrait("urshifu"), portrait("kubfu")),
            entry("galarian_birds", "伽勒尔三神鸟", "Galarian Legendary Birds", portrait("moltres", "galarian"), portrait("zapdos", "galarian"), portrait("articuno", "galarian")),
            entry("glastrier", "雪暴马", "Glastrier", portrait("glastrier")),
            entry("spectrier", "灵幽马", "Spectrier", portrait("spectrier")),
            entry("calyrex", "蕾冠王", "Calyrex", portrait("calyrex")),
            entry("zarude", "萨戮德", "Zarude", portrait("zarude")),
            entry("treasures_of_ruin", "四灾兽", "Treasures of Ruin", portrait("chienpao"), portrait("tinglu"), portrait("chiyu"), portrait("wochien")),
            entry("ogerpon", "厄诡椪", "Ogerpon", portrait("ogerpon")),
            entry("loyal_three", "三宝伴", "Loyal Three", portrait("fezandipiti"), portrait("munkidori"), portrait("okidogi")),
            entry("pecharunt", "桃歹郎", "Pecharunt", portrait("pecharunt")),
            entry("volcanion", "波尔凯尼恩", "Volcanion", portrait("volcanion")),
            entry("forces_of_nature", "四云", "Forces of Nature", portrait("thundurus"), portrait("landorus"), portrait("tornadus"), portrait("enamorus")),
            entry("genesect", "盖诺赛克特", "Genesect", portrait("genesect")));

    /**
     * Both lists are built in the static block as unmodifiable copies, so all() and chains() can
     * hand them out directly.
     */
    private static final List<Entry> ALL;
    private static final List<Chain> CHAINS;

    static {
        // Tier One goes first so that ALL, and the solo chains made later from leftover entries,
        // follow the catalog order.
        List<Entry> entries = new ArrayList<>(TIER_ONE.size() + TIER_TWO.size());
        entries.addAll(TIER_ONE);
        entries.addAll(TIER_TWO);
        ALL = List.copyOf(entries);

        // Path index used only while building chains; addChain resolves chain members through it.
        Map<String, Entry> byPath = new HashMap<>();
        for (Entry entry : ALL) {
            byPath.put(entry.path(), entry);
        }

        List<Chain> chains = new ArrayList<>();
        // Records every path already placed in a chain. addChain uses it to reject a second claim,
        // and the leftover pass below uses it to find entries still unassigned.
        Set<String> chained = new HashSet<>();
        // Chains are appended in the order listed here, which becomes the order of chains(). A
        // chain's quest id comes from its first path, so only that path is matched by findChain;
        // for example chain_2 answers to the quest id built from "moltres", not the one built from
        // "lugia".
        addChain(chains, chained, byPath, "solo_mew", "mew");
        addChain(chains, chained, byPath, "solo_mewtwo", "mewtwo");
        addChain(chains, chained, byPath, "chain_1", "manaphy", "phione");
        addChain(chains, chained, byPath, "chain_2", "moltres", "zapdos", "articuno", "lugia");
        addChain(chains, chained, byPath, "chain_3", "entei", "raikou", "suicune", "hooh");
        addChain(chains, chained, byPath, "solo_celebi", "celebi");
        addChain(chains, chained, byPath, "solo_latias", "latias");
        addChain(chains, chained, byPath, "solo_latios", "latios");
        addChain(chains, chained, byPath, "solo_jirachi", "jirachi");
        addChain(chains, chained, byPath, "chain_4", "regirock", "regice", "registeel", "regidrago", "regieleki", "regigigas");
        addChain(chains, chained, byPath, "chain_5", "rayquaza", "deoxys", "groudon", "kyogre");
        addChain(chains, chained, byPath, "chain_6", "uxie", "mesprit", "azelf", "dialga", "palkia", "giratina", "arceus", "victini");
        addChain(chains, chained, byPath, "chain_7", "cresselia", "darkrai");
        addChain(chains, chained, byPath, "chain_8", "cobalion", "terrakion", "virizion", "keldeo");
        addChain(chains, chained, byPath, "chain_9", "reshiram", "zekrom", "kyurem");
        addChain(chains, chained, byPath, "chain_10", "xerneas", "yveltal");
        addChain(chains, chained, byPath, "chain_11", "zacian", "zamazenta", "eternatus");
        addChain(chains, chained, byPath, "chain_12", "glastrier", "spectrier", "calyrex");
        addChain(chains, chained, byPath, "chain_13", "treasures_of_ruin");
        addChain(chains, chained, byPath, "chain_14", "forces_of_nature");
        addChain(chains, chained, byPath, "chain_15", "ogerpon", "loyal_three", "pecharunt");
        addChain(chains, chained, byPath, "chain_16", "miraidon", "koraidon");
        addChain(chains, chained, byPath, "chain_17", "cosmog_cosmoem", "solgaleo", "lunala");
        // Leftovers are wrapped after all named chains, in ALL order. With the lists above, the
        // first generated chains are solo_zygarde, solo_necrozma and solo_terapagos, followed by
        // the unchained Tier Two entries, starting with solo_shaymin.
        for (Entry entry : ALL) {
            if (!chained.contains(entry.path())) {
                chains.add(new Chain("solo_" + entry.path(), List.of(entry)));
            }
        }

        // Each entry sits in exactly one chain and a chain's quest id follows its first entry, so
        // quest ids come out distinct; this check makes class loading fail if that ever stops
        // holding.
        Set<String> questIds = new HashSet<>();
        for (Chain chain : chains) {
            if (!questIds.add(chain.questId())) {
                throw new IllegalStateException("Duplicate legendary chain quest id: " + chain.questId());
            }
        }
        CHAINS = List.copyOf(chains);
    }

    private CIVLegendaryQuestCatalog() {
    }

    public static List<Entry> all() {
        return ALL;
    }

    public static List<Chain> chains() {
        return CHAINS;
    }

    /**
     * Linear search over ALL comparing full quest ids such as
     * "incandescentveritycore:legendary_lugia". It returns null when nothing matches, including
     * for a null argument, since equals(null) is false.
     */
    public static Entry find(String questId) {
        return ALL.stream()
                .filter(entry -> entry.questId().equals(questId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Matches on the chain's quest id, not its chain id. Passing "chain_2" returns null, the quest
     * id of "moltres" returns chain_2, and the quest id of "lugia" returns null because lugia is
     * not the first entry. Null or blank input returns null before any search.
     */
    public static Chain findChain(String questId) {
        if (questId == null || questId.isBlank()) {
            return null;
        }
        return CHAINS.stream()
                .filter(chain -> chain.questId().equals(questId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Every entry built here is marked available, and the portraits varargs become an unmodifiable
     * list in the given order.
     */
    private static Entry entry(String path, String zhName, String enName, Portrait... portraits) {
        return new Entry(path, zhName, enName, List.of(portraits), true);
    }

    /**
     * Resolves each path in order into its Entry and appends one chain under the given id. The
     * chained set is shared across calls, which is what lets it spot a path used by two chains.
     */
    private static void addChain(
            List<Chain> chains,
            Set<String> chained,
            Map<String, Entry> byPath,
            String id,
            String... paths) {
        List<Entry> entries = new ArrayList<>();
        for (String path : paths) {
            Entry entry = byPath.get(path);
            // A typo in a chain list fails here at class load instead of producing a chain with a
            // missing member.
            if (entry == null) {
                throw new IllegalStateException("Unknown legendary entry '" + path + "' referenced by " + id);
            }
            // Set.add returns false for a path already claimed, whether by an earlier chain or by
            // a repeat inside this one.
            if (!chained.add(path)) {
                throw new IllegalStateException("Legendary entry '" + path + "' belongs to more than one chain");
            }
            entries.add(entry);
        }
        chains.add(new Chain(id, List.copyOf(entries)));
    }

    /**
     * Set.of throws on a repeated or null aspect; with no aspects it yields an empty set.
     */
    private static Portrait portrait(String species, String... aspects) {
        return new Portrait(species, Set.of(aspects));
    }

    public enum Tier {
        PRIMARY,
        SECONDARY,
        MYTHICAL
    }

    /**
     * Generation 0 maps to the "all" key and any other number is appended as is, so 3 gives
     * "gui.incandescentveritycore.legendary.generation.3".
     */
    public static String generationKey(int generation) {
        return generation == 0 ? "gui.incandescentveritycore.legendary.generation.all" :
                "gui.incandescentveritycore.legendary.generation." + generation;
    }

    /**
     * Maps an entry path to a generation number. Bundled entries are listed under their own path,
     * so "galarian_birds" gives 8 and "forces_of_nature" gives 5.
     */
    private static int generationFor(String path) {
        return switch (path) {
            case "mewtwo", "mew", "moltres", "zapdos", "articuno" -> 1;
            case "lugia", "hooh", "entei", "raikou", "suicune", "celebi" -> 2;
            case "rayquaza", "groudon", "kyogre", "latias", "latios",
                    "regirock", "regice", "registeel", "jirachi", "deoxys" -> 3;
            case "dialga", "palkia", "giratina", "arceus", "regigigas",
                    "uxie", "mesprit", "azelf", "cresselia", "heatran", "darkrai", "shaymin",
                    "manaphy", "phione" -> 4;
            case "reshiram", "zekrom", "kyurem", "cobalion", "terrakion", "virizion",
                    "victini", "keldeo", "meloetta", "genesect", "forces_of_nature" -> 5;
            case "xerneas", "yveltal", "zygarde", "diancie", "hoopa", "volcanion" -> 6;
            case "solgaleo", "lunala", "necrozma", "tapukoko", "tapulele", "tapubulu",
                    "tapufini", "cosmog_cosmoem", "typenull_silvally", "zeraora",
                    "magearna", "marshadow", "meltan_melmetal" -> 7;
            case "zacian", "zamazenta", "eternatus", "galarian_birds", "glastrier",
                    "spectrier", "calyrex", "urshifu_kubfu", "zarude", "regidrago", "regieleki" -> 8;
            case "miraidon", "koraidon", "terapagos", "treasures_of_ruin", "ogerpon",
                    "loyal_three", "pecharunt" -> 9;
            // Any path not listed falls to 0, the same value that generationKey turns into its
            // "all" key.
            default -> 0;
        };
    }

    /**
     * Checks Tier One membership first and also forces "cosmog_cosmoem" to PRIMARY, although it
     * sits in the Tier Two list. Remaining paths are MYTHICAL if named in the switch, else
     * SECONDARY; for example "uxie" gives SECONDARY and "mew" gives MYTHICAL.
     */
    private static Tier tierFor(String path) {
        // Scans TIER_ONE on every call, so each lookup costs a pass over that list.
        if (TIER_ONE.stream().anyMatch(entry -> entry.path().equals(path)) || path.equals("cosmog_cosmoem")) {
            return Tier.PRIMARY;
        }
        return switch (path) {
            case "mew", "manaphy", "phione", "celebi", "jirachi", "deoxys", "darkrai", "shaymin",
                    "victini", "keldeo", "meloetta", "hoopa", "diancie", "typenull_silvally",
                    "zeraora", "magearna", "marshadow", "meltan_melmetal", "urshifu_kubfu",
                    "zarude", "ogerpon", "pecharunt", "volcanion", "genesect" -> Tier.MYTHICAL;
            default -> Tier.SECONDARY;
        };
    }

    /**
     * Chain.productionStatus picks one of these; available() counts only READY, while scripted()
     * accepts everything except IN_DEVELOPMENT.
     */
    public enum ProductionStatus {
        READY,
        CONFIG_REQUIRED,
        IN_DEVELOPMENT
    }

    /**
     * @param path Cobblemon species path without namespace
     * @param zhName Chinese full name
     * @param enName Original English display name
     * @param portraits Ordered species portraits of this entry
     * @param available Availability flag of the entry
     */
    public record Entry(
            String path,
            String zhName,
            String enName,
            List<Portrait> portraits,
            boolean available
    ) {
        /**
         * Namespaced quest id that find and Chain.questId rely on; path "lugia" gives
         * "incandescentveritycore:legendary_lugia".
         */
        public String questId() {
            return "incandescentveritycore:legendary_" + path;
        }

        /**
         * Parses the quest id, so the text before the colon becomes the namespace and the rest the
         * path.
         */
        public ResourceLocation questResource() {
            return ResourceLocation.parse(questId());
        }

        public String nameKey() {
            return "legendary.incandescentveritycore." + path + ".name";
        }

        public String questTitleKey() {
            return "quest.incandescentveritycore.legendary." + path + ".title";
        }

        public String phaseId() {
            return "investigate_" + path;
        }

        public int generation() {
            return CIVLegendaryQuestCatalog.generationFor(path);
        }

        public Tier tier() {
            return CIVLegendaryQuestCatalog.tierFor(path);
        }

        /**
         * A single-portrait entry reuses nameKey whatever the index. For bundles, the index picks
         * a species name in the same order as the portraits list. Indexes past the last named case
         * fall into the inner default, so galarian_birds with index 5 still gives the
         * galarian_articuno key, and two-species bundles give the second name for any nonzero
         * index.
         */
        public String portraitNameKey(int portraitIndex) {
            if (portraits.size() == 1) {
                return nameKey();
            }
            String speciesName = switch (path) {
                // Example: cosmog_cosmoem with index 1 yields
                // "legendary.incandescentveritycore.cosmoem.name".
                case "cosmog_cosmoem" -> portraitIndex == 0 ? "cosmog" : "cosmoem";
                case "typenull_silvally" -> portraitIndex == 0 ? "typenull" : "silvally";
                case "meltan_melmetal" -> portraitIndex == 0 ? "meltan" : "melmetal";
                case "urshifu_kubfu" -> portraitIndex == 0 ? "urshifu" : "kubfu";
                case "galarian_birds" -> switch (portraitIndex) {
                    case 0 -> "galarian_moltres";
                    case 1 -> "galarian_zapdos";
                    default -> "galarian_articuno";
                };
                case "treasures_of_ruin" -> switch (portraitIndex) {
                    case 0 -> "chienpao";
                    case 1 -> "tinglu";
                    case 2 -> "chiyu";
                    default -> "wochien";
                };
                case "loyal_three" -> switch (portraitIndex) {
                    case 0 -> "fezandipiti";
                    case 1 -> "munkidori";
                    default -> "okidogi";
                };
                case "forces_of_nature" -> switch (portraitIndex) {
                    case 0 -> "thundurus";
                    case 1 -> "landorus";
                    case 2 -> "tornadus";
                    default -> "enamorus";
                };
                // A multi-portrait path with no case here falls back to its own path, producing
                // the same key as nameKey.
                default -> path;
            };
            return "legendary.incandescentveritycore." + speciesName + ".name";
        }
    }

    /**
     * A quest chain of one or more entries; its quest id is that of the first entry.
     */
    public record Chain(String id, List<Entry> entries) {
        /**
         * Copies entries before the emptiness check, so the stored list is unmodifiable whatever
         * the caller passed. List.copyOf also throws on a null list or null elements, ahead of the
         * empty check.
         */
        public Chain {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("Chain id must not be blank");
            }
            entries = List.copyOf(entries);
            if (entries.isEmpty()) {
                throw new IllegalArgumentException("Legendary chain must contain entries");
            }
        }

        /**
         * First entry in chain order. Quest id, generation and tier all come from it, so
         * reordering a chain's paths changes all three.
         */
        public Entry primaryEntry() {
            return entries.get(0);
        }

        public String questId() {
            return primaryEntry().questId();
        }

        public ResourceLocation questResource() {
            return ResourceLocation.parse(questId());
        }

        /**
         * Only READY counts as available, whereas scripted() also accepts CONFIG_REQUIRED.
         */
        public boolean available() {
            return productionStatus() == ProductionStatus.READY;
        }

        /**
         * Decided by chain id alone. Ids not listed fall to IN_DEVELOPMENT, including every
         * generated solo chain such as solo_zygarde and named chains from chain_6 onward.
         */
        public ProductionStatus productionStatus() {
            return switch (id) {
                case "solo_mew", "solo_mewtwo", "chain_1", "chain_2", "chain_3",
                        "solo_celebi", "solo_latias", "solo_latios", "solo_jirachi",
                        "chain_4", "chain_5" -> ProductionStatus.READY;
                default -> ProductionStatus.IN_DEVELOPMENT;
            };
        }

        public boolean scripted() {
            return productionStatus() != ProductionStatus.IN_DEVELOPMENT;
        }

        /**
         * Scripted chains get a reward key built from their chain id, such as
         * "gui.incandescentveritycore.legendary.reward.chain_4". Every other chain shares the
         * in_development key, as chain_6 does.
         */
        public String rewardKey() {
            return scripted()
                    ? "gui.incandescentveritycore.legendary.reward." + id
                    : "gui.incandescentveritycore.legendary.reward.in_development";
        }

        public String questTitleKey() {
            return "quest.incandescentveritycore.legendary.chain." + id + ".title";
        }

        public String questDescriptionKey() {
            return "quest.incandescentveritycore.legendary.chain." + id + ".description";
        }

        /**
         * Keyed on chain id. Only five ids get their own unlock condition key, with chain_5
         * sharing the elite_four key with solo_celebi and solo_jirachi; every other chain,
         * including generated solo chains, gets the panel key.
         */
        public String unlockKey() {
            return switch (id) {
                case "solo_mew" -> "gui.incandescentveritycore.legendary.unlock.fifth_gym";
                case "solo_mewtwo" -> "gui.incandescentveritycore.legendary.unlock.fifth_gym_level_70";
                case "solo_celebi", "solo_jirachi", "chain_5" ->
                        "gui.incandescentveritycore.legendary.unlock.elite_four";
                default -> "gui.incandescentveritycore.legendary.unlock.panel";
            };
        }

        /**
         * Counts portraits, not entries. chain_2 has four one-portrait entries and gives 4,
         * chain_13 has one entry with four portraits and also gives 4, and chain_15 gives 1 + 3 +
         * 1 = 5.
         */
        public int portraitCount() {
            return entries.stream().mapToInt(entry -> entry.portraits().size()).sum();
        }

        /**
         * Taken from the primary entry only, as is tier(). chain_6 reports generation 4 and tier
         * SECONDARY from "uxie", and chain_17 reports 7 and PRIMARY from "cosmog_cosmoem".
         */
        public int generation() {
            return primaryEntry().generation();
        }

        public Tier tier() {
            return primaryEntry().tier();
        }
    }

    /** A Cobblemon species portrait with optional aspects. */
    public record Portrait(String speciesPath, Set<String> aspects) {
        /**
         * Always uses the cobblemon namespace, with speciesPath taken unchanged as the path;
         * aspects play no part in the id.
         */
        public ResourceLocation speciesId() {
            return ResourceLocation.fromNamespaceAndPath("cobblemon", speciesPath);
        }
    }
}
