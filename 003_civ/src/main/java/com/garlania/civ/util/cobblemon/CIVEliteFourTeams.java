/*
 * Builds the fixed Cobblemon teams for the chapter ten battles: four type-themed elite teams and
 * their hard variants, a champion and hard champion, three shadow elite teams, a grunt team, a
 * Merlin team, and one-Pokemon Reshiram and Zekrom teams. Each team method describes its members
 * as PokemonSpec records through the pokemon and hardPokemon overloads, and team() turns them into
 * Pokemon through create(), which fills a PokemonModel and converts it with the shared converter.
 * If any member fails to build, the whole team comes back empty, and validateAll relies on that to
 * detect broken data by checking team sizes. The forDifficulty and champion(ServerPlayer) methods
 * pick a hard variant only when the difficulty service reports hard mode. Every call builds new
 * Pokemon objects, so no team instance is shared between callers.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.errors.RCTErrors;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.models.converter.PokemonModelConverter;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.integration.rct.CIVDifficultyService;
import com.garlania.civ.integration.rct.CIVRCTPokemonModelUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder for team factories. Each public team method rebuilds its Pokemon on every
 * call instead of caching them, so callers can change or battle with the result without affecting
 * later calls.
 */
public final class CIVEliteFourTeams {

    /**
     * One converter instance is reused by every create() call. A new RCTErrors collector is made
     * for each conversion, so no errors carry over from one Pokemon to the next.
     */
    private static final PokemonModelConverter CONVERTER = new PokemonModelConverter();

    /**
     * Private so the class cannot be instantiated; all access goes through the static methods.
     */
    private CIVEliteFourTeams() {
    }

    /**
     * Builds every fixed team once and reports whether each has its expected size. It returns true
     * and logs at info level only if all fifteen six-member teams and both legendary teams pass;
     * otherwise it logs one error without naming the failing team. The per-member causes are
     * logged by create() and fixedMoveTeam().
     */
    public static boolean validateAll() {
        // rival() and partner() are left out because they need a player, and reshiram() and
        // zekrom() are left out because they hold one Pokemon, not six. Each builder here runs its
        // full conversion, and the resulting Pokemon are discarded after the check.
        var teams = List.of(steel(), dragon(), psychic(), flying(), hardSteel(), hardDragon(), hardPsychic(), hardFlying(), merlin(), champion(), hardChampion(), shadowEliteOne(), shadowEliteTwo(), shadowEliteThree(), lostCastleShadowGrunt());
        // A size check is enough because team(), simpleTeam() and fixedMoveTeam() return an empty
        // list instead of a partial one when any member fails. For example, one bad move name in
        // steel() gives size 0 and fails the whole check.
        var valid = teams.stream().allMatch(team -> team.size() == 6) && reshiram().size() == 1 && zekrom().size() == 1;
        if (valid) {
            CIVCoreMod.LOGGER.info("[EliteFourTeam] Validated Elite Four, Shadow Team, and chapter-ten boss teams");
        } else {
            CIVCoreMod.LOGGER.error("[EliteFourTeam] One or more chapter-ten teams failed validation");
        }
        return valid;
    }

    /**
     * Normal-mode steel team, all at level 75. In this normal-mode data, the trailing boolean pair
     * means (shiny, gmax): lucario gets (true, false) and so is shiny, and corviknight gets
     * (false, true) and so is flagged for Gigantamax.
     */
    public static List<Pokemon> steel() {
        return team("Elite Four/Steel",
                pokemon("magnezone", 75, "modest", "sturdy", "light_clay", moves("lightscreen", "reflect", "flashcannon", "voltswitch"), stats(31, 0, 31, 31, 31, 31), stats(252, 252, 4, 0, 0, 0)),
                pokemon("lucario", 75, "jolly", "adaptability", "mega_showdown:lucarionite", moves("closecombat", "meteormash", "extremespeed", "rockslide"), stats(31, 31, 31, 31, 31, 31), stats(0, 252, 4, 0, 0, 252), true, false),
                pokemon("celesteela", 75, "modest", "beastboost", "power_herb", moves("meteorbeam", "flashcannon", "flamethrower", "solarbeam"), stats(31, 0, 31, 31, 31, 31), stats(252, 0, 0, 252, 4, 0)),
                pokemon("ironcrown", "GENDERLESS", 75, "timid", "quarkdrive", "mega_showdown:booster_energy", moves("tachyoncutter", "voltswitch", "expandingforce", "focusblast"), stats(31, 0, 31, 31, 31, 31), stats(0, 0, 4, 252, 0, 252)),
                pokemon("corviknight", 75, "careful", "mirrorarmor", "leftovers", moves("ironhead", "irondefense", "bodypress", "bravebird"), stats(31, 31, 31, 31, 31, 31), stats(252, 0, 252, 0, 4, 0), false, true),
                pokemon("scizor", 75, "adamant", "technician", "life_orb", moves("bulletpunch", "swordsdance", "closecombat", "bugbite"), stats(31, 31, 31, 31, 31, 31), stats(252, 252, 0, 0, 4, 0)));
    }

