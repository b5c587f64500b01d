/*
 * Picks the rival's Pokémon species from the starter a player chose, so the rival's line has a
 * type edge over it. Every player-facing lookup starts at getStarterSpeciesPath, which reads the
 * recorded starter from CIVPlayerDataManager and falls back to treecko when no known starter is
 * stored. The species tables are then keyed by that result. captureStarterIfAvailable fills the
 * record: it finds the Cobblemon starter by UUID in the party or PC, reduces its current species
 * to its family's base form and stores that base. Until a known starter is recorded, the lookups
 * report the treecko fallback and log a warning.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.player.GeneralPlayerData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stateless holder of static lookup tables and helpers; the private constructor keeps it from
 * being instantiated.
 */
public final class RivalStarterUtils {

    /**
     * Element of the Xiao Yao team; getXiaoYaoTeamType picks the element that beats the player's
     * starter.
     */
    public enum XiaoYaoTeamType {
        WATER,
        FIRE,
        GRASS
    }

    /**
     * Nine grass starters, one per generation, used only to choose the Xiao Yao team. Pikachu and
     * eevee belong to none of the three sets.
     */
    private static final Set<String> GRASS_STARTERS = Set.of(
            "bulbasaur", "chikorita", "treecko",
            "turtwig", "snivy", "chespin",
            "rowlet", "grookey", "sprigatito"
    );
    private static final Set<String> FIRE_STARTERS = Set.of(
            "charmander", "cyndaquil", "torchic",
            "chimchar", "tepig", "fennekin",
            "litten", "scorbunny", "fuecoco"
    );
    private static final Set<String> WATER_STARTERS = Set.of(
            "squirtle", "totodile", "mudkip",
            "piplup", "oshawott", "froakie",
            "popplio", "sobble", "quaxly"
    );

