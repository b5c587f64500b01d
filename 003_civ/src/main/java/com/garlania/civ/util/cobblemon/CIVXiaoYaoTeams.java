/*
 * Builds the rival's fixed story teams as Cobblemon Pokemon, with one roster for each team type
 * (water, fire or grass), each stage and each variant from 1 to 3. A public chapter method passes
 * a Stage and a level override to the player-based create. That method reads the player's team
 * type, picks a variant from the starter generation or a UUID hash, looks up the Spec list and
 * turns each Spec into a Pokemon. Each member comes from CIVStoryTrainerTeams.create and then gets
 * its nature, ability, held item, aspects, moves, IVs, EVs and Gigantamax flag, and is healed. A
 * single failing member makes the whole team empty, and validateAll builds all 54 rosters once so
 * that bad data is logged early.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.integration.rct.CIVRCTPokemonModelUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * 逍遥君各章节的剧情队伍：按属性类型与变体生成固定配置的宝可梦。
 */
public final class CIVXiaoYaoTeams {
    /**
     * Every member is static, so the private constructor blocks instantiation.
     */
    private CIVXiaoYaoTeams() {
    }

    /** 全量创建一次所有队伍，提前暴露非法的 move/nature 等配置。 */
    public static boolean validateAll() {
        // Starts true and can only flip to false, so the loops keep running after a failure and
        // every broken member gets its own error line instead of stopping at the first one.
        boolean ok = true;
        // The switch in specs covers exactly three team types, so three types times six stages
        // times three variants gives 54 rosters, each checked member by member.
        for (RivalStarterUtils.XiaoYaoTeamType type : RivalStarterUtils.XiaoYaoTeamType.values()) {
            for (Stage stage : Stage.values()) {
                // Variants 1 to 3 match the three roster methods per type. The water, fire and
                // grass dispatchers send any other number to variant 1.
                for (int variant = 1; variant <= 3; variant++) {
                    for (Spec spec : specs(type, stage, variant)) {
                        // An override of 0 keeps each Spec's own level, so the check uses the same
                        // levels as the chapter methods, except for chapterTenRival's 75. The
                        // context string only labels log lines from the per-Spec create and from
                        // the nature normalizer.
                        if (create("validation/" + type + "/" + variant + "/" + stage, spec, 0) == null) {
                            CIVCoreMod.LOGGER.error("[XiaoYaoTeam] Validation failed for {}/{}/{}", type, variant, stage);
                            ok = false;
                        }
                    }
                }
            }
        }
        // The success line is logged only when no member failed. Failures were already reported
        // one by one inside the loop.
        if (ok) CIVCoreMod.LOGGER.info("[XiaoYaoTeam] Validated all elemental story teams");
        return ok;
    }

    /**
     * Each entry point only fixes a Stage and a level override, and create works out the team type
     * and variant from the player. An override of 0 keeps every Spec level, for example 10 for the
     * single prologue member.
     */
    public static List<Pokemon> prologue(ServerPlayer player) { return create(player, Stage.PROLOGUE, 0); }
    /**
     * Passes the same stage and override as prologue, so for a given player both methods return
     * the same roster built afresh.
     */
    public static List<Pokemon> lapilazPartner(ServerPlayer player) { return create(player, Stage.PROLOGUE, 0); }
    /**
     * Chapter one rosters hold three members at levels 14 and 16 with no IV or EV arrays, so
     * applyStats leaves those stats untouched.
     */
    public static List<Pokemon> chapterOne(ServerPlayer player) { return create(player, Stage.CHAPTER_ONE, 0); }
    /**
     * Chapter four rosters hold four level-36 members, mostly with IVs of 16 and EVs of 88 in a
     * few stats and negative entries elsewhere.
     */
    public static List<Pokemon> chapterFour(ServerPlayer player) { return create(player, Stage.CHAPTER_FOUR, 0); }
    /**
     * Chapter seven rosters hold three level-56 members with IVs of 31 and EVs of 252 in the
     * chosen stats.
     */
    public static List<Pokemon> chapterSeven(ServerPlayer player) { return create(player, Stage.CHAPTER_SEVEN, 0); }
    /**
     * Chapter eight rosters hold six level-63 members. The same lists back chapterTenRival, so any
     * edit there also changes that fight.
     */
    public static List<Pokemon> chapterEight(ServerPlayer player) { return create(player, Stage.CHAPTER_EIGHT, 0); }
    /** 复用第八章队伍，统一提升到 75 级。 */
    public static List<Pokemon> chapterTenRival(ServerPlayer player) { return create(player, Stage.CHAPTER_EIGHT, 75); }
    /**
     * Uses the CHAPTER_TEN rosters at their own level of 80. These hold six members for variant 1
     * and three for variants 2 and 3.
     */
    public static List<Pokemon> chapterTenPartner(ServerPlayer player) { return create(player, Stage.CHAPTER_TEN, 0); }

    /**
     * Resolves the team type from the player, picks the variant through the player overload of
     * specs, and builds the members in roster order. The result is unmodifiable and is either the
     * full roster or an empty list, never a partial team, so callers can use isEmpty to detect a
     * bad roster.
     */
    private static List<Pokemon> create(ServerPlayer player, Stage stage, int levelOverride) {
        RivalStarterUtils.XiaoYaoTeamType type = RivalStarterUtils.getXiaoYaoTeamType(player);
        List<Spec> specs = specs(type, stage, player);
        List<Pokemon> team = new ArrayList<>(specs.size());
        for (Spec spec : specs) {
            // The context joins the team type and stage with a slash and only labels log messages.
            // It does not affect the Pokemon that is built.
            Pokemon pokemon = create(type + "/" + stage, spec, levelOverride);
            // A null member stops the loop. The members built so far are dropped and an immutable
            // empty list is returned.
            if (pokemon == null) return List.of();
            team.add(pokemon);
        }
        // List.copyOf returns an unmodifiable copy, so callers cannot add, remove or reorder
        // members.
        return List.copyOf(team);
    }

    /**
     * Turns one Spec into a Pokemon and returns null on any failure, which both callers treat as a
     * failed team. The steps run in a fixed order: species and level, then properties, aspects,
     * moves, IVs, EVs, the Gigantamax flag, and healing last.
     */
    private static Pokemon create(String context, Spec spec, int levelOverride) {
        // A positive override replaces the Spec level. chapterTenRival passes 75, so a level-63
        // chapter eight member is created at 75, while an override of 0 keeps it at 63.
        Pokemon pokemon = CIVStoryTrainerTeams.create(spec.species(), levelOverride > 0 ? levelOverride : spec.level());
        // A null from the species factory ends the build here, before any property is touched.
        if (pokemon == null) return null;
        try {
            PokemonProperties props = new PokemonProperties();
            // The normalizer gets the context plus the species for its own messages. Several Specs
            // carry a null nature, and a nature is set only when the normalized text is non-empty.
            // Otherwise the new Pokemon keeps whatever nature it already has.
            String nature = CIVRCTPokemonModelUtils.normalizeNature(spec.nature(), context + "/" + spec.species());
            if (!nature.isEmpty()) props.setNature(nature);
            // A null ability or item is skipped, so that property stays as created. For example,
            // one chapter ten Lucario and one Flareon set neither a nature nor an ability.
            if (spec.ability() != null) props.setAbility(spec.ability());
            // Bare item ids get the cobblemon namespace before they are stored, while ids that
            // already contain a colon pass through unchanged.
            if (spec.item() != null) props.setHeldItem(namespacedItem(spec.item()));
            // Nature, ability and held item are applied together in one call, before aspects and
            // moves are changed.
            props.apply(pokemon);
            // Only Specs built with an aspects set reach this branch. In these rosters that is the
            // chapter four Lycanroc with midnight-form.
            if (!spec.aspects().isEmpty()) {
                pokemon.setForcedAspects(spec.aspects());
                // updateAspects runs right after the forced set is stored, so the forced form
                // shows in the Pokemon's aspects before moves and stats are applied.
                pokemon.updateAspects();
            }
            // The move set is cleared first so that the result holds exactly the Spec moves, in
            // the insertion order kept by the LinkedHashSet from m(), whatever moves the species
            // came with.
            pokemon.getMoveSet().clear();
            for (String moveName : spec.moves()) {
                MoveTemplate move = Moves.getByName(moveName);
                // An unknown move name logs an error and returns null rather than being skipped.
                // One misspelled move therefore empties the whole team and fails validateAll.
                if (move == null) {
                    CIVCoreMod.LOGGER.error("[XiaoYaoTeam] Missing move {} for {}/{}", moveName, context, spec.species());
                    return null;
                }
                // Each template creates a fresh move instance. The order of the Spec set decides
                // the slot order, and an empty set would leave the Pokemon with no moves.
                pokemon.getMoveSet().add(move.create());
            }
            // IVs are applied first, then EVs, each from its positional six-entry array. A null
            // array leaves that kind of stat as created.
            applyStats(pokemon, spec.ivs(), true);
            applyStats(pokemon, spec.evs(), false);
            // The flag is always written, so Specs without it get false explicitly. Three chapter
            // ten Specs pass true.
            pokemon.setGmaxFactor(spec.gmax());
            // Healing comes after the level, IV and EV changes, so PP and HP are restored for the
            // final move set and stats.
            pokemon.getMoveSet().heal();
            pokemon.heal();
            return pokemon;
        } catch (Exception e) {
            // Any exception from the property, aspect, move or stat calls is logged with its stack
            // trace and turned into null. That is the same failure signal as a missing move, so
            // the caller drops the whole team.
            CIVCoreMod.LOGGER.error("[XiaoYaoTeam] Invalid set for {}/{}", context, spec.species(), e);
            return null;
        }
    }