    /**
     * Normal-mode dragon team at level 75. Garchomp passes a null held item and kommoo a null
     * nature; both values go straight to the normalize helpers in create().
     */
    public static List<Pokemon> dragon() {
        return team("Elite Four/Dragon",
                pokemon("noivern", 75, "timid", "infiltrator", "focus_sash", moves("tailwind", "boomburst", "hurricane", "dracometeor"), stats(31, 0, 31, 31, 31, 31), stats(0, 0, 4, 252, 0, 252)),
                pokemon("haxorus", 75, "adamant", "moldbreaker", "life_orb", moves("firstimpression", "dragondance", "outrage", "closecombat"), stats(31, 31, 31, 31, 31, 31), stats(0, 252, 0, 0, 4, 252)),
                pokemon("dragapult", 75, "timid", "clearbody", "muscle_band", moves("dragondarts", "dragondance", "phantomforce", "uturn"), stats(31, 31, 31, 31, 31, 31), stats(0, 252, 0, 0, 0, 252)),
                pokemon("walkingwake", 75, "timid", "protosynthesis", "mega_showdown:booster_energy", moves("hydrosteam", "flamethrower", "dragonpulse", "hurricane"), stats(31, 0, 31, 31, 31, 31), stats(0, 0, 4, 252, 0, 252)),
                pokemon("garchomp", 75, "jolly", "roughskin", null, moves("earthquake", "outrage", "crunch", "stoneedge"), stats(31, 31, 31, 31, 31, 31), stats(0, 252, 0, 0, 0, 252), false, true),
                pokemon("kommoo", 75, null, "bulletproof", "mega_showdown:kommonium_z", moves("outrage", "closecombat", "clangingscales", "drainpunch"), stats(31, 31, 31, 31, 31, 31), stats(0, 252, 168, 0, 88, 0)));
    }

    /**
     * Normal-mode psychic team at level 75. Delphox is built shiny and hatterene with the
     * Gigantamax flag, through the trailing (shiny, gmax) pair.
     */
    public static List<Pokemon> psychic() {
        return team("Elite Four/Psychic",
                pokemon("solrock", 75, "adamant", "levitate", "focus_sash", moves("flareblitz", "earthquake", "rockslide", "stealthrock"), stats(31, 31, 31, 31, 31, 31), stats(252, 252, 4, 0, 0, 0)),
                pokemon("lunatone", 75, "modest", "levitate", "power_herb", moves("meteorbeam", "earthpower", "psychic", "icebeam"), stats(31, 31, 31, 31, 31, 31), stats(252, 0, 0, 252, 4, 0)),
                pokemon("delphox", 75, "modest", "magician", "mega_showdown:delphoxite", moves("fireblast", "expandingforce", "dazzlinggleam", "focusblast"), stats(31, 0, 31, 31, 31, 31), stats(0, 0, 0, 252, 0, 252), true, false),
                pokemon("hatterene", 75, "bold", "magicbounce", "leftovers", moves("dazzlinggleam", "expandingforce", "darkpulse", "hyperbeam"), stats(31, 0, 31, 31, 31, 31), stats(252, 0, 252, 0, 0, 4), false, true),
                pokemon("metagross", 75, "adamant", "clearbody", "assault_vest", moves("bulletpunch", "earthquake", "psychicfangs", "hammerarm"), stats(31, 31, 31, 31, 31, 31), stats(252, 252, 0, 0, 4, 0)),
                pokemon("armarouge", 75, "modest", "flashfire", "choice_scarf", moves("expandingforce", "armorcannon", "energyball", "aurasphere"), stats(31, 0, 31, 31, 31, 31), stats(0, 0, 0, 252, 0, 252)));
    }

    /**
     * Normal-mode flying team at level 75. Salamence is built shiny and charizard with the
     * Gigantamax flag.
     */
    public static List<Pokemon> flying() {
        return team("Elite Four/Flying",
                pokemon("crobat", 75, "jolly", "infiltrator", "focus_sash", moves("tailwind", "uturn", "raindance", "poisonfang"), stats(31, 31, 31, 31, 31, 31), stats(0, 252, 0, 0, 4, 252)),
                pokemon("gyarados", 75, "jolly", "moxie", "muscle_band", moves("waterfall", "earthquake", "dragondance", "outrage"), stats(31, 31, 31, 31, 31, 31), stats(0, 252, 0, 0, 0, 252)),
                pokemon("salamence", 75, "adamant", "intimidate", "mega_showdown:salamencite", moves("doubleedge", "earthquake", "dragondance", "outrage"), stats(31, 31, 31, 31, 31, 31), stats(0, 252, 0, 0, 0, 252), true, false),
                pokemon("togekiss", 75, "bold", "serenegrace", "sitrus_berry", moves("airslash", "aurasphere", "dazzlinggleam", "fireblast"), stats(31, 0, 31, 31, 31, 31), stats(252, 0, 0, 252, 0, 0)),
                pokemon("gliscor", 75, "jolly", "poisonheal", "toxic_orb", moves("earthquake", "fling", "knockoff", "tailwind"), stats(31, 31, 31, 31, 31, 31), stats(252, 252, 0, 0, 0, 0)),
                pokemon("charizard", 75, "timid", "solarpower", "life_orb", moves("heatwave", "scorchingsands", "focusblast", "hyperbeam"), stats(31, 0, 31, 31, 31, 31), stats(0, 0, 0, 252, 0, 252), false, true));
    }