    /**
     * Keyed by the player's base starter; the value is the base starter of the type that beats it
     * in the same generation. For example, bulbasaur (grass) maps to charmander (fire), and
     * charmander maps to squirtle. Pikachu and eevee get mudkip and torchic. The key set also
     * serves as the list of starters accepted when reading or recording a player's choice.
     */
    private static final Map<String, String> STARTER_COUNTERS = Map.ofEntries(
            Map.entry("bulbasaur", "charmander"),
            Map.entry("charmander", "squirtle"),
            Map.entry("squirtle", "bulbasaur"),
            Map.entry("chikorita", "cyndaquil"),
            Map.entry("cyndaquil", "totodile"),
            Map.entry("totodile", "chikorita"),
            Map.entry("treecko", "torchic"),
            Map.entry("torchic", "mudkip"),
            Map.entry("mudkip", "treecko"),
            Map.entry("turtwig", "chimchar"),
            Map.entry("chimchar", "piplup"),
            Map.entry("piplup", "turtwig"),
            Map.entry("snivy", "tepig"),
            Map.entry("tepig", "oshawott"),
            Map.entry("oshawott", "snivy"),
            Map.entry("chespin", "fennekin"),
            Map.entry("fennekin", "froakie"),
            Map.entry("froakie", "chespin"),
            Map.entry("rowlet", "litten"),
            Map.entry("litten", "popplio"),
            Map.entry("popplio", "rowlet"),
            Map.entry("grookey", "scorbunny"),
            Map.entry("scorbunny", "sobble"),
            Map.entry("sobble", "grookey"),
            Map.entry("sprigatito", "fuecoco"),
            Map.entry("fuecoco", "quaxly"),
            Map.entry("quaxly", "sprigatito"),
            Map.entry("pikachu", "mudkip"),
            Map.entry("eevee", "torchic")
    );
    /**
     * Unlike FINAL_EVOLUTIONS, this table is keyed by the player's own starter and already holds
     * the counter's middle stage. For example, bulbasaur gives charmeleon, the middle stage of
     * charmander. Pikachu and eevee give the middle stages of mudkip and torchic.
     */
    private static final Map<String, String> MIDDLE_EVOLUTIONS = Map.ofEntries(
            Map.entry("bulbasaur", "charmeleon"),
            Map.entry("charmander", "wartortle"),
            Map.entry("squirtle", "ivysaur"),
            Map.entry("chikorita", "quilava"),
            Map.entry("cyndaquil", "croconaw"),
            Map.entry("totodile", "bayleef"),
            Map.entry("treecko", "combusken"),
            Map.entry("torchic", "marshtomp"),
            Map.entry("mudkip", "grovyle"),
            Map.entry("turtwig", "monferno"),
            Map.entry("chimchar", "prinplup"),
            Map.entry("piplup", "grotle"),
            Map.entry("snivy", "pignite"),
            Map.entry("tepig", "dewott"),
            Map.entry("oshawott", "servine"),
            Map.entry("chespin", "braixen"),
            Map.entry("fennekin", "frogadier"),
            Map.entry("froakie", "quilladin"),
            Map.entry("rowlet", "torracat"),
            Map.entry("litten", "brionne"),
            Map.entry("popplio", "dartrix"),
            Map.entry("grookey", "raboot"),
            Map.entry("scorbunny", "drizzile"),
            Map.entry("sobble", "thwackey"),
            Map.entry("sprigatito", "crocalor"),
            Map.entry("fuecoco", "quaxwell"),
            Map.entry("quaxly", "floragato"),
            Map.entry("pikachu", "marshtomp"),
            Map.entry("eevee", "combusken")
    );
    /**
     * Keyed by the counter starter rather than the player's, so it needs no pikachu or eevee
     * entries: their counters, mudkip and torchic, are keys here.
     */
    private static final Map<String, String> FINAL_EVOLUTIONS = Map.ofEntries(
            Map.entry("bulbasaur", "venusaur"),
            Map.entry("charmander", "charizard"),
            Map.entry("squirtle", "blastoise"),
            Map.entry("chikorita", "meganium"),
            Map.entry("cyndaquil", "typhlosion"),
            Map.entry("totodile", "feraligatr"),
            Map.entry("treecko", "sceptile"),
            Map.entry("torchic", "blaziken"),
            Map.entry("mudkip", "swampert"),
            Map.entry("turtwig", "torterra"),
            Map.entry("chimchar", "infernape"),
            Map.entry("piplup", "empoleon"),
            Map.entry("snivy", "serperior"),
            Map.entry("tepig", "emboar"),
            Map.entry("oshawott", "samurott"),
            Map.entry("chespin", "chesnaught"),
            Map.entry("fennekin", "delphox"),
            Map.entry("froakie", "greninja"),
            Map.entry("rowlet", "decidueye"),
            Map.entry("litten", "incineroar"),
            Map.entry("popplio", "primarina"),
            Map.entry("grookey", "rillaboom"),
            Map.entry("scorbunny", "cinderace"),
            Map.entry("sobble", "inteleon"),
            Map.entry("sprigatito", "meowscarada"),
            Map.entry("fuecoco", "skeledirge"),
            Map.entry("quaxly", "quaquaval")
    );
    /**
     * Maps every stage of each known family to its base form, so an evolved starter can be traced
     * back, e.g. charizard to charmander.
     */
    private static final Map<String, String> STARTER_BASE_SPECIES = createStarterBaseSpecies();

    private RivalStarterUtils() {}

    /**
     * Looks up the counter of the player's recorded starter; with the treecko fallback this gives
     * torchic.
     */
    public static String getCounterStarterSpeciesPath(ServerPlayer player) {
        return STARTER_COUNTERS.getOrDefault(getStarterSpeciesPath(player), "torchic");
    }

    /**
     * Two lookups: the player's starter to its counter, then the counter to its final form. For
     * example, piplup gives turtwig and then torterra.
     */
    public static String getCounterStarterFinalEvolutionSpeciesPath(ServerPlayer player) {
        String counter = getCounterStarterSpeciesPath(player);
        return FINAL_EVOLUTIONS.getOrDefault(counter, "blaziken");
    }

    /**
     * A single lookup, because MIDDLE_EVOLUTIONS is already keyed by the player's starter; mudkip
     * gives grovyle.
     */
    public static String getCounterStarterMiddleEvolutionSpeciesPath(ServerPlayer player) {
        return MIDDLE_EVOLUTIONS.getOrDefault(getStarterSpeciesPath(player), "combusken");
    }