    /**
     * Writes six stats by position: index 0 is HP, then Attack, Defence, Special Attack, Special
     * Defence and Speed, the same order as the iv and ev helpers. Example: iv(16, -1, -1, 16, -1,
     * 16) sets the HP, Special Attack and Speed IVs to 16 and leaves the other three alone.
     */
    private static void applyStats(Pokemon pokemon, int[] values, boolean iv) {
        // Prologue and chapter one Specs have null arrays and return here, which keeps their stats
        // as generated.
        if (values == null) return;
        List<Stats> order = List.of(Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED);
        // The loop follows the six-entry order list. An array shorter than six throws, which
        // create catches and reports as an invalid set, and entries past the sixth are ignored.
        for (int i = 0; i < order.size(); i++) {
            // Only negative values mean keep the current value. A zero is written as a real value,
            // and no range check happens here.
            if (values[i] < 0) continue;
            if (iv) pokemon.setIV(order.get(i), values[i]);
            else pokemon.setEV(order.get(i), values[i]);
        }
    }

    /**
     * Adds the cobblemon namespace to a bare id: life_orb becomes cobblemon:life_orb.
     * minecraft:charcoal and the mega stones keep their own namespace because they contain a
     * colon.
     */
    private static String namespacedItem(String item) {
        return item.indexOf(':') >= 0 ? item : "cobblemon:" + item;
    }

    /**
     * The variant depends only on the player's starter generation, UUID and team type, not on the
     * stage. Every chapter for that player therefore draws from the same variant family.
     */
    private static List<Spec> specs(RivalStarterUtils.XiaoYaoTeamType type, Stage stage, ServerPlayer player) {
        return specs(type, stage, selectVariant(player, type));
    }

    /**
     * Always uses variant 1, whatever the player's generation or UUID.
     */
    private static List<Spec> specs(RivalStarterUtils.XiaoYaoTeamType type, Stage stage) {
        return specs(type, stage, 1);
    }

    /**
     * The switch expression must cover every team type, so a new type would not compile until it
     * has roster methods. Each type method maps variants 2 and 3 to its own rosters and any other
     * number to variant 1.
     */
    private static List<Spec> specs(RivalStarterUtils.XiaoYaoTeamType type, Stage stage, int variant) {
        return switch (type) {
            case WATER -> water(stage, variant);
            case FIRE -> fire(stage, variant);
            case GRASS -> grass(stage, variant);
        };
    }

    /**
     * Maps the starter generation to a variant for each team type, then falls back to a stable
     * hash of the UUID. Traced: WATER with generation 6 gives 2, FIRE with 1 gives 1, and GRASS
     * with 9 gives 3. WATER with generation 1 gives 0 and goes to the hash.
     */
    private static int selectVariant(ServerPlayer player, RivalStarterUtils.XiaoYaoTeamType counterType) {
        int generation = RivalStarterUtils.getStarterGeneration(player);
        // A value of 0 means no match. Each team type recognizes exactly three generations, one
        // per variant, and all others take the fallback.
        int matching = switch (counterType) {
            case WATER -> switch (generation) {
                case 3 -> 1;
                case 6 -> 2;
                case 7 -> 3;
                default -> 0;
            };
            // Fire reuses generations 1 and 3 like grass but maps generation 6 to variant 3
            // instead of 9.
            case FIRE -> switch (generation) {
                case 1 -> 1;
                case 3 -> 2;
                case 6 -> 3;
                default -> 0;
            };
            case GRASS -> switch (generation) {
                case 1 -> 1;
                case 3 -> 2;
                case 9 -> 3;
                default -> 0;
            };
        };
        // Any non-zero match is final, so the UUID fallback below never overrides a recognized
        // generation.
        if (matching != 0) return matching;
        // 没有对应的初始世代时，按玩家 UUID 稳定地选出一个变体。
        long seed = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits()
                ^ (long) counterType.ordinal() * 31L;
        // floorMod keeps the remainder between 0 and 2 even for a negative seed, so the result is
        // always 1 to 3. A seed of -4 gives floorMod 2 and variant 3, where the % operator would
        // give -1 and variant 0. The ordinal term mixes the team type into the seed.
        return (int) Math.floorMod(seed, 3L) + 1;
    }

    /**
     * Variants 2 and 3 pick their own rosters. Variant 1 and any other number use water1.
     */
    private static List<Spec> water(Stage stage, int variant) {
        if (variant == 2) return water2(stage);
        if (variant == 3) return water3(stage);
        return water1(stage);
    }

