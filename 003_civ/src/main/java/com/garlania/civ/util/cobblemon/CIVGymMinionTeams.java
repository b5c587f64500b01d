/*
 * Builds the fixed Pokemon teams for 32 Gym attendant ids, and can check at startup that each id
 * yields at least one usable Pokemon. Each team entry is a PokemonSpec made by p or f; team turns
 * the specs into Cobblemon Pokemon by building an RCT PokemonModel and converting it. A held item
 * is first checked against the item registry and dropped if it is not there. Any entry that fails
 * to build is logged and left out, so a team can come back shorter than listed. Every call to
 * create builds new Pokemon; nothing is cached apart from the shared converter and zero stats
 * object.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.errors.RCTErrors;
import com.gitlab.srcmc.rctapi.api.errors.RCTException;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.models.converter.PokemonModelConverter;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.integration.rct.CIVRCTPokemonModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class CIVGymMinionTeams {

    /**
     * One shared converter serves every Pokemon built by createPokemon.
     */
    private static final PokemonModelConverter CONVERTER = new PokemonModelConverter();
    /**
     * All six values are zero. The same instance is passed for both stats arguments of every
     * model, so no entry gets individual stat values from this class.
     */
    private static final PokemonModel.StatsModel UNTRAINED_STATS = new PokemonModel.StatsModel(0, 0, 0, 0, 0, 0);

    private CIVGymMinionTeams() {
    }

    /**
     * Builds every listed team once and stops at the first one that comes back empty. A team that
     * loses only some members still passes, because createPokemon has already logged the failed
     * entries. The Pokemon built here are thrown away after the check.
     */
    public static boolean validateAll() {
        for (String actorId : actorIds()) {
            if (create(actorId).isEmpty()) {
                CIVCoreMod.LOGGER.error("[GymMinionTeam] No usable Pokemon for {}", actorId);
                return false;
            }
        }
        // The count in this message matches the 32 ids in actorIds, so it has to be changed by
        // hand if ids are added or removed.
        CIVCoreMod.LOGGER.info("[GymMinionTeam] Validated all 32 Gym attendant teams");
        return true;
    }

    /**
     * Maps an attendant id to a new immutable team whose order follows the listed specs. Each case
     * passes its own id on as the context, which decides the move handling in createPokemon and
     * labels the log messages.
     */
    public static List<Pokemon> create(String actorId) {
        return switch (actorId) {
            // Entries built with p take the default gender and no aspects, and a blank held item
            // means none. The move names are kept, but only dark_3 and dark_5 actually use them.
            case "rock_1" -> team(actorId,
                    p("roggenrola", 10, "impish", "sturdy", "", "tackle", "harden", "sandattack"));
            case "rock_2a" -> team(actorId,
                    p("cranidos", 12, "adamant", "moldbreaker", "", "headbutt", "rocksmash", "leer"));
            case "rock_2b" -> team(actorId,
                    p("shieldon", 12, "sassy", "sturdy", "", "tackle", "protect", "bulldoze"));
            // f is used when the gender or a regional or form aspect matters; here the entry is
            // genderless and carries the "hisuian" aspect.
            case "grass_1" -> team(actorId,
                    p("oddish", 18, "bold", "chlorophyll", "", "acid", "poisonpowder", "gigadrain", "growth"),
                    f("voltorb", 20, "modest", "aftermath", "", "GENDERLESS", Set.of("hisuian"),
                            "chargebeam", "swift", "leechseed", "charge"));
            case "grass_2" -> team(actorId,
                    p("deerling", 18, "jolly", "sapsipper", "", "sandattack", "doublekick", "tackle", "bulletseed"),
                    p("skiddo", 20, "impish", "sapsipper", "", "razorleaf", "leechseed", "rollout", "growth"));
            case "ghost_1a" -> team(actorId,
                    p("bramblin", 21, "impish", "windrider", "", "shadowsneak", "bulletseed", "confuseray", "rollout"),
                    p("sandygast", 22, "quiet", "watercompaction", "", "sandtomb", "gigadrain", "confuseray", "rocktomb"));
            case "ghost_1b" -> team(actorId,
                    p("litwick", 21, "modest", "flamebody", "", "smog", "willowisp", "ember", "hex"),
                    p("golett", 24, "adamant", "ironfist", "", "shadowpunch", "stompingtantrum", "curse", "defensecurl"));
            case "ghost_2a" -> team(actorId,
                    p("shuppet", 22, "jolly", "frisk", "", "shadowsneak", "willowisp", "screech", "protect"),
                    p("sinistea", 24, "relaxed", "cursedbody", "", "gigadrain", "confuseray", "suckerpunch", "protect"));
            case "ghost_2b" -> team(actorId,
                    p("duskull", 22, "impish", "levitate", "", "shadowsneak", "payback", "curse", "confuseray"),
                    p("drifloon", 24, "bold", "aftermath", "", "shadowball", "gust", "clearsmog", "aircutter"));
            case "ice_1" -> team(actorId,
                    p("bergmite", 24, "careful", "sturdy", "", "avalanche", "bite", "mirrorcoat", "rocktomb"),
                    p("vanillite", 24, "bold", "snowcloak", "focus_sash", "hail", "icywind", "lightscreen", "taunt"),
                    p("cetitan", 32, "adamant", "slushrush", "sitrus_berry", "bellydrum", "avalanche", "bulldoze", "superpower"));
            case "ice_2a" -> team(actorId,
                    p("snover", 30, "relaxed", "snowwarning", "", "icywind", "razorleaf", "iceshard", "mist"),
                    f("mrmime", 32, "bold", "icebody", "", "MALE", Set.of("galarian"),
                            "psybeam", "icywind", "fakeout", "lightscreen"));
            case "ice_2b" -> team(actorId,
                    f("sandslash", 32, "jolly", "slushrush", "focus_sash", "MALE", Set.of("alolan"),
                            "metalclaw", "rockslide", "iciclespear", "swordsdance"));
            case "ground_1" -> team(actorId,
                    p("rhydon", 42, "sassy", "reckless", "", "bulldoze", "rockslide", "takedown", "hammerarm"),
                    p("golem", 40, "adamant", "sturdy", "normal_gem", "explosion", "earthquake", "rockslide", "heavyslam"),
                    p("donphan", 43, "adamant", "sturdy", "life_orb", "earthquake", "doubleedge", "ironhead", "rockslide"));
            case "ground_2" -> team(actorId,
                    p("clodsire", 40, "relaxed", "poisonpoint", "", "stealthrock", "toxicspikes", "poisonjab", "highhorsepower"),
                    p("golurk", 43, "adamant", "ironfist", "sitrus_berry", "shadowpunch", "thunderpunch", "firepunch", "highhorsepower"),
                    p("claydol", 43, "bold", "levitate", "focus_sash", "extrasensory", "earthpower", "icebeam", "shadowball"));
            case "ground_3" -> team(actorId,
                    p("hippowdon", 44, "careful", "sandstream", "smooth_rock", "earthquake", "crunch", "doubleedge", "stealthrock"),
                    p("sandslash", 42, "adamant", "sandrush", "life_orb", "bulldoze", "knockoff", "rockslide", "brickbreak"),
                    p("flygon", 45, "jolly", "levitate", "focus_sash", "earthquake", "dragonclaw", "stoneedge", "dragondance"));
            case "fire_1" -> team(actorId,
                    p("salazzle", 48, "timid", "corrosion", "", "venoshock", "dragonpulse", "burningjealousy", "fakeout"),
                    p("centiskorch", 50, "adamant", "flamebody", "life_orb", "firelash", "powerwhip", "knockoff", "leechlife"));
            case "fire_2" -> team(actorId,
                    p("heatmor", 48, "quiet", "flashfire", "", "overheat", "firelash", "suckerpunch", "rocktomb"),
                    p("magmortar", 50, "timid", "flamebody", "life_orb", "flamethrower", "scorchingsands", "thunderbolt", "psychic"));
            case "fire_3a" -> team(actorId,
                    p("torkoal", 48, "bold", "drought", "heat_rock", "protect", "solarbeam", "heatwave", "earthpower"),
                    p("chandelure", 50, "modest", "flamebody", "focus_sash", "solarbeam", "fireblast", "psychic", "shadowball"));
            case "fire_3b" -> team(actorId,
                    p("turtonator", 48, "timid", "shellarmor", "white_herb", "shellsmash", "heatwave", "dragonpulse", "flashcannon"),
                    p("pyroar", 50, "timid", "unnerve", "life_orb", "flamethrower", "hypervoice", "darkpulse", "willowisp"));
            case "fire_4a" -> team(actorId,
                    p("talonflame", 48, "jolly", "galewings", "flying_gem", "tailwind", "acrobatics", "flareblitz", "uturn"),
                    p("arcanine", 48, "jolly", "intimidate", "assault_vest", "extremespeed", "flareblitz", "closecombat", "playrough"),
                    p("volcarona", 50, "timid", "swarm", "focus_sash", "quiverdance", "heatwave", "bugbuzz", "gigadrain"));
            case "fire_4b" -> team(actorId,
                    p("darmanitan", 48, "adamant", "sheerforce", "choice_band", "flareblitz", "earthquake", "rockslide", "superpower"),
                    p("armarouge", 48, "modest", "weakarmor", "assault_vest", "flamethrower", "expandingforce", "energyball", "scorchingsands"),
                    p("camerupt", 50, "bold", "solidrock", "", "earthpower", "heatwave", "ancientpower", "protect"));
            case "dark_1" -> team(actorId,
                    f("linoone", 50, "jolly", "quickfeet", "flame_orb", "MALE", Set.of("galarian"),
                            "protect", "facade", "knockoff", "partingshot"),
                    p("crawdaunt", 52, "adamant", "adaptability", "assault_vest", "crunch", "knockoff", "crabhammer", "aquajet"));
            case "dark_2" -> team(actorId,
                    p("mightyena", 50, "adamant", "intimidate", "sitrus_berry", "crunch", "takedown", "poisonfang", "yawn"),
                    p("cacturne", 52, "adamant", "waterabsorb", "life_orb", "poisonjab", "suckerpunch", "spikyshield", "destinybond"));
            // This team and dark_5 are the only ones whose listed four moves reach the built
            // Pokemon, so edits to the moves here take effect directly.
            case "dark_3" -> team(actorId,
                    p("liepard", 50, "adamant", "prankster", "", "thunderwave", "suckerpunch", "nightslash", "fakeout"),
                    p("drapion", 52, "jolly", "battlearmor", "assault_vest", "crosspoison", "xscissor", "earthquake", "knockoff"),
                    p("meowscarada", 54, "jolly", "protean", "muscle_band", "flowertrick", "knockoff", "uturn", "playrough"),
                    p("lurantis", 54, "jolly", "contrary", "leftovers", "knockoff", "superpower", "leafblade", "poisonjab"));
            case "dark_4" -> team(actorId,
                    p("malamar", 50, "adamant", "contrary", "", "psychocut", "knockoff", "liquidation", "superpower"),
                    p("overqwil", 52, "adamant", "intimidate", "focus_sash", "poisonjab", "crunch", "liquidation", "selfdestruct"),
                    p("greninja", 54, "timid", "protean", "life_orb", "surf", "darkpulse", "icebeam", "extrasensory"),
                    p("sharpedo", 54, "jolly", "roughskin", "", "crunch", "liquidation", "icefang", "closecombat"));
            // Held items with a namespace, such as "mega_showdown:absolite", are looked up as
            // written. If that item is not registered, the Pokemon is still built, just without
            // it.
            case "dark_5" -> team(actorId,
                    p("honchkrow", 52, "adamant", "moxie", "flying_gem", "acrobatics", "tailwind", "uturn", "perishsong"),
                    p("houndoom", 52, "timid", "flashfire", "life_orb", "flamethrower", "darkpulse", "toxic", "sludgebomb"),
                    p("bisharp", 54, "adamant", "defiant", "eviolite", "suckerpunch", "throatchop", "ironhead", "swordsdance"),
                    p("ironjugulis", 54, "timid", "quarkdrive", "mega_showdown:booster_energy", "darkpulse", "fireblast", "earthpower", "hurricane"),
                    p("absol", 54, "jolly", "superluck", "mega_showdown:absolite", "suckerpunch", "knockoff", "closecombat", "nightslash"));
            case "electric_1a" -> team(actorId,
                    p("galvantula", 60, "timid", "swarm", "focus_sash", "stickyweb", "bugbuzz", "thunderbolt", "gigadrain"),
                    f("oricorio", 60, "timid", "dancer", "sitrus_berry", "FEMALE", Set.of("pom_pom-style"),
                            "quiverdance", "revelationdance", "airslash", "helpinghand"),
                    p("bellibolt", 62, "sassy", "electromorphosis", "scope_lens", "toxic", "thunderbolt", "muddywater", "zapcannon"));
            case "electric_1b" -> team(actorId,
                    p("kilowattrel", 60, "modest", "competitive", "choice_specs", "thunderbolt", "voltswitch", "airslash", "weatherball"),
                    p("boltund", 60, "jolly", "strongjaw", "life_orb", "crunch", "playrough", "wildcharge", "firefang"),
                    p("heliolisk", 62, "timid", "solarpower", "choice_scarf", "thunderbolt", "electroweb", "grassknot", "hypervoice"));
            case "electric_2a" -> team(actorId,
                    f("toxtricity", 62, "modest", "punkrock", "throat_spray", "MALE", Set.of("amped-form"),
                            "overdrive", "boomburst", "toxic", "sludgewave"),
                    p("electrode", 60, "timid", "aftermath", "air_balloon", "curse", "thunderbolt", "eerieimpulse", "thunderwave"),
                    f("golem", 62, "adamant", "galvanize", "focus_sash", "MALE", Set.of("alolan"),
                            "explosion", "doubleedge", "ironhead", "protect"));
            case "electric_2b" -> team(actorId,
                    f("toxtricity", 62, "modest", "punkrock", "focus_sash", "MALE", Set.of("low_key-form"),
                            "overdrive", "boomburst", "toxic", "sludgewave"),
                    f("electrode", 60, "modest", "aftermath", "rocky_helmet", "GENDERLESS", Set.of("hisuian"),
                            "voltswitch", "thunderbolt", "chloroblast", "reflect"),
                    p("lanturn", 62, "bold", "waterabsorb", "leftovers", "thunderbolt", "muddywater", "icebeam", "thunderwave"));
            case "electric_3a" -> team(actorId,
                    p("pincurchin", 60, "impish", "electricsurge", "terrain_extender", "toxicspikes", "zingzap", "poisonjab", "curse"),
                    p("vikavolt", 64, "calm", "levitate", "assault_vest", "thunderbolt", "flashcannon", "discharge", "bugbuzz"),
                    p("magnezone", 64, "calm", "sturdy", "weakness_policy", "flashcannon", "triattack", "thunderbolt", "discharge"));
            case "electric_3b" -> team(actorId,
                    f("raichu", 64, "modest", "surgesurfer", "life_orb", "MALE", Set.of("alolan"),
                            "risingvoltage", "psychic", "grassknot", "focusblast"),
                    p("manectric", 65, "timid", "static", "", "thunderbolt", "voltswitch", "flamethrower", "hypervoice"),
                    p("electivire", 64, "jolly", "motordrive", "choice_scarf", "supercellslam", "icepunch", "firepunch", "stompingtantrum"));
            // An unknown id gives an empty list rather than an error. validateAll treats an empty
            // team as a failure.
            default -> List.of();
        };
    }

    /**
     * The ids that validateAll checks. Each one needs a matching case in create, or validation
     * fails for it.
     */
    private static List<String> actorIds() {
        return List.of("rock_1", "rock_2a", "rock_2b", "grass_1", "grass_2", "ghost_1a", "ghost_1b",
                "ghost_2a", "ghost_2b", "ice_1", "ice_2a", "ice_2b", "ground_1", "ground_2", "ground_3",
                "fire_1", "fire_2", "fire_3a", "fire_3b", "fire_4a", "fire_4b", "dark_1", "dark_2",
                "dark_3", "dark_4", "dark_5", "electric_1a", "electric_1b", "electric_2a", "electric_2b",
                "electric_3a", "electric_3b");
    }

    /**
     * Builds the specs in order and skips any that createPokemon returned as null. For example, if
     * one of ice_1's three specs fails, the team has two members and a log entry. The result is an
     * unmodifiable copy, so callers cannot add to or reorder it.
     */
    private static List<Pokemon> team(String context, PokemonSpec... specs) {
        List<Pokemon> team = new ArrayList<>(specs.length);
        for (PokemonSpec spec : specs) {
            Pokemon pokemon = createPokemon(spec, context);
            if (pokemon != null) {
                team.add(pokemon);
            }
        }
        return List.copyOf(team);
    }

    /**
     * The held item is resolved before the try block, so a missing item does not discard the whole
     * Pokemon. Conversion errors are gathered in errors and raised by check(), and that happens
     * before any level-up moves are applied. A RuntimeException from any step inside the try is
     * logged with its stack trace and turns into null, which team leaves out.
     */
    private static Pokemon createPokemon(PokemonSpec spec, String context) {
        String heldItem = availableItem(spec.heldItem(), context);
        try {
            // dark_3 and dark_5 keep their listed moves; all other teams get level-up movesets
            boolean fixedMoves = context.equals("dark_3") || context.equals("dark_5");
            // Moves other than those of the two fixed teams are passed as an empty set. The nature
            // goes through normalizeNature with a label such as "ghost_1a/bramblin", the same
            // label form that is later given to CIVLevelUpMovesets.
            PokemonModel model = new PokemonModel(spec.species(), spec.gender(), spec.level(),
                    CIVRCTPokemonModelUtils.normalizeNature(spec.nature(), context + "/" + spec.species()),
                    spec.ability(), fixedMoves ? spec.moves() : Set.of(), UNTRAINED_STATS,
                    UNTRAINED_STATS, false, heldItem, spec.aspects());
            RCTErrors<RCTException> errors = RCTErrors.create();
            // The converter records problems in errors instead of stopping, so check() must run
            // before the result is used. Otherwise a Pokemon with conversion errors could be
            // returned.
            Pokemon pokemon = CONVERTER.toTarget(model, errors);
            errors.check();
            if (!fixedMoves) {
                CIVLevelUpMovesets.apply(pokemon, context + "/" + spec.species());
            }
            // heal is the last step, after the moves are set, so each returned Pokemon starts its
            // battle fully healed.
            pokemon.heal();
            return pokemon;
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[GymMinionTeam] Invalid Pokemon {} for {}",
                    spec.species(), context, exception);
            return null;
        }
    }

    /**
     * Returns the registry id as text, or an empty string when no item is configured or the id is
     * not in the item registry. Names without a colon get the cobblemon namespace: "life_orb"
     * becomes "cobblemon:life_orb". Names with a colon are parsed as they are, and tryParse gives
     * null for text it cannot parse, which takes the warning path.
     */
    private static String availableItem(String configured, String context) {
        if (configured == null || configured.isBlank()) {
            return "";
        }

        ResourceLocation id = configured.contains(":")
                ? ResourceLocation.tryParse(configured)
                : ResourceLocation.fromNamespaceAndPath("cobblemon", configured);
        // An unknown item is logged as a warning and dropped, not raised as an error, so the
        // Pokemon is still built and stays on the team.
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            CIVCoreMod.LOGGER.warn("[GymMinionTeam] Skipping unavailable held item {} for {}",
                    configured, context);
            return "";
        }

        return id.toString();
    }

    /**
     * Short form of f with gender "MALE" and an empty aspect set.
     */
    private static PokemonSpec p(String species, int level, String nature, String ability, String heldItem,
                                 String... moves) {
        return f(species, level, nature, ability, heldItem, "MALE", Set.of(), moves);
    }

    /**
     * Turns the move arguments into a LinkedHashSet. This keeps the listed order and collapses a
     * repeated move name into a single entry. Gender and aspects are passed through as written.
     */
    private static PokemonSpec f(String species, int level, String nature, String ability, String heldItem,
                                 String gender, Set<String> aspects, String... moves) {
        return new PokemonSpec(species, gender, level, nature, ability, heldItem, new LinkedHashSet<>(Arrays.asList(moves)), aspects);
    }

    /**
     * The components are in a different order from the parameters of p and f, with gender second.
     * Keep this in mind when adding fields or calling the constructor directly.
     */
    private record PokemonSpec(String species, String gender, int level, String nature, String ability,
                               String heldItem, Set<String> moves, Set<String> aspects) {
    }
}