    public static int getStarterGeneration(ServerPlayer player) {
        return starterGeneration(getStarterSpeciesPath(player));
    }

    /**
     * Accepts any species path, not only a player's record, and matches exact base names only, so
     * evolved forms such as charizard are not recognised.
     */
    public static int starterGeneration(String starter) {
        return switch (starter) {
            case "bulbasaur", "charmander", "squirtle" -> 1;
            case "chikorita", "cyndaquil", "totodile" -> 2;
            case "treecko", "torchic", "mudkip" -> 3;
            case "turtwig", "chimchar", "piplup" -> 4;
            case "snivy", "tepig", "oshawott" -> 5;
            case "chespin", "fennekin", "froakie" -> 6;
            case "rowlet", "litten", "popplio" -> 7;
            case "grookey", "scorbunny", "sobble" -> 8;
            case "sprigatito", "fuecoco", "quaxly" -> 9;
            // Pikachu, eevee and every other name give -1, which marks a species outside the nine
            // starter trios.
            default -> -1;
        };
    }

    /**
     * Returns the element that beats the player's starter, in line with the counter table: grass
     * gives FIRE, fire gives WATER and water gives GRASS. The treecko fallback is in the grass
     * set, so it gives FIRE.
     */
    public static XiaoYaoTeamType getXiaoYaoTeamType(ServerPlayer player) {
        String starter = getStarterSpeciesPath(player);
        if (GRASS_STARTERS.contains(starter)) {
            return XiaoYaoTeamType.FIRE;
        }
        if (FIRE_STARTERS.contains(starter)) {
            return XiaoYaoTeamType.WATER;
        }
        if (WATER_STARTERS.contains(starter)) {
            return XiaoYaoTeamType.GRASS;
        }
        // Only pikachu and eevee can reach this line. getStarterSpeciesPath always returns a
        // counter-table key, and the three sets hold the other 27 keys.
        CIVCoreMod.LOGGER.warn("[RivalStarter] Starter {} has no elemental route; using fire Xiao Yao team", starter);
        return XiaoYaoTeamType.FIRE;
    }

    /**
     * Always returns a key of STARTER_COUNTERS, so every table keyed by the player's starter finds
     * an entry.
     */
    public static String getStarterSpeciesPath(ServerPlayer player) {
        String recorded = CIVPlayerDataManager.starterSpeciesPath.get(player);
        // A recorded value that is not a known base starter, such as an evolved form, is treated
        // as missing.
        if (STARTER_COUNTERS.containsKey(recorded)) {
            return recorded;
        }

        // Runs on every call while no valid record exists, so repeated lookups repeat the warning.
        CIVCoreMod.LOGGER.warn("[RivalStarter] No recorded starter found for {}; using treecko fallback",
                player.getName().getString());
        return "treecko";
    }

    /**
     * Returns true once a valid starter is recorded, either earlier or by this call. Returns false
     * when Cobblemon reports no starter, or when it cannot be found or mapped; a false result
     * leaves the record untouched, so the call can be repeated later.
     */
    public static boolean captureStarterIfAvailable(ServerPlayer player) {
        // An existing valid record returns at once, so this method never replaces a starter that
        // is already recorded.
        if (STARTER_COUNTERS.containsKey(CIVPlayerDataManager.starterSpeciesPath.get(player))) {
            return true;
        }

        GeneralPlayerData data = Cobblemon.INSTANCE.getPlayerDataManager().getGenericData(player);
        // Both checks are needed: the player may not have chosen a starter yet, and findByUuid
        // calls equals on the UUID, so it must be non-null.
        if (!data.getStarterSelected() || data.getStarterUUID() == null) {
            return false;
        }

        Pokemon starter = findByUuid(player, data.getStarterUUID());
        if (starter == null) {
            return false;
        }
        // Reduces the current form to its base: a starter that evolved into jolteon is stored as
        // eevee, and a raichu as pikachu.
        String base = starterBaseSpecies(starter);
        // Species outside the registered families map to themselves and fail this check, so they
        // are never recorded.
        if (!STARTER_COUNTERS.containsKey(base)) {
            return false;
        }
        CIVPlayerDataManager.starterSpeciesPath.put(player, base);
        CIVCoreMod.LOGGER.info("[RivalStarter] Captured {} as {}'s permanent starter family", base, player.getName().getString());
        return true;
    }