    /**
     * Hard steel team. Unlike the normal team, every member gets 31 in all IVs through
     * hardPokemon, one of the fixed EV presets, and a level from 76 to 80. The single trailing
     * true on corviknight is the gmax flag, because hardPokemon always passes shiny as false.
     */
    public static List<Pokemon> hardSteel() {
        return team("Hard Elite Four/Steel",
                hardPokemon("magnezone", "GENDERLESS", 76, "modest", "sturdy", "light_clay", moves("lightscreen", "reflect", "flashcannon", "voltswitch"), hpSpecialAttackEvs()),
                hardPokemon("lucario", 80, "jolly", "adaptability", "mega_showdown:lucarionite", moves("closecombat", "meteormash", "extremespeed", "rockslide"), attackSpeedEvs()),
                hardPokemon("celesteela", "GENDERLESS", 78, "modest", "beastboost", "power_herb", moves("meteorbeam", "flashcannon", "flamethrower", "solarbeam"), hpSpecialAttackEvs()),
                hardPokemon("ironcrown", "GENDERLESS", 78, "timid", "quarkdrive", "mega_showdown:booster_energy", moves("tachyoncutter", "voltswitch", "expandingforce", "focusblast"), specialAttackSpeedEvs()),
                hardPokemon("corviknight", 80, "careful", "mirrorarmor", "leftovers", moves("ironhead", "irondefense", "bodypress", "bravebird"), hpDefenceEvs(), true),
                hardPokemon("scizor", 76, "adamant", "technician", "life_orb", moves("bulletpunch", "swordsdance", "closecombat", "bugbite"), attackDefenceEvs()));
    }

    /**
     * Hard psychic team at levels 76 to 80, with hatterene flagged for Gigantamax. Members without
     * a gender argument default to "MALE" through the shorter overloads.
     */
    public static List<Pokemon> hardPsychic() {
        return team("Hard Elite Four/Psychic",
                hardPokemon("solrock", "GENDERLESS", 76, "adamant", "levitate", "focus_sash", moves("flareblitz", "earthquake", "rockslide", "stealthrock"), hpAttackEvs()),
                hardPokemon("lunatone", "GENDERLESS", 76, "modest", "levitate", "power_herb", moves("meteorbeam", "earthpower", "psychic", "icebeam"), hpSpecialAttackEvs()),
                hardPokemon("delphox", 80, "modest", "magician", "mega_showdown:delphoxite", moves("fireblast", "expandingforce", "dazzlinggleam", "focusblast"), specialAttackSpeedEvs()),
                hardPokemon("hatterene", "FEMALE", 80, "bold", "magicbounce", "leftovers", moves("dazzlinggleam", "expandingforce", "darkpulse", "hyperbeam"), hpSpecialAttackEvs(), true),
                hardPokemon("metagross", "GENDERLESS", 78, "adamant", "clearbody", "assault_vest", moves("bulletpunch", "earthquake", "psychicfangs", "hammerarm"), hpAttackEvs()),
                hardPokemon("armarouge", 78, "modest", "flashfire", "choice_scarf", moves("expandingforce", "armorcannon", "energyball", "aurasphere"), hpSpecialAttackEvs()));
    }

    /**
     * Hard flying team at levels 75 to 80, with charizard flagged for Gigantamax.
     */
    public static List<Pokemon> hardFlying() {
        return team("Hard Elite Four/Flying",
                hardPokemon("crobat", 75, "jolly", "infiltrator", "focus_sash", moves("tailwind", "uturn", "raindance", "poisonfang"), attackSpeedEvs()),
                hardPokemon("gyarados", 78, "jolly", "moxie", "muscle_band", moves("waterfall", "earthquake", "dragondance", "outrage"), attackSpeedEvs()),
                hardPokemon("salamence", 80, "adamant", "intimidate", "mega_showdown:salamencite", moves("doubleedge", "earthquake", "dragondance", "outrage"), attackSpeedEvs()),
                hardPokemon("togekiss", 78, "bold", "serenegrace", "sitrus_berry", moves("airslash", "aurasphere", "dazzlinggleam", "fireblast"), hpSpecialAttackEvs()),
                hardPokemon("gliscor", 78, "jolly", "poisonheal", "toxic_orb", moves("earthquake", "fling", "knockoff", "tailwind"), hpAttackEvs()),
                hardPokemon("charizard", 80, "timid", "solarpower", "life_orb", moves("heatwave", "scorchingsands", "focusblast", "hyperbeam"), specialAttackSpeedEvs(), true));
    }

    /**
     * Hard dragon team at levels 78 to 80. Unlike the normal dragon team, garchomp holds an item
     * and kommoo has an explicit nature.
     */
    public static List<Pokemon> hardDragon() {
        return team("Hard Elite Four/Dragon",
                hardPokemon("noivern", 78, "timid", "infiltrator", "focus_sash", moves("tailwind", "boomburst", "hurricane", "dracometeor"), specialAttackSpeedEvs()),
                hardPokemon("haxorus", 78, "adamant", "moldbreaker", "life_orb", moves("firstimpression", "dragondance", "outrage", "closecombat"), attackSpeedEvs()),
                hardPokemon("dragapult", 80, "timid", "clearbody", "muscle_band", moves("dragondarts", "dragondance", "phantomforce", "uturn"), attackSpeedEvs()),
                hardPokemon("walkingwake", "GENDERLESS", 80, "timid", "protosynthesis", "mega_showdown:booster_energy", moves("hydrosteam", "flamethrower", "dragonpulse", "hurricane"), specialAttackSpeedEvs()),
                hardPokemon("garchomp", 80, "jolly", "roughskin", "rocky_helmet", moves("earthquake", "outrage", "crunch", "stoneedge"), attackSpeedEvs(), true),
                hardPokemon("kommoo", 80, "adamant", "bulletproof", "mega_showdown:kommonium_z", moves("outrage", "closecombat", "clangingscales", "drainpunch"), hpAttackEvs()));
    }