    /**
     * Water variant 2, reached from starter generation 6 or from the hash. It follows Froakie,
     * Frogadier and Greninja, with Greninja present from chapter four on.
     */
    private static List<Spec> water2(Stage stage) {
        return switch (stage) {
            // A single level-10 member with no IV or EV arrays, so only nature, ability and moves
            // are set on top of the created Pokemon.
            case PROLOGUE -> List.of(
                p("froakie", 10, "timid", "torrent", null,
                        m("tackle", "growl", "lick", "watergun")));
            // Frogadier at 16 is two levels above its teammates at 14, and none of them holds an
            // item, so create skips setHeldItem.
            case CHAPTER_ONE -> List.of(
                p("tynamo", 14, null, "levitate", null,
                        m("tackle", "thunderwave", "spark", "chargebeam")),
                p("frogadier", 16, "timid", "torrent", null,
                        m("waterpulse", "quickattack", "growl", "lick")),
                p("elekid", 14, "hardy", "static", null,
                        m("brickbreak", "thundershock", "swift", "quickattack")));
            // Each chapter four member sets three IVs of 16 and two EVs of 88. The negative
            // entries keep the remaining stats as created.
            case CHAPTER_FOUR -> List.of(
                p("greninja", 36, "timid", "torrent", "mega_showdown:greninjite",
                        m("waterpulse", "toxicspikes", "acrobatics", "icywind"),
                        iv(16, -1, -1, 16, -1, 16), ev(-1, -1, 88, 88, -1, -1)),
                p("electabuzz", 36, "hardy", "static", "life_orb",
                        m("brickbreak", "discharge", "thunderwave", "firepunch"),
                        iv(16, 16, -1, 16, -1, -1), ev(-1, 88, -1, 88, -1, -1)),
                p("kingler", 36, "adamant", "sheerforce", "muscle_band",
                        m("razorshell", "stomp", "icywind", "rockslide"),
                        iv(16, 16, -1, -1, 16, -1), ev(-1, 88, 88, -1, -1, -1)),
                p("lunatone", 36, "modest", "levitate", "power_herb",
                        m("meteorbeam", "psychic", "moonblast", "earthpower"),
                        iv(16, -1, 16, 16, -1, -1), ev(88, -1, -1, 88, -1, -1)));
            // From chapter seven IVs rise to 31 and EVs to 252. Greninja's ability switches from
            // torrent to protean here.
            case CHAPTER_SEVEN -> List.of(
                p("greninja", 56, "timid", "protean", "mega_showdown:greninjite",
                        m("surf", "toxicspikes", "extrasensory", "darkpulse"),
                        iv(31, -1, -1, 31, -1, 31), ev(252, -1, -1, 252, -1, -1)),
                p("chandelure", 56, "timid", "flashfire", "life_orb",
                        m("fireblast", "shadowball", "energyball", "darkpulse"),
                        iv(31, -1, -1, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("skarmory", 56, "adamant", "sturdy", "leftovers",
                        m("spikes", "bravebird", "bodypress", "tailwind"),
                        iv(31, -1, 31, -1, 31, -1), ev(252, -1, 252, -1, -1, -1)));
            // This six-member list is also levelled to 75 by chapterTenRival, so it has to stay
            // valid at both 63 and 75.
            case CHAPTER_EIGHT -> List.of(
                p("greninja", 63, "timid", "protean", "mega_showdown:greninjite",
                        m("surf", "toxicspikes", "extrasensory", "icebeam"),
                        iv(31, -1, 31, 31, -1, 31), ev(252, -1, -1, 252, -1, -1)),
                p("eelektross", 63, "modest", "levitate", "sitrus_berry",
                        m("voltswitch", "flamethrower", "gigadrain", "dragonclaw"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("chandelure", 63, "timid", "flashfire", "life_orb",
                        m("fireblast", "shadowball", "energyball", "darkpulse"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("electivire", 63, "adamant", "motordrive", "assault_vest",
                        m("brickbreak", "earthquake", "wildcharge", "firepunch"),
                        iv(31, 31, 31, -1, -1, 31), ev(252, 252, -1, -1, -1, -1)),
                p("lunatone", 63, "modest", "levitate", "power_herb",
                        m("meteorbeam", "psychic", "moonblast", "earthpower"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("skarmory", 63, "adamant", "sturdy", "leftovers",
                        m("spikes", "bravebird", "bodypress", "tailwind"),
                        iv(31, 31, 31, -1, 31, -1), ev(252, -1, 252, -1, -1, -1)));
            // Three level-80 members for the chapter ten partner. Greninja's moves change to
            // hydropump and gunkshot here, while Chandelure and Skarmory keep their chapter eight
            // sets.
            case CHAPTER_TEN -> List.of(
                p("greninja", 80, "timid", "protean", "mega_showdown:greninjite",
                        m("hydropump", "extrasensory", "icebeam", "gunkshot"),
                        iv(31, -1, 31, 31, -1, 31), ev(252, -1, -1, 252, -1, -1)),
                p("chandelure", 80, "timid", "flashfire", "life_orb",
                        m("fireblast", "shadowball", "energyball", "darkpulse"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("skarmory", 80, "adamant", "sturdy", "leftovers",
                        m("spikes", "bravebird", "bodypress", "tailwind"),
                        iv(31, 31, 31, -1, 31, -1), ev(252, -1, 252, -1, -1, -1)));
        };
    }

    /**
     * Water variant 3, reached from starter generation 7 or from the hash. It follows Popplio,
     * Brionne and Primarina.
     */
    private static List<Spec> water3(Stage stage) {
        return switch (stage) {
            // Popplio lists only three moves, so its move set ends with three filled slots.
            case PROLOGUE -> List.of(
                p("popplio", 10, "timid", "liquidvoice", null, m("watergun", "growl", "pound")));
            case CHAPTER_ONE -> List.of(
                p("poliwag", 14, "adamant", "waterabsorb", null,
                        m("watergun", "pound", "hypnosis", "mudshot")),
                p("brionne", 16, "modest", "liquidvoice", null,
                        m("icywind", "disarmingvoice", "babydolleyes", "aquajet")),
                p("horsea", 14, "timid", "sniper", null,
                        m("leer", "watergun", "smokescreen", "twister")));
            // Politoed departs from the usual chapter four spread, with EVs of 252 in HP and
            // Defence, while its teammates use 88.
            case CHAPTER_FOUR -> List.of(
                p("politoed", 36, "modest", "drizzle", "damp_rock",
                        m("bubblebeam", "icywind", "earthpower", "amnesia"),
                        iv(16, -1, 16, 16, -1, -1), ev(252, -1, 252, -1, -1, -1)),
                p("primarina", 36, "modest", "torrent", "mega_showdown:primarium_z",
                        m("sparklingaria", "dazzlinggleam", "flipturn", "calmmind"),
                        iv(16, -1, 16, 16, -1, -1), ev(88, -1, -1, 88, -1, -1)),
                p("seadra", 36, "timid", "poisonpoint", "life_orb",
                        m("dragonbreath", "bubblebeam", "clearsmog", "icywind"),
                        iv(16, -1, -1, 16, -1, 16), ev(-1, -1, -1, 88, -1, 88)),
                p("jolteon", 36, "modest", "voltabsorb", "light_clay",
                        m("thunderwave", "weatherball", "lightscreen", "electroball"),
                        iv(16, -1, -1, 16, -1, 16), ev(-1, -1, -1, 88, -1, 88)));
            // Primarina uses liquidvoice in this chapter and torrent in chapters four, eight and
            // ten.
            case CHAPTER_SEVEN -> List.of(
                p("politoed", 56, "modest", "drizzle", "damp_rock",
                        m("muddywater", "icebeam", "earthpower", "chillingwater"),
                        iv(31, -1, 31, 31, -1, -1), ev(252, -1, 252, -1, -1, -1)),
                p("kingdra", 56, "modest", "swiftswim", "life_orb",
                        m("hydropump", "dragonpulse", "icebeam", "flashcannon"),
                        iv(31, -1, -1, 31, -1, 31), ev(252, -1, -1, 252, -1, -1)),
                p("primarina", 56, "modest", "liquidvoice", "mega_showdown:primarium_z",
                        m("sparklingaria", "dazzlinggleam", "hypervoice", "icebeam"),
                        iv(31, -1, 31, 31, -1, -1), ev(252, -1, -1, 252, -1, -1)));
            // Six members at 63, and the list is reused at 75 by chapterTenRival. Walkingwake
            // holds an already-namespaced item id, so it passes through unchanged.
            case CHAPTER_EIGHT -> List.of(
                p("politoed", 63, "modest", "drizzle", "damp_rock",
                        m("scald", "icebeam", "earthpower", "chillingwater"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, 252, -1, -1, -1)),
                p("kingdra", 63, "modest", "swiftswim", "life_orb",
                        m("hydropump", "dragonpulse", "icebeam", "flashcannon"),
                        iv(31, -1, -1, 31, 31, 31), ev(252, -1, -1, 252, -1, -1)),
                p("primarina", 63, "modest", "torrent", "mega_showdown:primarium_z",
                        m("sparklingaria", "moonblast", "icebeam", "psychicnoise"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("walkingwake", 63, "timid", "protosynthesis", "mega_showdown:booster_energy",
                        m("hydrosteam", "dragonpulse", "flamethrower", "agility"),
                        iv(31, -1, -1, 31, 31, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("jolteon", 63, "modest", "voltabsorb", "assault_vest",
                        m("thunder", "voltswitch", "trailblaze", "weatherball"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("noivern", 63, "timid", "infiltrator", "focus_sash",
                        m("hurricane", "tailwind", "dragonpulse", "boomburst"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)));
            // Three level-80 members. Their sets repeat the chapter eight entries for Politoed,
            // Walkingwake and Primarina.
            case CHAPTER_TEN -> List.of(
                p("politoed", 80, "modest", "drizzle", "damp_rock",
                        m("scald", "icebeam", "earthpower", "chillingwater"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, 252, -1, -1, -1)),
                p("walkingwake", 80, "timid", "protosynthesis", "mega_showdown:booster_energy",
                        m("hydrosteam", "dragonpulse", "flamethrower", "agility"),
                        iv(31, -1, -1, 31, 31, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("primarina", 80, "modest", "torrent", "mega_showdown:primarium_z",
                        m("sparklingaria", "moonblast", "icebeam", "psychicnoise"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)));
        };
    }

    /**
     * Water variant 1, reached from starter generation 3, from the hash, or from any variant
     * number other than 2 or 3. It follows Mudkip, Marshtomp and Swampert.
     */
    private static List<Spec> water1(Stage stage) {
        return switch (stage) {
            case PROLOGUE -> List.of(
                p("mudkip", 10, "adamant", "torrent", null, m("watergun", "tackle", "growl")));
            case CHAPTER_ONE -> List.of(
                p("wingull", 14, "bold", "hydration", null,
                        m("watergun", "supersonic", "quickattack", "growl")),
                p("marshtomp", 16, "adamant", "torrent", null,
                        m("rockthrow", "rocksmash", "mudshot", "protect")),
                p("magnemite", 14, "modest", "sturdy", null,
                        m("tackle", "thundershock", "supersonic", "thunderwave")));
            // Four level-36 members, each with three IVs of 16 and two EVs of 88.
            case CHAPTER_FOUR -> List.of(
                p("pelipper", 36, "bold", "drizzle", "choice_specs",
                        m("waterpulse", "knockoff", "aircutter", "icywind"),
                        iv(16, -1, -1, 16, 16, -1), ev(88, -1, -1, 88, -1, -1)),
                p("swampert", 36, "adamant", "torrent", "mega_showdown:swampertite",
                        m("rockslide", "waterpulse", "brickbreak", "bulldoze"),
                        iv(16, 16, -1, -1, -1, 16), ev(88, 88, -1, -1, -1, -1)),
                p("magneton", 36, "modest", "analytic", "focus_sash",
                        m("flashcannon", "thunderbolt", "voltswitch", "thunderwave"),
                        iv(16, -1, -1, 16, 16, -1), ev(88, -1, -1, 88, -1, -1)),
                p("crobat", 36, "jolly", "innerfocus", "flying_gem",
                        m("acrobatics", "crosspoison", "bite", "uturn"),
                        iv(16, 16, -1, -1, -1, 16), ev(-1, 88, -1, -1, -1, 88)));
            // Salamence uses the jolly nature here and adamant from chapter eight on, where
            // dragonclaw also becomes outrage.
            case CHAPTER_SEVEN -> List.of(
                p("pelipper", 56, "bold", "drizzle", "choice_specs",
                        m("muddywater", "hurricane", "tailwind", "uturn"),
                        iv(31, -1, 31, 31, -1, -1), ev(252, -1, -1, 252, -1, -1)),
                p("swampert", 56, "adamant", "torrent", "mega_showdown:swampertite",
                        m("earthquake", "icepunch", "waterfall", "flipturn"),
                        iv(31, 31, 31, -1, -1, -1), ev(252, 252, -1, -1, -1, -1)),
                p("salamence", 56, "jolly", "intimidate", "life_orb",
                        m("dragonclaw", "dragondance", "flamethrower", "earthquake"),
                        iv(31, 31, -1, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)));
            // Six members at 63, also used at 75 by chapterTenRival.
            case CHAPTER_EIGHT -> List.of(
                p("pelipper", 63, "bold", "drizzle", "damp_rock",
                        m("hydropump", "hurricane", "tailwind", "uturn"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("swampert", 63, "adamant", "torrent", "mega_showdown:swampertite",
                        m("earthquake", "icepunch", "waterfall", "flipturn"),
                        iv(31, 31, 31, -1, -1, 31), ev(252, 252, -1, -1, -1, -1)),
                p("salamence", 63, "adamant", "intimidate", "life_orb",
                        m("outrage", "dragondance", "flamethrower", "earthquake"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("magnezone", 63, "modest", "analytic", "focus_sash",
                        m("flashcannon", "thunderbolt", "voltswitch", "hyperbeam"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("kabutops", 63, "adamant", "swiftswim", "muscle_band",
                        m("liquidation", "rockslide", "flipturn", "crosspoison"),
                        iv(31, 31, -1, -1, 31, 31), ev(252, 252, -1, -1, -1, -1)),
                p("sylveon", 63, "modest", "pixilate", "throat_spray",
                        m("hypervoice", "babydolleyes", "disarmingvoice", "psychic"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)));
            // Variant 1 keeps six members in chapter ten. The last Sylveon passes true through the
            // nine-argument p overload, so it is the one member here whose Gigantamax flag is set.
            case CHAPTER_TEN -> List.of(
                p("pelipper", 80, "bold", "drizzle", "damp_rock",
                        m("hydropump", "hurricane", "tailwind", "uturn"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("swampert", 80, "adamant", "torrent", "mega_showdown:swampertite",
                        m("earthquake", "icepunch", "waterfall", "flipturn"),
                        iv(31, 31, 31, -1, -1, 31), ev(252, 252, -1, -1, -1, -1)),
                p("salamence", 80, "adamant", "intimidate", "life_orb",
                        m("outrage", "dragondance", "fireblast", "earthquake"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("magnezone", 80, "modest", "analytic", "focus_sash",
                        m("flashcannon", "thunderbolt", "voltswitch", "hyperbeam"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("kabutops", 80, "adamant", "swiftswim", "muscle_band",
                        m("liquidation", "stoneedge", "flipturn", "crosspoison"),
                        iv(31, 31, -1, -1, 31, 31), ev(252, 252, -1, -1, -1, -1)),
                p("sylveon", 80, "modest", "pixilate", "throat_spray",
                        m("hypervoice", "babydolleyes", "disarmingvoice", "psychic"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1), true));
        };
    }

    /**
     * Variants 2 and 3 pick their own fire rosters. Variant 1 and any other number use fire1.
     */
    private static List<Spec> fire(Stage stage, int variant) {
        if (variant == 2) return fire2(stage);
        if (variant == 3) return fire3(stage);
        return fire1(stage);
    }

    /**
     * Fire variant 2, reached from starter generation 3 or from the hash. It follows Torchic,
     * Combusken and Blaziken.
     */
    private static List<Spec> fire2(Stage stage) {
        return switch (stage) {
            case PROLOGUE -> List.of(
                p("torchic", 10, "jolly", "blaze", null, m("scratch", "growl", "quickattack", "ember")));
            case CHAPTER_ONE -> List.of(
                p("krokorok", 14, "jolly", "intimidate", null,
                        m("leer", "honeclaws", "powertrip", "sandtomb")),
                p("combusken", 16, "jolly", "speedboost", null,
                        m("doublekick", "flamecharge", "detect", "rocktomb")),
                p("petilil", 14, "timid", "chlorophyll", null,
                        m("megadrain", "growth", "charm", "stunspore")));
            // Solrock has a null nature, so its nature is set only if normalization yields
            // non-empty text. It also carries a 31 HP IV, unlike the 16s around it.
            case CHAPTER_FOUR -> List.of(
                p("ninetales", 36, "timid", "drought", "minecraft:charcoal",
                        m("flamethrower", "extrasensory", "darkpulse", "babydolleyes"),
                        iv(16, -1, -1, 16, -1, 16), ev(-1, -1, -1, 88, -1, 88)),
                p("blaziken", 36, "adamant", "speedboost", "fire_gem",
                        m("detect", "blazekick", "brickbreak", "rockslide"),
                        iv(16, 16, -1, -1, -1, 16), ev(-1, 88, -1, -1, -1, 88)),
                p("lilligant", 36, "modest", "chlorophyll", "sitrus_berry",
                        m("solarbeam", "gigadrain", "pollenpuff", "disarmingvoice"),
                        iv(16, -1, -1, 16, -1, 16), ev(-1, -1, -1, 88, -1, 88)),
                p("solrock", 36, null, "levitate", "focus_sash",
                        m("stoneedge", "zenheadbutt", "flareblitz", "bulldoze"),
                        iv(31, 16, -1, -1, -1, -1), ev(88, 88, -1, -1, -1, -1)));
            // Ninetales puts its EVs of 252 into HP and Speed here, and into Special Attack and
            // Speed in chapters eight and ten.
            case CHAPTER_SEVEN -> List.of(
                p("ninetales", 56, "timid", "drought", "heat_rock",
                        m("fireblast", "extrasensory", "darkpulse", "babydolleyes"),
                        iv(31, -1, -1, 31, -1, 31), ev(252, -1, -1, -1, -1, 252)),
                p("blaziken", 56, "adamant", "speedboost", "mega_showdown:blazikenite",
                        m("detect", "earthquake", "flareblitz", "closecombat"),
                        iv(31, 31, -1, -1, -1, 31), ev(252, 252, -1, -1, -1, -1)),
                p("volcarona", 56, "timid", "flamebody", "life_orb",
                        m("heatwave", "quiverdance", "bugbuzz", "solarbeam"),
                        iv(31, -1, -1, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)));
            // Six members at 63, also built at 75 by chapterTenRival, so each move must resolve
            // through Moves.getByName.
            case CHAPTER_EIGHT -> List.of(
                p("ninetales", 63, "timid", "drought", "heat_rock",
                        m("fireblast", "extrasensory", "darkpulse", "babydolleyes"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("blaziken", 63, "adamant", "speedboost", "mega_showdown:blazikenite",
                        m("detect", "earthquake", "flareblitz", "closecombat"),
                        iv(31, 31, 31, -1, -1, 31), ev(252, 252, -1, -1, -1, -1)),
                p("volcarona", 63, "timid", "flamebody", "life_orb",
                        m("heatwave", "quiverdance", "bugbuzz", "solarbeam"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("milotic", 63, "bold", "marvelscale", "leftovers",
                        m("scald", "toxic", "recover", "flipturn"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, 252, -1, -1, -1)),
                p("ironvaliant", 63, "naive", "quarkdrive", "mega_showdown:booster_energy",
                        m("moonblast", "thunderbolt", "closecombat", "knockoff"),
                        iv(31, 31, -1, 31, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("aerodactyl", 63, "jolly", "unnerve", "mega_showdown:rockium_z",
                        m("earthquake", "stoneedge", "dragondance", "ironhead"),
                        iv(31, 31, -1, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)));
            // Three level-80 members whose sets match the chapter eight entries for Ninetales,
            // Blaziken and Volcarona.
            case CHAPTER_TEN -> List.of(
                p("ninetales", 80, "timid", "drought", "heat_rock",
                        m("fireblast", "extrasensory", "darkpulse", "babydolleyes"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("blaziken", 80, "adamant", "speedboost", "mega_showdown:blazikenite",
                        m("detect", "earthquake", "flareblitz", "closecombat"),
                        iv(31, 31, 31, -1, -1, 31), ev(252, 252, -1, -1, -1, -1)),
                p("volcarona", 80, "timid", "flamebody", "life_orb",
                        m("heatwave", "quiverdance", "bugbuzz", "solarbeam"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)));
        };
    }


    /**
     * Fire variant 3, reached from starter generation 6 or from the hash. It follows Fennekin,
     * Braixen and Delphox.
     */
    private static List<Spec> fire3(Stage stage) {
        return switch (stage) {
            // Fennekin lists three moves, so its move set ends with three slots.
            case PROLOGUE -> List.of(
                p("fennekin", 10, "timid", "blaze", null, m("scratch", "tailwhip", "ember")));
            case CHAPTER_ONE -> List.of(
                p("lombre", 14, "modest", "swiftswim", null,
                        m("fakeout", "knockoff", "watergun", "megadrain")),
                p("braixen", 16, "timid", "blaze", null,
                        m("scratch", "tailwhip", "ember", "flamecharge")),
                p("togepi", 14, "timid", "serenegrace", null,
                        m("pound", "lifedew", "sweetkiss", "charm")));
            // Torkoal spreads IVs of 16 over HP, Defence and Special Attack, and EVs of 88 over
            // Defence and Special Attack.
            case CHAPTER_FOUR -> List.of(
                p("torkoal", 36, "relaxed", "drought", "rocky_helmet",
                        m("bulldoze", "clearsmog", "lavaplume", "bodyslam"),
                        iv(16, -1, 16, 16, -1, -1), ev(-1, -1, 88, 88, -1, -1)),
                p("darmanitan", 36, "adamant", "sheerforce", "choice_scarf",
                        m("firepunch", "rockslide", "brickbreak", "megapunch"),
                        iv(16, 16, -1, -1, -1, 16), ev(-1, 88, -1, -1, -1, 88)),
                p("delphox", 36, "timid", "blaze", "life_orb",
                        m("psybeam", "mysticalfire", "scorchingsands", "shadowball"),
                        iv(16, -1, -1, 16, -1, 16), ev(-1, -1, -1, 88, -1, 88)),
                p("ludicolo", 36, "modest", "swiftswim", "sitrus_berry",
                        m("fakeout", "bubblebeam", "gigadrain", "icywind"),
                        iv(16, -1, -1, 16, -1, 16), ev(88, -1, -1, 88, -1, -1)));
            // Delphox switches its held item to a namespaced mega stone from this chapter on.
            case CHAPTER_SEVEN -> List.of(
                p("torkoal", 56, "relaxed", "drought", "rocky_helmet",
                        m("heatwave", "earthpower", "bodypress", "stealthrock"),
                        iv(31, -1, 31, 31, -1, -1), ev(252, -1, 252, -1, -1, -1)),
                p("darmanitan", 56, "adamant", "sheerforce", "choice_scarf",
                        m("flareblitz", "superpower", "earthquake", "rockslide"),
                        iv(31, 31, -1, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("delphox", 56, "timid", "blaze", "mega_showdown:delphoxite",
                        m("expandingforce", "flamethrower", "dazzlinggleam", "solarbeam"),
                        iv(31, -1, -1, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)));
            // Six members at 63, also built at 75 by chapterTenRival.
            case CHAPTER_EIGHT -> List.of(
                p("torkoal", 63, "relaxed", "drought", "rocky_helmet",
                        m("stealthrock", "heatwave", "earthpower", "bodypress"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, 252, -1, -1, -1)),
                p("darmanitan", 63, "adamant", "sheerforce", "choice_scarf",
                        m("flareblitz", "superpower", "earthquake", "rockslide"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("delphox", 63, "timid", "blaze", "mega_showdown:delphoxite",
                        m("psychic", "flamethrower", "dazzlinggleam", "solarbeam"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("ludicolo", 63, "modest", "swiftswim", "sitrus_berry",
                        m("scald", "energyball", "icebeam", "gigadrain"),
                        iv(31, -1, -1, 31, 31, 31), ev(252, -1, -1, 252, -1, -1)),
                p("togekiss", 63, "timid", "serenegrace", "leftovers",
                        m("airslash", "aurasphere", "heatwave", "solarbeam"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("glalie", 63, "jolly", "innerfocus", "focus_sash",
                        m("iceshard", "earthquake", "explosion", "icespinner"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)));
            // Three level-80 members. Delphox swaps flamethrower for fireblast compared with
            // chapter eight.
            case CHAPTER_TEN -> List.of(
                p("torkoal", 80, "relaxed", "drought", "rocky_helmet",
                        m("stealthrock", "heatwave", "earthpower", "bodypress"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, 252, -1, -1, -1)),
                p("darmanitan", 80, "adamant", "sheerforce", "choice_scarf",
                        m("flareblitz", "superpower", "earthquake", "rockslide"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("delphox", 80, "timid", "blaze", "mega_showdown:delphoxite",
                        m("psychic", "fireblast", "dazzlinggleam", "solarbeam"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)));
        };
    }

    /**
     * Fire variant 1, reached from starter generation 1, from the hash, or from any variant number
     * other than 2 or 3. It follows Charmander, Charmeleon and Charizard.
     */
    private static List<Spec> fire1(Stage stage) {
        return switch (stage) {
            case PROLOGUE -> List.of(
                p("charmander", 10, "timid", "blaze", null, m("ember", "scratch", "growl", "smokescreen")));
            // Shroomish has a null nature, so the nature is set only if normalization yields
            // non-empty text.
            case CHAPTER_ONE -> List.of(
                p("shroomish", 14, null, "effectspore", null,
                        m("tackle", "stunspore", "leechseed", "megadrain")),
                p("charmeleon", 16, "timid", "blaze", null,
                        m("ember", "dragonbreath", "growl", "smokescreen")),
                p("rockruff", 14, "jolly", "steadfast", null,
                        m("tackle", "sandattack", "rockthrow", "leer")));
            // Charizard lists only three moves. Lycanroc passes a Set as its last argument, which
            // selects the aspects overload and forces midnight-form in create.
            case CHAPTER_FOUR -> List.of(
                p("charizard", 36, "timid", "solarpower", "mega_showdown:charizardite_y",
                        m("heatwave", "scorchingsands", "airslash"),
                        iv(16, -1, -1, 16, -1, 16), ev(-1, -1, -1, 88, -1, 88)),
                p("lycanroc", 36, "adamant", "noguard", "sitrus_berry",
                        m("rockslide", "bite", "bulldoze", "firepunch"),
                        iv(16, 16, 16, -1, -1, -1), ev(88, 88, -1, -1, -1, -1),
                        Set.of("midnight-form")),
                p("breloom", 36, "jolly", "technician", "focus_sash",
                        m("machpunch", "forcepalm", "rocktomb", "bulldoze"),
                        iv(16, 16, -1, -1, -1, 16), ev(-1, 88, -1, -1, -1, 88)),
                p("arcanine", 36, "jolly", "intimidate", "leftovers",
                        m("crunch", "firefang", "snarl", "doublekick"),
                        iv(16, 16, -1, -1, -1, 16), ev(88, 88, -1, -1, -1, -1)));
            // Arcanine holds a namespaced item here, and Charizard moves from the timid nature to
            // modest.
            case CHAPTER_SEVEN -> List.of(
                p("charizard", 56, "modest", "solarpower", "mega_showdown:charizardite_y",
                        m("heatwave", "solarbeam", "focusblast", "scorchingsands"),
                        iv(31, -1, -1, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("arcanine", 56, "jolly", "intimidate", "mega_showdown:firium_z",
                        m("flareblitz", "playrough", "closecombat", "extremespeed"),
                        iv(31, 31, -1, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("lucario", 56, "timid", "justified", "life_orb",
                        m("aurasphere", "extremespeed", "darkpulse", "bulletpunch"),
                        iv(31, -1, -1, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)));
            // Six members at 63, also built at 75 by chapterTenRival. Talonflame leads the list,
            // so it is the first member in the team.
            case CHAPTER_EIGHT -> List.of(
                p("talonflame", 63, "jolly", "galewings", "flying_gem",
                        m("tailwind", "acrobatics", "flareblitz", "uturn"),
                        iv(31, 31, -1, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("charizard", 63, "modest", "solarpower", "mega_showdown:charizardite_y",
                        m("fireblast", "solarbeam", "focusblast", "scorchingsands"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("arcanine", 63, "jolly", "intimidate", "focus_sash",
                        m("flareblitz", "playrough", "closecombat", "extremespeed"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("lucario", 63, "jolly", "justified", "mega_showdown:fightinium_z",
                        m("closecombat", "extremespeed", "bulletpunch", "earthquake"),
                        iv(31, 31, -1, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("vaporeon", 63, "calm", "waterabsorb", "leftovers",
                        m("hydropump", "icebeam", "shadowball", "flipturn"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, 252, -1, -1, -1)),
                p("golem", 63, "adamant", "sturdy", "normal_gem",
                        m("explosion", "earthquake", "stoneedge", "doubleedge"),
                        iv(31, 31, 31, -1, 31, -1), ev(252, 252, -1, -1, -1, -1)));
            // Charizard passes true for Gigantamax and holds life_orb instead of its mega stone.
            // Lucario has null nature and ability and Lapras a null nature, so those keep their
            // created values unless normalization yields a nature.
            case CHAPTER_TEN -> List.of(
                p("talonflame", 80, "jolly", "galewings", "flying_gem",
                        m("tailwind", "acrobatics", "flareblitz", "uturn"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("charizard", 80, "modest", "solarpower", "life_orb",
                        m("fireblast", "solarbeam", "focusblast", "scorchingsands"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252), true),
                p("arcanine", 80, "jolly", "intimidate", "muscle_band",
                        m("flareblitz", "closecombat", "playrough", "extremespeed"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("lucario", 80, null, null, "mega_showdown:lucarionite",
                        m("closecombat", "extremespeed", "earthquake", "flashcannon"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("golem", 80, "adamant", "sturdy", "normal_gem",
                        m("explosion", "stoneedge", "earthquake", "doubleedge"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("lapras", 80, null, "waterabsorb", "rocky_helmet",
                        m("icebeam", "thunderbolt", "hydropump", "freezedry"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, -1, 252, -1)));
        };
    }

    /**
     * Variants 2 and 3 pick their own grass rosters. Variant 1 and any other number use grass1.
     */
    private static List<Spec> grass(Stage stage, int variant) {
        if (variant == 2) return grass2(stage);
        if (variant == 3) return grass3(stage);
        return grass1(stage);
    }

    /**
     * Grass variant 2, reached from starter generation 3 or from the hash. It follows Treecko,
     * Grovyle and Sceptile.
     */
    private static List<Spec> grass2(Stage stage) {
        return switch (stage) {
            case PROLOGUE -> List.of(
                p("treecko", 10, "timid", "overgrow", null, m("tackle", "leafage", "leer", "quickattack")));
            // Clawitzer appears here at 14 and again in chapter eight at 63, with an item and stat
            // arrays.
            case CHAPTER_ONE -> List.of(
                p("electrike", 14, "adamant", "static", null,
                        m("thunderwave", "quickattack", "leer", "spark")),
                p("grovyle", 16, "timid", "overgrow", null,
                        m("quickattack", "gigadrain", "leechseed", "detect")),
                p("clawitzer", 14, "modest", "megalauncher", null,
                        m("watergun", "bind", "mudslap", "protect")));
            // Electrode holds light_clay, which becomes cobblemon:light_clay, while Sceptile's
            // namespaced stone passes through.
            case CHAPTER_FOUR -> List.of(
                p("electrode", 36, "modest", "aftermath", "light_clay",
                        m("voltswitch", "eerieimpulse", "lightscreen", "thunderwave"),
                        iv(16, -1, -1, 16, 16, -1), ev(-1, -1, -1, 88, -1, 88)),
                p("sceptile", 36, "modest", "overgrow", "mega_showdown:sceptilite",
                        m("gigadrain", "dragonpulse", "vacuumwave", "thunderpunch"),
                        iv(16, -1, 16, 16, -1, -1), ev(-1, -1, -1, 88, -1, 88)),
                p("manectric", 36, "modest", "static", "assault_vest",
                        m("discharge", "firefang", "bite", "snarl"),
                        iv(16, -1, -1, 16, -1, 16), ev(-1, 88, -1, 88, -1, -1)),
                p("flareon", 36, "adamant", "flashfire", "focus_sash",
                        m("babydolleyes", "firefang", "flamecharge", "doublekick"),
                        iv(16, 16, 16, -1, -1, -1), ev(88, 88, -1, -1, -1, -1)));
            // Sceptile's IVs of 31 cover HP, Defence and Special Attack, while its EVs of 252 go
            // to Special Attack and Speed.
            case CHAPTER_SEVEN -> List.of(
                p("sceptile", 56, "modest", "overgrow", "mega_showdown:sceptilite",
                        m("leafstorm", "focusblast", "dragonpulse", "earthquake"),
                        iv(31, -1, 31, 31, -1, -1), ev(-1, -1, -1, 252, -1, 252)),
                p("kommoo", 56, "jolly", "bulletproof", "mega_showdown:kommonium_z",
                        m("outrage", "clangingscales", "earthquake", "icepunch"),
                        iv(31, 31, -1, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("electrode", 56, "modest", "aftermath", "light_clay",
                        m("voltswitch", "thunderbolt", "lightscreen", "thunderwave"),
                        iv(31, -1, -1, 31, -1, 31), ev(252, -1, -1, 252, -1, -1)));
            // Six members at 63, also built at 75 by chapterTenRival.
            case CHAPTER_EIGHT -> List.of(
                p("electrode", 63, "modest", "aftermath", "light_clay",
                        m("voltswitch", "thunderbolt", "lightscreen", "thunderwave"),
                        iv(31, -1, -1, 31, 31, 31), ev(252, -1, -1, 252, -1, -1)),
                p("sceptile", 63, "modest", "overgrow", "mega_showdown:sceptilite",
                        m("leafstorm", "focusblast", "dragonpulse", "earthquake"),
                        iv(31, -1, 31, 31, -1, 31), ev(252, -1, -1, 252, -1, -1)),
                p("clawitzer", 63, "modest", "megalauncher", "wise_glasses",
                        m("darkpulse", "dragonpulse", "aurasphere", "hydropump"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("kommoo", 63, "jolly", "bulletproof", "mega_showdown:kommonium_z",
                        m("outrage", "clangingscales", "closecombat", "icepunch"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("yanmega", 63, "timid", "speedboost", "focus_sash",
                        m("detect", "uturn", "bugbuzz", "gigadrain"),
                        iv(31, 31, -1, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("flareon", 63, "adamant", "flashfire", "muscle_band",
                        m("flareblitz", "superpower", "babydolleyes", "quickattack"),
                        iv(31, 31, 31, -1, 31, -1), ev(252, 252, -1, -1, -1, -1)));
            // Flareon has a null nature and a null ability, so both keep whatever the created
            // Pokemon has, unless normalization yields a nature.
            case CHAPTER_TEN -> List.of(
                p("sceptile", 80, "modest", "overgrow", "mega_showdown:sceptilite",
                        m("leafstorm", "focusblast", "dragonpulse", "earthquake"),
                        iv(31, -1, 31, 31, -1, 31), ev(252, -1, -1, 252, -1, -1)),
                p("kommoo", 80, "jolly", "bulletproof", "mega_showdown:kommonium_z",
                        m("outrage", "clangingscales", "closecombat", "icepunch"),
                        iv(31, 31, 31, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("flareon", 80, null, null, "muscle_band",
                        m("flareblitz", "superpower", "babydolleyes", "quickattack"),
                        iv(31, 31, 31, -1, 31, -1), ev(252, 252, -1, -1, -1, -1)));
        };
    }



    /**
     * Grass variant 3, reached from starter generation 9 or from the hash. It follows Sprigatito,
     * Floragato and Meowscarada.
     */
    private static List<Spec> grass3(Stage stage) {
        return switch (stage) {
            // Sprigatito lists three moves, so its move set ends with three slots.
            case PROLOGUE -> List.of(
                p("sprigatito", 10, "timid", "overgrow", null,
                        m("scratch", "leafage", "tailwhip")));
            // Floragato has a null nature, so the nature is set only if normalization yields
            // non-empty text.
            case CHAPTER_ONE -> List.of(
                p("buneary", 14, "adamant", "limber", null,
                        m("fakeout", "pound", "babydolleyes", "teeterdance")),
                p("floragato", 16, null, "protean", null,
                        m("leafage", "bite", "honeclaws", "quickattack")),
                p("axew", 14, "jolly", "moldbreaker", null,
                        m("firstimpression", "bite", "leer", "scratch")));
            // Four level-36 members, each with three IVs of 16 and two EVs of 88.
            case CHAPTER_FOUR -> List.of(
                p("meowscarada", 36, "jolly", "protean", "muscle_band",
                        m("flowertrick", "uturn", "knockoff", "tripleaxel"),
                        iv(16, 16, -1, -1, -1, 16), ev(-1, 88, -1, -1, -1, 88)),
                p("porygon2", 36, "timid", "download", "wise_glasses",
                        m("psybeam", "chargebeam", "thunderwave", "icywind"),
                        iv(16, -1, -1, 16, -1, 16), ev(-1, -1, -1, 88, -1, 88)),
                p("lopunny", 36, "adamant", "cutecharm", "mega_showdown:lopunnite",
                        m("babydolleyes", "headbutt", "thunderpunch", "drainpunch"),
                        iv(16, 16, -1, -1, -1, 16), ev(-1, 88, -1, -1, -1, 88)),
                p("scyther", 36, "adamant", "technician", "eviolite",
                        m("bugbite", "knockoff", "dualwingbeat", "swordsdance"),
                        iv(16, 16, -1, -1, -1, 16), ev(-1, 88, -1, -1, -1, 88)));
            // Lopunny holds a Z-crystal id here and its mega stone in chapters four, eight and
            // ten.
            case CHAPTER_SEVEN -> List.of(
                p("meowscarada", 56, "jolly", "protean", "life_orb",
                        m("flowertrick", "uturn", "knockoff", "playrough"),
                        iv(31, 31, -1, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("lopunny", 56, "adamant", "cutecharm", "mega_showdown:fightinium_z",
                        m("babydolleyes", "fakeout", "highjumpkick", "uturn"),
                        iv(31, 31, -1, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("scizor", 56, "adamant", "technician", "mega_showdown:scizorite",
                        m("bulletpunch", "closecombat", "knockoff", "swordsdance"),
                        iv(31, 31, 31, -1, -1, -1), ev(252, 252, -1, -1, -1, -1)));
            // Six members at 63, also built at 75 by chapterTenRival. Corviknight is the only
            // careful-natured member in this list.
            case CHAPTER_EIGHT -> List.of(
                p("meowscarada", 63, "jolly", "protean", "muscle_band",
                        m("flowertrick", "uturn", "knockoff", "playrough"),
                        iv(31, 31, -1, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("haxorus", 63, "jolly", "moldbreaker", "life_orb",
                        m("firstimpression", "outrage", "earthquake", "closecombat"),
                        iv(31, 31, -1, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("lopunny", 63, "adamant", "cutecharm", "mega_showdown:lopunnite",
                        m("babydolleyes", "fakeout", "highjumpkick", "uturn"),
                        iv(31, 31, -1, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("porygon2", 63, "timid", "download", "wise_glasses",
                        m("triattack", "thunderbolt", "thunderwave", "icebeam"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("scizor", 63, "adamant", "technician", "focus_sash",
                        m("swordsdance", "bulletpunch", "knockoff", "closecombat"),
                        iv(31, 31, 31, -1, 31, -1), ev(252, 252, -1, -1, -1, -1)),
                p("corviknight", 63, "careful", "pressure", "leftovers",
                        m("bulkup", "bodypress", "ironhead", "bravebird"),
                        iv(31, 31, 31, -1, 31, -1), ev(252, -1, 252, -1, -1, -1)));
            // Three level-80 members. Meowscarada swaps muscle_band for a namespaced crystal id.
            case CHAPTER_TEN -> List.of(
                p("meowscarada", 80, "jolly", "protean", "mega_showdown:darkinium_z",
                        m("flowertrick", "uturn", "knockoff", "playrough"),
                        iv(31, 31, -1, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("lopunny", 80, "adamant", "cutecharm", "mega_showdown:lopunnite",
                        m("babydolleyes", "fakeout", "highjumpkick", "uturn"),
                        iv(31, 31, -1, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("haxorus", 80, "jolly", "moldbreaker", "life_orb",
                        m("firstimpression", "outrage", "earthquake", "closecombat"),
                        iv(31, 31, -1, -1, 31, 31), ev(-1, 252, -1, -1, -1, 252)));
        };
    }

    /**
     * Grass variant 1, reached from starter generation 1, from the hash, or from any variant
     * number other than 2 or 3. It follows Bulbasaur, Ivysaur and Venusaur.
     */
    private static List<Spec> grass1(Stage stage) {
        return switch (stage) {
            case PROLOGUE -> List.of(
                p("bulbasaur", 10, "bold", "chlorophyll", null, m("vinewhip", "tackle", "growl")));
            case CHAPTER_ONE -> List.of(
                p("tentacool", 14, "modest", "raindish", null,
                        m("watergun", "acid", "supersonic", "wrap")),
                p("ivysaur", 16, "bold", "chlorophyll", null,
                        m("leechseed", "razorleaf", "poisonpowder", "acidspray")),
                p("azurill", 14, "adamant", "hugepower", null,
                        m("bubblebeam", "tailwhip", "charm", "slam")));
            // Azumarill puts its EVs of 88 into Attack and Special Defence. Venusaur holds its
            // mega stone id from this chapter on.
            case CHAPTER_FOUR -> List.of(
                p("azumarill", 36, "adamant", "hugepower", "mystic_water",
                        m("aquajet", "playrough", "slam", "bulldoze"),
                        iv(16, 16, -1, -1, 16, -1), ev(-1, 88, -1, -1, 88, -1)),
                p("venusaur", 36, "bold", "chlorophyll", "mega_showdown:venusaurite",
                        m("earthpower", "sludgebomb", "gigadrain", "toxic"),
                        iv(16, -1, 16, 16, -1, -1), ev(88, -1, -1, 88, -1, -1)),
                p("tentacruel", 36, "modest", "raindish", "black_sludge",
                        m("bubblebeam", "gigadrain", "toxic", "icywind"),
                        iv(16, -1, -1, 16, 16, -1), ev(88, -1, -1, 88, -1, -1)),
                p("excadrill", 36, "jolly", "moldbreaker", "life_orb",
                        m("rockslide", "smartstrike", "drillrun", "slash"),
                        iv(16, 16, -1, -1, -1, 16), ev(-1, 88, -1, -1, -1, 88)));
            // Gengar and Flygon join here. Flygon holds leftovers, which gets the cobblemon
            // namespace.
            case CHAPTER_SEVEN -> List.of(
                p("venusaur", 56, "bold", "chlorophyll", "mega_showdown:venusaurite",
                        m("sludgebomb", "earthpower", "energyball", "toxic"),
                        iv(31, -1, -1, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("flygon", 56, "jolly", "levitate", "leftovers",
                        m("earthquake", "dragondance", "dragonclaw", "uturn"),
                        iv(31, 31, -1, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("gengar", 56, "timid", "cursedbody", "life_orb",
                        m("sludgebomb", "darkpulse", "shadowball", "thunderbolt"),
                        iv(31, -1, -1, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)));
            // Six members at 63, also built at 75 by chapterTenRival. Luxray leads the list, ahead
            // of Venusaur.
            case CHAPTER_EIGHT -> List.of(
                p("luxray", 63, "jolly", "intimidate", "sitrus_berry",
                        m("crunch", "icefang", "babydolleyes", "supercellslam"),
                        iv(31, 31, 31, -1, 31, -1), ev(252, 252, -1, -1, -1, -1)),
                p("venusaur", 63, "bold", "chlorophyll", "mega_showdown:venusaurite",
                        m("sludgewave", "earthpower", "energyball", "gigadrain"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1)),
                p("flygon", 63, "jolly", "levitate", "mega_showdown:dragonium_z",
                        m("earthquake", "dragondance", "dragonclaw", "uturn"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("gengar", 63, "modest", "cursedbody", "life_orb",
                        m("sludgebomb", "shadowball", "thunderbolt", "focusblast"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("starmie", 63, "timid", "naturalcure", "assault_vest",
                        m("hydropump", "powergem", "psychic", "icebeam"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("hawlucha", 63, "jolly", "unburden", "flying_gem",
                        m("highjumpkick", "bravebird", "uturn", "firepunch"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)));
            // Venusaur passes true for Gigantamax and holds black_sludge rather than its mega
            // stone. This roster keeps six members at level 80.
            case CHAPTER_TEN -> List.of(
                p("venusaur", 80, "bold", "chlorophyll", "black_sludge",
                        m("sludgewave", "earthpower", "petaldance", "toxic"),
                        iv(31, -1, 31, 31, 31, -1), ev(252, -1, -1, 252, -1, -1), true),
                p("gengar", 80, "modest", "cursedbody", "mega_showdown:gengarite",
                        m("sludgewave", "shadowball", "focusblast", "energyball"),
                        iv(31, -1, 31, 31, -1, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("luxray", 80, "jolly", "intimidate", "mega_showdown:electrium_z",
                        m("crunch", "icefang", "babydolleyes", "wildcharge"),
                        iv(31, 31, 31, -1, 31, -1), ev(252, 252, -1, -1, -1, -1)),
                p("hawlucha", 80, "jolly", "unburden", "flying_gem",
                        m("highjumpkick", "bravebird", "uturn", "firepunch"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)),
                p("starmie", 80, "timid", "naturalcure", "wise_glasses",
                        m("hydropump", "psychic", "icebeam", "powergem"),
                        iv(31, -1, -1, 31, 31, 31), ev(-1, -1, -1, 252, -1, 252)),
                p("flygon", 80, "jolly", "levitate", "muscle_band",
                        m("earthquake", "dragondance", "outrage", "uturn"),
                        iv(31, 31, 31, -1, -1, 31), ev(-1, 252, -1, -1, -1, 252)));
        };
    }

    /**
     * Short form for the early stages, with no IV or EV arrays, no Gigantamax and no aspects, so
     * create leaves those stats alone.
     */
    private static Spec p(String species, int level, String nature, String ability,
                          String item, Set<String> moves) {
        return p(species, level, nature, ability, item, moves, null, null, false, Set.of());
    }

    /**
     * Adds positional IV and EV arrays, while Gigantamax stays false and aspects stay empty.
     */
    private static Spec p(String species, int level, String nature, String ability,
                          String item, Set<String> moves, int[] ivs, int[] evs) {
        return p(species, level, nature, ability, item, moves, ivs, evs, false, Set.of());
    }

    /**
     * A trailing boolean selects this overload. Three chapter ten Specs pass true here.
     */
    private static Spec p(String species, int level, String nature, String ability, String item,
                          Set<String> moves, int[] ivs, int[] evs, boolean gmax) {
        return p(species, level, nature, ability, item, moves, ivs, evs, gmax, Set.of());
    }

    /**
     * Taking a Set where the other overload takes a boolean lets a trailing Set.of(...) select
     * this form, with gmax left false.
     */
    private static Spec p(String species, int level, String nature, String ability, String item,
                          Set<String> moves, int[] ivs, int[] evs, Set<String> aspects) {
        return p(species, level, nature, ability, item, moves, ivs, evs, false, aspects);
    }

    /**
     * Every overload ends here. Null nature, ability and item are stored as given and skipped
     * later in create.
     */
    private static Spec p(String species, int level, String nature, String ability, String item,
                          Set<String> moves, int[] ivs, int[] evs, boolean gmax, Set<String> aspects) {
        return new Spec(species, level, nature, ability, item, moves, ivs, evs, gmax, aspects);
    }

    /**
     * The LinkedHashSet keeps moves in call order and drops a repeated name, so a duplicate leaves
     * one fewer slot. List.of throws on a null move name.
     */
    private static Set<String> m(String... moves) {
        return new LinkedHashSet<>(List.of(moves));
    }

    /**
     * Six IVs in applyStats order, where -1 marks a stat to leave unchanged.
     */
    private static int[] iv(int hp, int attack, int defence, int spAttack, int spDefence, int speed) {
        return new int[] { hp, attack, defence, spAttack, spDefence, speed };
    }

    /**
     * Same six-slot layout as iv. The separate name shows at each call site which applyStats pass
     * reads the array.
     */
    private static int[] ev(int hp, int attack, int defence, int spAttack, int spDefence, int speed) {
        return new int[] { hp, attack, defence, spAttack, spDefence, speed };
    }

    /**
     * Every roster method switches over Stage with an exhaustive switch expression, so a new
     * constant will not compile until all nine roster methods handle it.
     */
    private enum Stage { PROLOGUE, CHAPTER_ONE, CHAPTER_FOUR, CHAPTER_SEVEN, CHAPTER_EIGHT, CHAPTER_TEN }

    /**
     * One roster member. The ivs and evs fields are null or six-entry arrays in applyStats order,
     * a positive override replaces the level, and aspects is empty unless a form has to be forced.
     */
    private record Spec(String species, int level, String nature, String ability, String item,
                        Set<String> moves, int[] ivs, int[] evs, boolean gmax, Set<String> aspects) {
    }
}