    /**
     * Searches the party before the PC and returns the first Pokémon whose UUID matches, or null
     * when neither holds it.
     */
    private static Pokemon findByUuid(ServerPlayer player, UUID starterId) {
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (starterId.equals(pokemon.getUuid())) return pokemon;
        }
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getPC(player)) {
            if (starterId.equals(pokemon.getUuid())) return pokemon;
        }
        return null;
    }

    /**
     * Uses only the path of the species identifier, without its namespace, to match the bare names
     * used as table keys.
     */
    private static String starterBaseSpecies(Pokemon pokemon) {
        String currentSpecies = pokemon.getSpecies().getResourceIdentifier().getPath();
        return STARTER_BASE_SPECIES.getOrDefault(currentSpecies, currentSpecies);
    }

    /**
     * Builds the alias table once, when the class loads; Map.copyOf makes the result unmodifiable.
     */
    private static Map<String, String> createStarterBaseSpecies() {
        Map<String, String> aliases = new HashMap<>();
        registerFamily(aliases, "bulbasaur", "ivysaur", "venusaur");
        registerFamily(aliases, "charmander", "charmeleon", "charizard");
        registerFamily(aliases, "squirtle", "wartortle", "blastoise");
        registerFamily(aliases, "chikorita", "bayleef", "meganium");
        registerFamily(aliases, "cyndaquil", "quilava", "typhlosion");
        registerFamily(aliases, "totodile", "croconaw", "feraligatr");
        registerFamily(aliases, "treecko", "grovyle", "sceptile");
        registerFamily(aliases, "torchic", "combusken", "blaziken");
        registerFamily(aliases, "mudkip", "marshtomp", "swampert");
        registerFamily(aliases, "turtwig", "grotle", "torterra");
        registerFamily(aliases, "chimchar", "monferno", "infernape");
        registerFamily(aliases, "piplup", "prinplup", "empoleon");
        registerFamily(aliases, "snivy", "servine", "serperior");
        registerFamily(aliases, "tepig", "pignite", "emboar");
        registerFamily(aliases, "oshawott", "dewott", "samurott");
        registerFamily(aliases, "chespin", "quilladin", "chesnaught");
        registerFamily(aliases, "fennekin", "braixen", "delphox");
        registerFamily(aliases, "froakie", "frogadier", "greninja");
        registerFamily(aliases, "rowlet", "dartrix", "decidueye");
        registerFamily(aliases, "litten", "torracat", "incineroar");
        registerFamily(aliases, "popplio", "brionne", "primarina");
        registerFamily(aliases, "grookey", "thwackey", "rillaboom");
        registerFamily(aliases, "scorbunny", "raboot", "cinderace");
        registerFamily(aliases, "sobble", "drizzile", "inteleon");
        registerFamily(aliases, "sprigatito", "floragato", "meowscarada");
        registerFamily(aliases, "fuecoco", "crocalor", "skeledirge");
        registerFamily(aliases, "quaxly", "quaxwell", "quaquaval");
        registerFamily(aliases, "pikachu", "pichu", "raichu");
        // Eevee has eight final forms and no middle stage, so all of them are listed as aliases of
        // eevee.
        registerFamily(aliases, "eevee", "vaporeon", "jolteon", "flareon", "espeon", "umbreon", "leafeon", "glaceon", "sylveon");
        return Map.copyOf(aliases);
    }

    /**
     * Maps the base to itself and each listed stage to the base. A name listed in two families
     * would keep the later base, because put overwrites.
     */
    private static void registerFamily(Map<String, String> aliases, String base, String... family) {
        aliases.put(base, base);
        for (String species : family) {
            aliases.put(species, base);
        }
    }
}