    /**
     * Picks the team an elite battle should use for this player. Outside hard mode it returns
     * normalTeam unchanged. In hard mode the elite key must exactly match a lowercase name such as
     * "steel"; any other key, for example "Steel" or "ghost", also falls back to normalTeam.
     */
    public static List<Pokemon> forDifficulty(ServerPlayer player, String elite, List<Pokemon> normalTeam) {
        if (!CIVDifficultyService.isHard(player)) {
            return normalTeam;
        }
        return switch (elite) {
            // A hard team is built fresh here, so the already built normalTeam argument goes
            // unused on these paths.
            case "steel" -> hardSteel();
            case "psychic" -> hardPsychic();
            case "flying" -> hardFlying();
            case "dragon" -> hardDragon();
            default -> normalTeam;
        };
    }

    /**
     * Delegates to the shared rival team builder; this class adds nothing to that team.
     */
    public static List<Pokemon> rival(ServerPlayer player) {
        return CIVXiaoYaoTeams.chapterTenRival(player);
    }

    /**
     * Delegates to the shared partner team builder, like rival().
     */
    public static List<Pokemon> partner(ServerPlayer player) {
        return CIVXiaoYaoTeams.chapterTenPartner(player);
    }

    /**
     * One-Pokemon Reshiram team with four fixed moves at level 80. The IVs and EVs are set
     * afterwards, directly on the converted Pokemon, because fixedMoveTeam takes no stat spreads.
     */
    public static List<Pokemon> reshiram() {
        List<Pokemon> team = fixedMoveTeam("Chapter 10/Reshiram", 80, "reshiram", "blueflare", "solarbeam", "earthpower", "dracometeor");
        // An empty list means creation or a move lookup failed and has already been logged; it is
        // returned as is, so validateAll sees size 0.
        if (team.isEmpty()) {
            return team;
        }
        Pokemon reshiram = team.getFirst();
        // All six IVs are set to 31 one by one, since there is no StatsModel on this path.
        reshiram.setIV(Stats.HP, 31);
        reshiram.setIV(Stats.ATTACK, 31);
        reshiram.setIV(Stats.DEFENCE, 31);
        reshiram.setIV(Stats.SPECIAL_ATTACK, 31);
        reshiram.setIV(Stats.SPECIAL_DEFENCE, 31);
        reshiram.setIV(Stats.SPEED, 31);
        // EVs become 4 HP, 252 special attack and 252 speed, 508 in total. Every other stat is set
        // to 0 explicitly rather than left at whatever value creation gave it.
        reshiram.setEV(Stats.HP, 4);
        reshiram.setEV(Stats.ATTACK, 0);
        reshiram.setEV(Stats.DEFENCE, 0);
        reshiram.setEV(Stats.SPECIAL_ATTACK, 252);
        reshiram.setEV(Stats.SPECIAL_DEFENCE, 0);
        reshiram.setEV(Stats.SPEED, 252);
        // Heals after the stat changes, so current HP is refilled once the new IVs and EVs are in
        // place.
        reshiram.heal();
        return team;
    }

    /**
     * Zekrom gets its four fixed moves but, unlike reshiram(), keeps whatever IVs and EVs
     * CIVStoryTrainerTeams.create gave it.
     */
    public static List<Pokemon> zekrom() {
        return fixedMoveTeam("Chapter 10/Zekrom", 80, "zekrom", "dragondance", "dragonclaw", "boltstrike", "flashcannon");
    }

    /**
     * Merlin's level 80 team. The overloads are chosen by argument shape: zarude passes a gender
     * and goes through the gendered nine-argument overload, while grimmsnarl's trailing (false,
     * true) gives it the Gigantamax flag.
     */
    public static List<Pokemon> merlin() {
        return team("Chapter 10/Merlin",
                pokemon("zarude", "GENDERLESS", 80, "jolly", "leafguard", "miracle_seed", moves("junglehealing", "powerwhip", "knockoff", "uturn"), stats(31, 31, 31, 31, 31, 31), stats(6, 252, 0, 0, 0, 252)),
                pokemon("houndoom", 80, "timid", "earlybird", "mega_showdown:houndoominite", moves("heatwave", "darkpulse", "solarbeam", "protect"), stats(31, 0, 31, 31, 31, 31), stats(6, 0, 0, 252, 0, 252)),
                pokemon("grimmsnarl", 80, "careful", "prankster", "light_clay", moves("lightscreen", "reflect", "spiritbreak", "faketears"), stats(31, 31, 31, 31, 31, 31), stats(252, 0, 0, 0, 116, 0), false, true),
                pokemon("scolipede", 80, "adamant", "speedboost", "life_orb", moves("steamroller", "megahorn", "earthquake", "swordsdance"), stats(31, 31, 31, 31, 31, 31), stats(6, 252, 0, 0, 0, 252)),
                pokemon("hydreigon", 80, "timid", "levitate", "choice_specs", moves("dracometeor", "darkpulse", "earthpower", "fireblast"), stats(31, 0, 31, 31, 31, 31), stats(6, 0, 0, 252, 0, 252)),
                pokemon("pecharunt", 80, "bold", "poisonpuppeteer", "black_sludge", moves("malignantchain", "shadowball", "nastyplot", "recover"), stats(31, 0, 31, 31, 31, 31), stats(252, 0, 252, 0, 6, 0)));
    }

    /**
     * Normal-mode champion team at level 80. Several members have IVs of 0 in their unused stats,
     * for example zapdos with 31, 31, 31, 0, 0, 31. Silvally is built shiny.
     */
    public static List<Pokemon> champion() {
        return team("Chapter 10/Champion",
                pokemon("zapdos", "GENDERLESS", 80, "timid", "static", "sitrus_berry", moves("thunderbolt", "tailwind", "airslash", "heatwave"), stats(31, 31, 31, 0, 0, 31), stats(0, 252, 0, 0, 0, 252)),
                pokemon("gallade", 80, "jolly", "justified", "mega_showdown:galladite", moves("closecombat", "earthquake", "leafblade", "aquacutter"), stats(31, 31, 31, 0, 0, 31), stats(0, 252, 4, 0, 0, 252)),
                pokemon("porygon2", "GENDERLESS", 80, "modest", "analytic", "eviolite", moves("thunderbolt", "triattack", "psychic", "shadowball"), stats(31, 0, 31, 31, 31, 0), stats(252, 0, 0, 252, 4, 0)),
                pokemon("silvally", "GENDERLESS", 80, "jolly", "rkssystem", "life_orb", moves("multiattack", "uturn", "crunch", "dragonclaw"), stats(31, 31, 31, 0, 0, 31), stats(0, 252, 4, 0, 0, 252), false, true),
                pokemon("snorlax", 80, "careful", "thickfat", "leftovers", moves("rest", "sleeptalk", "bodyslam", "earthquake"), stats(31, 31, 31, 0, 31, 0), stats(252, 88, 168, 0, 0, 0)),
                pokemon("dragonite", 80, "jolly", "multiscale", "weakness_policy", moves("dragondance", "extremespeed", "earthquake", "dragonclaw"), stats(31, 31, 31, 0, 0, 31), stats(0, 252, 4, 0, 0, 252)));
    }

    /**
     * Champion team chosen by the player's difficulty; unlike forDifficulty, the caller does not
     * need to pass a normal team.
     */
    public static List<Pokemon> champion(ServerPlayer player) {
        return CIVDifficultyService.isHard(player) ? hardChampion() : champion();
    }

    /**
     * Hard champion team at levels 84 to 86, all with full IVs from hardPokemon. Ironvaliant is
     * the only member with the Gigantamax flag.
     */
    public static List<Pokemon> hardChampion() {
        return team("Hard Chapter 10/Champion",
                hardPokemon("dragonite", 84, "jolly", "multiscale", "weakness_policy", moves("tailwind", "extremespeed", "dragondance", "outrage"), attackSpeedEvs()),
                hardPokemon("ironvaliant", "GENDERLESS", 86, "adamant", "quarkdrive", "mega_showdown:booster_energy", moves("closecombat", "shadowsneak", "knockoff", "icepunch"), attackSpeedEvs(), true),
                hardPokemon("jirachi", "GENDERLESS", 85, "jolly", "serenegrace", "kings_rock", moves("ironhead", "uturn", "wish", "protect"), attackSpeedEvs()),
                hardPokemon("kangaskhan", "FEMALE", 86, "jolly", "scrappy", "mega_showdown:kangaskhanite", moves("fakeout", "suckerpunch", "doubleedge", "poweruppunch"), hpAttackEvs()),
                hardPokemon("genesect", "GENDERLESS", 85, "modest", "download", "choice_scarf", moves("technoblast", "bugbuzz", "thunderbolt", "icebeam"), specialAttackSpeedEvs()),
                hardPokemon("silvally", "GENDERLESS", 86, "jolly", "rkssystem", "life_orb", moves("partingshot", "multiattack", "earthquake", "crunch"), attackSpeedEvs()));
    }

    /**
     * First shadow elite team at levels 65 to 70, using the normal pokemon overloads with
     * hand-written IV and EV spreads.
     */
    public static List<Pokemon> shadowEliteOne() {
        return team("Chapter 10/Shadow Elite 1",
                pokemon("fearow", 65, "jolly", "sniper", "focus_sash", moves("tailwind", "skyattack", "drillrun", "uturn"), stats(31, 31, 0, 0, 31, 31), stats(252, 4, 0, 0, 0, 252)),
                pokemon("shiftry", 65, "jolly", "windrider", "life_orb", moves("suckerpunch", "leafblade", "fakeout", "knockoff"), stats(31, 31, 0, 0, 0, 31), stats(252, 252, 0, 0, 4, 0)),
                pokemon("tentacruel", 68, "timid", "liquidooze", "black_sludge", moves("toxicspikes", "scald", "sludgewave", "gigadrain"), stats(31, 0, 31, 0, 0, 31), stats(252, 0, 4, 0, 0, 252)),
                pokemon("scrafty", 70, "adamant", "intimidate", "mega_showdown:scraftinite", moves("poisonjab", "headsmash", "highjumpkick", "crunch"), stats(31, 31, 31, 0, 31, 0), stats(252, 252, 4, 0, 0, 0)),
                pokemon("nidoking", 68, "timid", "sheerforce", "choice_scarf", moves("earthpower", "sludgewave", "thunderbolt", "fireblast"), stats(31, 0, 31, 31, 0, 31), stats(252, 0, 0, 252, 0, 4)),
                pokemon("dhelmise", "GENDERLESS", 68, "adamant", "steelworker", "assault_vest", moves("powerwhip", "earthquake", "anchorshot", "shadowclaw"), stats(31, 31, 31, 0, 31, 0), stats(252, 252, 0, 0, 4, 0)));
    }

    /**
     * Second shadow elite team at levels 65 to 70. Exploud uses a quiet nature with special-attack
     * EVs.
     */
    public static List<Pokemon> shadowEliteTwo() {
        return team("Chapter 10/Shadow Elite 2",
                pokemon("skuntank", 65, "impish", "aftermath", "assault_vest", moves("toxic", "suckerpunch", "toxicspikes", "poisonjab"), stats(31, 31, 31, 0, 0, 0), stats(252, 0, 252, 0, 4, 0)),
                pokemon("banette", 70, "adamant", "frisk", "mega_showdown:banettite", moves("willowisp", "knockoff", "suckerpunch", "shadowclaw"), stats(31, 31, 31, 0, 31, 0), stats(252, 252, 4, 0, 0, 0)),
                pokemon("krookodile", 68, "jolly", "intimidate", "choice_scarf", moves("earthquake", "gunkshot", "knockoff", "closecombat"), stats(31, 31, 0, 0, 31, 31), stats(0, 252, 0, 0, 4, 252)),
                pokemon("crobat", 68, "jolly", "infiltrator", "heavy_duty_boots", moves("tailwind", "poisonfang", "uturn", "bravebird"), stats(31, 31, 0, 0, 31, 31), stats(0, 252, 4, 0, 0, 252)),
                pokemon("toxicroak", 65, "jolly", "poisontouch", "focus_sash", moves("poisonjab", "drainpunch", "knockoff", "icepunch"), stats(31, 31, 0, 0, 0, 31), stats(252, 4, 0, 0, 0, 252)),
                pokemon("exploud", 68, "quiet", "scrappy", "life_orb", moves("boomburst", "earthquake", "fireblast", "hydropump"), stats(31, 0, 31, 31, 31, 0), stats(252, 0, 88, 168, 0, 0)));
    }

    /**
     * Third shadow elite team. Muk passes "alolan" as a trailing string, which goes to the varargs
     * aspects overload and becomes its aspect set.
     */
    public static List<Pokemon> shadowEliteThree() {
        return team("Chapter 10/Shadow Elite 3",
                pokemon("weavile", 68, "jolly", "pickpocket", "", moves("nightslash", "iceshard", "poisonjab", "shadowclaw"), stats(31, 31, 0, 0, 0, 31), stats(0, 252, 4, 0, 0, 252)),
                pokemon("dusknoir", 68, "impish", "frisk", "sitrus_berry", moves("earthquake", "willowisp", "curse", "memento"), stats(31, 31, 31, 0, 31, 0), stats(252, 0, 168, 88, 0, 0)),
                pokemon("beedrill", 70, "adamant", "sniper", "mega_showdown:beedrillite", moves("poisonjab", "xscissor", "throatchop", "uturn"), stats(31, 31, 31, 0, 0, 31), stats(0, 252, 4, 0, 0, 252)),
                pokemon("muk", 68, "impish", "poisontouch", "assault_vest", moves("knockoff", "firepunch", "poisonjab", "thunderpunch"), stats(31, 31, 31, 0, 31, 0), stats(252, 168, 88, 0, 0, 0), "alolan"),
                pokemon("seviper", 65, "relaxed", "infiltrator", "focus_sash", moves("gunkshot", "flamethrower", "crunch", "gigadrain"), stats(31, 31, 0, 31, 0, 0), stats(252, 88, 0, 168, 0, 0)),
                pokemon("primeape", 65, "jolly", "defiant", "life_orb", moves("closecombat", "earthquake", "firepunch", "uturn"), stats(31, 31, 31, 0, 0, 31), stats(0, 252, 4, 0, 0, 252)));
    }

    /**
     * Six Pokemon at level 75, built only from species names, so their moves, nature and stats are
     * whatever CIVStoryTrainerTeams.create produces.
     */
    public static List<Pokemon> lostCastleShadowGrunt() {
        return simpleTeam(75, "weezing", "victreebel", "meowth", "wobbuffet", "toxapex", "bewear");
    }

    /**
     * Builds one Pokemon for each species name at the same level, keeping the order given. If any
     * creation returns null, the result is an empty list rather than a partial team, matching
     * team().
     */
    private static List<Pokemon> simpleTeam(int level, String... species) {
        List<Pokemon> team = new ArrayList<>(species.length);
        for (String path : species) {
            Pokemon pokemon = CIVStoryTrainerTeams.create(path, level);
            if (pokemon == null) return List.of();
            team.add(pokemon);
        }
        // Returns an unmodifiable copy, so callers cannot add or remove members from the returned
        // list.
        return List.copyOf(team);
    }

    /**
     * Creates one Pokemon and replaces its generated move set with exactly the named moves, in
     * order. A missing move name is logged with the context and aborts with an empty list; a null
     * from creation also gives an empty list, without a log line here.
     */
    private static List<Pokemon> fixedMoveTeam(String context, int level, String species, String... moveNames) {
        Pokemon pokemon = CIVStoryTrainerTeams.create(species, level);
        if (pokemon == null) return List.of();
        // The move set is cleared first, so the result holds only the listed moves and none of the
        // ones creation gave it.
        pokemon.getMoveSet().clear();
        for (String moveName : moveNames) {
            MoveTemplate move = Moves.getByName(moveName);
            if (move == null) {
                CIVCoreMod.LOGGER.error("[EliteFourTeam] Missing move {} for {}", moveName, context);
                return List.of();
            }
            pokemon.getMoveSet().add(move.create());
        }
        // Heals the move set and then the Pokemon, so the newly added moves and the Pokemon start
        // fully restored.
        pokemon.getMoveSet().heal();
        pokemon.heal();
        return List.of(pokemon);
    }

    /**
     * Converts each spec in order through create(). If any member fails, everything built so far
     * is dropped and an empty list is returned, so a team always has either all its members or
     * none. The context string labels every log line and the nature normalization.
     */
    private static List<Pokemon> team(String context, PokemonSpec... specs) {
        List<Pokemon> result = new ArrayList<>(specs.length);
        for (PokemonSpec spec : specs) {
            Pokemon pokemon = create(context, spec);
            if (pokemon == null) return List.of();
            result.add(pokemon);
        }
        return List.copyOf(result);
    }

    /**
     * Shortest hard overload: gender defaults to "MALE", gmax to false and aspects to an empty
     * set.
     */
    private static PokemonSpec hardPokemon(String species, int level, String nature, String ability, String heldItem,
            Set<String> moves, PokemonModel.StatsModel evs) {
        return hardPokemon(species, "MALE", level, nature, ability, heldItem, moves, evs, false, Set.of());
    }

    /**
     * Hard overload for an explicit gender such as "GENDERLESS" or "FEMALE"; gmax stays false.
     */
    private static PokemonSpec hardPokemon(String species, String gender, int level, String nature, String ability,
            String heldItem, Set<String> moves, PokemonModel.StatsModel evs) {
        return hardPokemon(species, gender, level, nature, ability, heldItem, moves, evs, false, Set.of());
    }

    /**
     * Hard overload whose trailing boolean is the gmax flag. The aspect strings become a Set
     * through Set.of, which throws on a repeated aspect.
     */
    private static PokemonSpec hardPokemon(String species, int level, String nature, String ability, String heldItem,
            Set<String> moves, PokemonModel.StatsModel evs, boolean gmax, String... aspects) {
        return hardPokemon(species, "MALE", level, nature, ability, heldItem, moves, evs, gmax, Set.of(aspects));
    }

    /**
     * Same as the previous overload but with an explicit gender.
     */
    private static PokemonSpec hardPokemon(String species, String gender, int level, String nature, String ability,
            String heldItem, Set<String> moves, PokemonModel.StatsModel evs, boolean gmax, String... aspects) {
        return hardPokemon(species, gender, level, nature, ability, heldItem, moves, evs, gmax, Set.of(aspects));
    }

    /**
     * Every hard overload ends here. It fixes all six IVs at 31 and always passes shiny as false,
     * so hard-mode Pokemon can never be shiny.
     */
    private static PokemonSpec hardPokemon(String species, String gender, int level, String nature, String ability,
            String heldItem, Set<String> moves, PokemonModel.StatsModel evs, boolean gmax, Set<String> aspects) {
        return pokemon(species, gender, level, nature, ability, heldItem, moves, stats(31, 31, 31, 31, 31, 31), evs, false, gmax, aspects);
    }

    /**
     * Builds a single Pokemon from a spec. Nature and held item go through the normalization
     * helpers before the model is built, and the nature helper also gets a "context/species"
     * label. Any RuntimeException from building, converting, checking or setting up is logged with
     * the context and species and becomes null, which team() treats as a failed team.
     */
    private static Pokemon create(String context, PokemonSpec spec) {
        try {
            PokemonModel model = new PokemonModel(
                    spec.species(),
                    spec.gender(),
                    spec.level(),
                    CIVRCTPokemonModelUtils.normalizeNature(spec.nature(), context + "/" + spec.species()),
                    spec.ability(),
                    spec.moves(),
                    spec.ivs(),
                    spec.evs(),
                    false,
                    CIVRCTPokemonModelUtils.normalizeHeldItem(spec.heldItem()),
                    spec.aspects()
            );
            RCTErrors errors = RCTErrors.create();
            Pokemon pokemon = CONVERTER.toTarget(model, errors);
            // Checks the errors collected during conversion before the Pokemon is used; this
            // happens inside the try, so anything it throws takes the logged null path.
            errors.check();
            // Shiny and gmax are applied after conversion because the model built above carries
            // neither flag.
            pokemon.setShiny(spec.shiny());
            pokemon.setGmaxFactor(spec.gmax());
            // An empty move set means no moves were given. In that case moves come from
            // CIVLevelUpMovesets, labelled as "context/species", for example "Elite
            // Four/Steel/magnezone".
            if (spec.moves().isEmpty()) {
                CIVLevelUpMovesets.apply(pokemon, context + "/" + spec.species());
            }
            // Heals last, so the Pokemon starts at full health after every change made above.
            pokemon.heal();
            return pokemon;
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[EliteFourTeam] Invalid {} set for {}", context, spec.species(), exception);
            return null;
        }
    }

    /**
     * Normal overload with no moves: it passes an empty move set, which makes create() fill moves
     * from level-up movesets, and defaults gender to "MALE".
     */
    private static PokemonSpec pokemon(String species, int level, String nature, String ability, String heldItem,
            PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs) {
        return pokemon(species, "MALE", level, nature, ability, heldItem, Set.of(), ivs, evs, false, false, Set.of());
    }

    /**
     * Normal overload with an explicit gender and moves; shiny and gmax are false and there are no
     * aspects.
     */
    private static PokemonSpec pokemon(String species, String gender, int level, String nature, String ability,
            String heldItem, Set<String> moves, PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs) {
        return pokemon(species, gender, level, nature, ability, heldItem, moves, ivs, evs, false, false, Set.of());
    }

    /**
     * Most common normal overload: male, explicit moves, not shiny, no gmax and no aspects.
     */
    private static PokemonSpec pokemon(String species, int level, String nature, String ability, String heldItem,
            Set<String> moves, PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs) {
        return pokemon(species, "MALE", level, nature, ability, heldItem, moves, ivs, evs, false, false, Set.of());
    }

    /**
     * Male overload that also takes aspects, for example a regional form string; Set.of throws if
     * the same aspect is repeated.
     */
    private static PokemonSpec pokemon(String species, int level, String nature, String ability, String heldItem,
            Set<String> moves, PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs, String... aspects) {
        return pokemon(species, "MALE", level, nature, ability, heldItem, moves, ivs, evs, false, false, Set.of(aspects));
    }

    /**
     * Move-less overload with the trailing (shiny, gmax) pair; the empty move set again means
     * level-up moves in create().
     */
    private static PokemonSpec pokemon(String species, int level, String nature, String ability, String heldItem,
            PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs, boolean shiny, boolean gmax) {
        return pokemon(species, "MALE", level, nature, ability, heldItem, Set.of(), ivs, evs, shiny, gmax, Set.of());
    }

    /**
     * Gendered overload with the (shiny, gmax) pair and no aspects.
     */
    private static PokemonSpec pokemon(String species, String gender, int level, String nature, String ability,
            String heldItem, Set<String> moves, PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs,
            boolean shiny, boolean gmax) {
        return pokemon(species, gender, level, nature, ability, heldItem, moves, ivs, evs, shiny, gmax, Set.of());
    }

    /**
     * Every pokemon and hardPokemon overload ends here; it only bundles the arguments into a spec
     * and does no checking.
     */
    private static PokemonSpec pokemon(String species, String gender, int level, String nature, String ability,
            String heldItem, Set<String> moves, PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs,
            boolean shiny, boolean gmax, Set<String> aspects) {
        return new PokemonSpec(species, gender, level, nature, ability, heldItem, moves, ivs, evs, shiny, gmax, aspects);
    }

    /**
     * Male overload with explicit moves and the (shiny, gmax) pair. Calls such as lucario's (true,
     * false) resolve here.
     */
    private static PokemonSpec pokemon(String species, int level, String nature, String ability, String heldItem,
            Set<String> moves, PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs, boolean shiny, boolean gmax) {
        return pokemon(species, "MALE", level, nature, ability, heldItem, moves, ivs, evs, shiny, gmax, Set.of());
    }

    /**
     * The LinkedHashSet keeps the moves in the order written and silently drops a repeated name,
     * so moves("a", "b", "a") holds two entries.
     */
    private static Set<String> moves(String... moves) {
        return new LinkedHashSet<>(List.of(moves));
    }

    /**
     * Argument order is hp, attack, defence, special attack, special defence, speed, and it is
     * used for both IVs and EVs. For example, stats(0, 252, 0, 0, 0, 252) means 252 attack and 252
     * speed.
     */
    private static PokemonModel.StatsModel stats(int hp, int attack, int defence, int specialAttack, int specialDefence, int speed) {
        return new PokemonModel.StatsModel(hp, attack, defence, specialAttack, specialDefence, speed);
    }

    /**
     * Each EV preset puts 252 into two stats, 504 in total. The preset name gives the two stats in
     * the same order as stats().
     */
    private static PokemonModel.StatsModel hpAttackEvs() { return stats(252, 252, 0, 0, 0, 0); }
    private static PokemonModel.StatsModel attackSpeedEvs() { return stats(0, 252, 0, 0, 0, 252); }
    private static PokemonModel.StatsModel hpDefenceEvs() { return stats(252, 0, 252, 0, 0, 0); }
    private static PokemonModel.StatsModel hpSpecialAttackEvs() { return stats(252, 0, 0, 252, 0, 0); }
    private static PokemonModel.StatsModel specialAttackSpeedEvs() { return stats(0, 0, 0, 252, 0, 252); }
    private static PokemonModel.StatsModel attackDefenceEvs() { return stats(0, 252, 252, 0, 0, 0); }

    /**
     * Builds the battle actor id for a chapter ten role. For example, role "champion" gives
     * incandescentveritycore:chapter10_champion_battle_actor. The role must only contain
     * characters valid in a resource path, such as lowercase letters, digits and underscores.
     */
    public static ResourceLocation trainerClass(String role) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "chapter10_" + role + "_battle_actor");
    }

    /**
     * Immutable description of one team member, made by the pokemon overloads and read only by
     * create(). Moves, IVs, EVs, gender, nature, ability, held item and aspects go into the
     * PokemonModel, while shiny and gmax are applied to the converted Pokemon.
     */
    private record PokemonSpec(String species, String gender, int level, String nature, String ability,
                               String heldItem, Set<String> moves, PokemonModel.StatsModel ivs,
                               PokemonModel.StatsModel evs, boolean shiny, boolean gmax, Set<String> aspects) {
    }
}
