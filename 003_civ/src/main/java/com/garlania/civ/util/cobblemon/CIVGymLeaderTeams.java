/*
 * Builds Cobblemon Pokémon teams for eight gym leaders, each at a normal and a hard difficulty,
 * from fixed per-Pokémon specs. Each public team method packs its specs into PokemonSpec records.
 * team then turns those records one at a time through create into Pokémon via the RCT model
 * converter, and yields an empty list if any one of them fails. Class initialization registers the
 * hard builders with CIVDifficultyService under the normal leader names. validateAll builds every
 * team and checks its size against a fixed table. Every call builds new Pokémon objects, and only
 * the converter is shared between calls.
 */
package com.garlania.civ.util.cobblemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.errors.RCTErrors;
import com.gitlab.srcmc.rctapi.api.errors.RCTException;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.models.converter.PokemonModelConverter;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.integration.rct.CIVDifficultyService;
import com.garlania.civ.integration.rct.CIVRCTPokemonModelUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members; the private constructor below stops anyone creating an instance.
 */
public final class CIVGymLeaderTeams {
    /**
     * One converter instance is shared by every create call; it turns a PokemonModel into a
     * Cobblemon Pokemon and reports problems into the RCTErrors collector passed with it.
     */
    private static final PokemonModelConverter CONVERTER = new PokemonModelConverter();

    static {
        // The keys are the normal leader names, not the "Hard ..." contexts the hard builders use
        // inside create. Both lambda arguments are ignored, so every lookup rebuilds the same
        // fixed hard team whoever the player is. The block runs once, when Java initializes the
        // class on the first call to any of its static methods, so these registrations do not
        // exist before that.
        CIVDifficultyService.registerHardTeamProvider("Rock Gym Leader", (player, normal) -> hardRock());
        CIVDifficultyService.registerHardTeamProvider("Grass Gym Leader", (player, normal) -> hardGrass());
        CIVDifficultyService.registerHardTeamProvider("Ghost Gym Leader", (player, normal) -> hardGhost());
        CIVDifficultyService.registerHardTeamProvider("Ice Gym Leader", (player, normal) -> hardIce());
        CIVDifficultyService.registerHardTeamProvider("Ground Gym Leader", (player, normal) -> hardGround());
        CIVDifficultyService.registerHardTeamProvider("Fire Gym Leader", (player, normal) -> hardFire());
        CIVDifficultyService.registerHardTeamProvider("Dark Gym Leader", (player, normal) -> hardDark());
        CIVDifficultyService.registerHardTeamProvider("Electric Gym Leader", (player, normal) -> hardElectric());
    }

    private CIVGymLeaderTeams() {}

    /**
     * Returns true only if all sixteen teams build with their expected sizes. Because team returns
     * an empty list when any member fails to convert, a bad set shows up here as a size of 0
     * rather than as an exception.
     */
    public static boolean validateAll() {
        // Both size arrays and both expected arrays use the same order: rock, grass, ghost, ice,
        // ground, fire, dark, electric. Reordering one array without the others compares a team
        // against the wrong expected size.
        int[] normalSizes = new int[]{rock().size(), grass().size(), ghost().size(), ice().size(), ground().size(), fire().size(), dark().size(), electric().size()};
        int[] hardSizes = new int[]{hardRock().size(), hardGrass().size(), hardGhost().size(), hardIce().size(), hardGround().size(), hardFire().size(), hardDark().size(), hardElectric().size()};
        // The totals are normal 3+4+4+6+6+6+6+6 = 41 and hard 4+5+5+6+6+6+6+6 = 44, which sum to
        // the 85 in the success message. Changing a team's size means updating this table and that
        // message together.
        int[] expectedNormal = new int[]{3, 4, 4, 6, 6, 6, 6, 6};
        int[] expectedHard = new int[]{4, 5, 5, 6, 6, 6, 6, 6};
        for (int i = 0; i < expectedNormal.length; i++) {
            // Stops at the first mismatching index. For example, if grass failed to build, index 1
            // logs "normal 0/4" and later teams go unreported. Since both size arrays are filled
            // first, every team has already been built, and each conversion failure has already
            // been logged by create before this loop runs.
            if (normalSizes[i] != expectedNormal[i] || hardSizes[i] != expectedHard[i]) {
                CIVCoreMod.LOGGER.error("[GymTeam] Validation failed at team index {} (normal {}/{}, hard {}/{})", i, normalSizes[i], expectedNormal[i], hardSizes[i], expectedHard[i]);
                return false;
            }
        }
        CIVCoreMod.LOGGER.info("[GymTeam] Validated all normal and hard Gym Leader teams (85 Pokemon)");
        return true;
    }

    /**
     * Normal teams pass their own IVs and then EVs per Pokémon, in the order hp, attack, defence,
     * special attack, special defence, speed. So stats(0, 252, 0, 0, 0, 252) gives 252 attack and
     * 252 speed. A null nature, as for minior here, is handed to normalizeNature unchanged.
     */
    public static List<Pokemon> rock() { return team("Rock Gym Leader", pokemon("rockruff", 16, "adamant", "vitalspirit", "muscle_band", moves("tackle", "leer", "sandattack", "rockthrow"), stats(31, 31, 0, 0, 0, 31), stats(0, 252, 0, 0, 0, 252)), pokemon("onix", 16, "adamant", "sturdy", "leftovers", moves("rockthrow", "dragonbreath", "rockpolish", "harden"), stats(31, 31, 31, 0, 0, 0), stats(252, 252, 0, 0, 0, 0)), pokemon("minior", 16, null, "shieldsdown", "focus_sash", moves("rollout", "swift", "confuseray", "tackle"), stats(0, 31, 0, 31, 0, 31), stats(0, 252, 0, 252, 0, 0))); }

    public static List<Pokemon> grass() { return team("Grass Gym Leader", pokemon("roselia", 23, "timid", "poisonpoint", "wise_glasses", moves("toxicspikes", "magicalleaf", "leechseed", "gigadrain"), stats(31, 0, 0, 31, 0, 31), stats(0, 0, 0, 252, 0, 252)), pokemon("shroomish", 23, "bold", "effectspore", "sitrus_berry", moves("leechseed", "gigadrain", "poisonpowder", "stunspore"), stats(31, 0, 31, 0, 31, 0), stats(252, 0, 0, 252, 0, 0)), pokemon("weepinbell", 23, "hardy", "gluttony", "aguav_berry", moves("vinewhip", "acid", "stunspore", "poisonpowder"), stats(31, 31, 0, 31, 0, 0), stats(252, 252, 0, 0, 0, 0)), pokemon("electrode", 23, "modest", "aftermath", "rocky_helmet", moves("chargebeam", "bulletseed", "rollout", "stunspore"), stats(31, 0, 31, 31, 0, 0), stats(252, 0, 0, 252, 0, 0))); }

    /**
     * Ghost is not among the fixed-move leaders, so create drops the moves listed here and calls
     * CIVLevelUpMovesets for this team instead.
     */
    public static List<Pokemon> ghost() { return team("Ghost Gym Leader", pokemon("haunter", 27, "timid", "levitate", "spell_tag", moves("hex", "venoshock", "confuseray", "hypnosis"), stats(31, 0, 0, 31, 31, 31), stats(4, 0, 0, 252, 0, 252)), pokemon("misdreavus", 26, "timid", "levitate", "eviolite", moves("hex", "painsplit", "meanlook", "thunderwave"), stats(31, 0, 31, 31, 31, 31), stats(4, 0, 0, 252, 0, 252)), pokemon("honedge", 26, "brave", "noguard", "eviolite", moves("sacredsword", "shadowclaw", "shadowsneak", "swordsdance"), stats(31, 31, 31, 0, 31, 0), stats(252, 252, 4, 0, 0, 0)), pokemon("phantump", 27, "adamant", "naturalcure", "miracle_seed", moves("hornleech", "leechseed", "shadowsneak", "willowisp"), stats(31, 31, 31, 0, 31, 0), stats(252, 252, 4, 0, 0, 0))); }

    /**
     * A trailing string after the EVs becomes an aspect, here "alolan" on ninetales. As with
     * ghost, these listed moves are replaced in create because Ice is not a fixed-move leader.
     */
    public static List<Pokemon> ice() { return team("Ice Gym Leader", pokemon("delibird", 36, "jolly", "hustle", "focus_sash", moves("icepunch", "aerialace", "spikes", "uturn"), stats(31, 31, 31, 0, 31, 31), stats(4, 252, 0, 0, 0, 252)), pokemon("glaceon", 36, "modest", "snowcloak", "never_melt_ice", moves("icebeam", "shadowball", "aurorabeam", "iceshard"), stats(31, 0, 31, 31, 31, 31), stats(4, 0, 0, 252, 0, 252)), pokemon("ninetales", 36, "timid", "snowwarning", "light_clay", moves("auroraveil", "blizzard", "dazzlinggleam", "freezedry"), stats(31, 0, 0, 31, 31, 31), stats(4, 0, 0, 252, 0, 252), "alolan"), pokemon("lapras", 36, "bold", "waterabsorb", "leftovers", moves("surf", "icebeam", "confuseray", "perishsong"), stats(31, 0, 31, 31, 31, 0), stats(252, 0, 252, 4, 0, 0)), pokemon("empoleon", 36, "modest", "torrent", "mystic_water", moves("bubblebeam", "steelwing", "flashcannon", "drillpeck"), stats(31, 0, 31, 31, 31, 31), stats(252, 0, 0, 252, 4, 0)), pokemon("spheal", 36, "calm", "thickfat", "eviolite", moves("icebeam", "waterpulse", "rest", "snore"), stats(31, 0, 31, 31, 31, 0), stats(252, 0, 0, 4, 252, 0))); }

    /**
     * Ground keeps its listed moves. The extra string after the species picks the overload that
     * sets gender explicitly, here "MALE" for nidoking; the other specs default to "MALE" anyway.
     */
    public static List<Pokemon> ground() { return team("Ground Gym Leader", pokemon("hippowdon", 42, "adamant", "sandstream", "smooth_rock", moves("earthquake", "firefang", "thunderfang", "crunch"), stats(31, 31, 31, 0, 0, 31), stats(252, 252, 0, 0, 0, 0)), pokemon("nidoking", "MALE", 42, "jolly", "poisonpoint", "focus_sash", moves("toxicspikes", "stealthrock", "icepunch", "thunderpunch"), stats(31, 0, 31, 0, 0, 31), stats(252, 0, 0, 0, 0, 252)), pokemon("krookodile", 42, "jolly", "intimidate", "muscle_band", moves("earthquake", "crunch", "thunderfang", "rockslide"), stats(31, 31, 0, 0, 31, 31), stats(0, 252, 0, 0, 0, 252)), pokemon("steelix", 42, "adamant", "sturdy", "mega_showdown:steelixite", moves("ironhead", "icefang", "earthquake", "rockslide"), stats(31, 31, 31, 0, 31, 0), stats(252, 252, 0, 0, 0, 0)), pokemon("marowak", 42, null, "battlearmor", "sitrus_berry", moves("bonemerang", "firepunch", "thunderpunch", "rockslide"), stats(31, 31, 31, 0, 31, 0), stats(252, 252, 0, 0, 0, 0)), pokemon("excadrill", 42, "adamant", "sandrush", "life_orb", moves("swordsdance", "highhorsepower", "ironhead", "rockslide"), stats(31, 31, 31, 0, 0, 31), stats(252, 252, 0, 0, 0, 0))); }

    /**
     * Fire's listed moves are replaced by the level-up path in create, the same as for ghost and
     * ice.
     */
    public static List<Pokemon> fire() { return team("Fire Gym Leader", pokemon("incineroar", 50, "careful", "intimidate", "assault_vest", moves("fakeout", "flareblitz", "knockoff", "uturn"), stats(31, 31, 31, 0, 31, 31), stats(252, 4, 0, 0, 252, 0)), pokemon("ninetales", 48, "timid", "drought", "heat_rock", moves("flamethrower", "solarbeam", "darkpulse", "willowisp"), stats(31, 0, 0, 31, 31, 31), stats(4, 0, 0, 252, 0, 252)), pokemon("flareon", 49, "adamant", "guts", "toxic_orb", moves("flareblitz", "superpower", "crunch", "quickattack"), stats(31, 31, 31, 0, 31, 31), stats(4, 252, 0, 0, 0, 252)), pokemon("ceruledge", 47, "jolly", "flashfire", "life_orb", moves("bitterblade", "shadowclaw", "swordsdance", "shadowsneak"), stats(31, 31, 31, 0, 31, 31), stats(4, 252, 0, 0, 0, 252)), pokemon("rapidash", 48, "jolly", "flashfire", "expert_belt", moves("flareblitz", "wildcharge", "megahorn", "hypnosis"), stats(31, 31, 31, 0, 31, 31), stats(4, 252, 0, 0, 0, 252)), pokemon("charizard", 50, "jolly", "blaze", "mega_showdown:charizardite_x", moves("dragondance", "flareblitz", "dragonclaw", "earthquake"), stats(31, 31, 31, 0, 31, 31), stats(4, 252, 0, 0, 0, 252))); }

    public static List<Pokemon> dark() { return team("Dark Gym Leader", pokemon("zoroark", 57, "timid", "illusion", "wise_glasses", moves("nightdaze", "sludgebomb", "flamethrower", "uturn"), stats(0, 31, 0, 31, 0, 31), stats(0, 0, 0, 252, 0, 252)), pokemon("spiritomb", 57, "brave", "pressure", "leftovers", moves("protect", "shadowsneak", "smokescreen", "toxic"), stats(31, 0, 31, 0, 31, 0), stats(252, 0, 0, 0, 252, 0)), pokemon("umbreon", 57, "bold", "synchronize", "sitrus_berry", moves("protect", "snarl", "lightscreen", "toxic"), stats(31, 0, 31, 31, 31, 0), stats(252, 0, 252, 0, 4, 0)), pokemon("hydreigon", 57, "timid", "levitate", "life_orb", moves("darkpulse", "flamethrower", "dragonbreath", "earthpower"), stats(31, 0, 31, 31, 0, 31), stats(0, 0, 4, 252, 0, 252)), pokemon("roaringmoon", 58, "jolly", "protosynthesis", "mega_showdown:booster_energy", moves("earthquake", "throatchop", "outrage", "dragondance"), stats(31, 31, 31, 0, 0, 31), stats(0, 252, 4, 0, 0, 252)), pokemon("absol", 58, "jolly", "superluck", "mega_showdown:absolite", moves("throatchop", "shadowclaw", "closecombat", "playrough"), stats(31, 31, 31, 0, 0, 31), stats(0, 252, 0, 0, 0, 252))); }

    /**
     * rotom passes "GENDERLESS" through the gender overload and has the aspect "wash-appliance".
     * Electric is another team whose listed moves are replaced in create.
     */
    public static List<Pokemon> electric() { return team("Electric Gym Leader", pokemon("rotom", "GENDERLESS", 65, "bold", "levitate", "leftovers", moves("hydropump", "voltswitch", "willowisp", "painsplit"), stats(31, 0, 31, 31, 31, 31), stats(252, 0, 252, 4, 0, 0), "wash-appliance"), pokemon("luxray", 63, "adamant", "intimidate", "life_orb", moves("wildcharge", "crunch", "icefang", "closecombat"), stats(31, 31, 31, 0, 31, 31), stats(4, 252, 0, 0, 0, 252)), pokemon("pikachu", 64, "naive", "static", "light_ball", moves("volttackle", "fakeout", "icepunch", "voltswitch"), stats(31, 31, 0, 31, 0, 31), stats(0, 252, 0, 4, 0, 252)), pokemon("jolteon", 65, "timid", "voltabsorb", "focus_sash", moves("thunderbolt", "shadowball", "voltswitch", "hypervoice"), stats(31, 0, 0, 31, 31, 31), stats(4, 0, 0, 252, 0, 252)), pokemon("eelektross", 64, "quiet", "levitate", "assault_vest", moves("thunderbolt", "flamethrower", "gigadrain", "icebeam"), stats(31, 31, 31, 31, 31, 0), stats(252, 4, 0, 252, 0, 0)), pokemon("ampharos", 65, "modest", "static", "mega_showdown:ampharosite", moves("dragonpulse", "voltswitch", "focusblast", "cottonguard"), stats(31, 0, 31, 31, 31, 31), stats(252, 0, 0, 252, 4, 0))); }

    /**
     * Hard specs omit IVs: hardPokemon fixes all six at 31 and takes only EVs. Here stats(0, 88,
     * 0, 0, 0, 88) gives 88 attack and 88 speed. Since the context starts with "Hard ", create
     * keeps every listed move. Lileep's null held item goes to normalizeHeldItem as is.
     */
    public static List<Pokemon> hardRock() { return hardTeam("Hard Rock Gym Leader", hardPokemon("archen", 17, "adamant", "defeatist", "sitrus_berry", moves("leer", "quickattack", "rockthrow", "pluck"), stats(0, 88, 0, 0, 0, 88)), hardPokemon("nosepass", 17, "sassy", "sturdy", "leftovers", moves("protect", "rockthrow", "thundershock", "thunderwave"), stats(88, 0, 88, 0, 0, 0)), hardPokemon("minior", 17, "modest", "shieldsdown", "rocky_helmet", moves("ancientpower", "defensecurl", "confuseray", "swift"), stats(88, 0, 0, 88, 0, 0)), hardPokemon("lileep", 17, "bold", "stormdrain", null, moves("confuseray", "gigadrain", "ingrain", "acid"), stats(88, 0, 0, 88, 0, 0))); }

    public static List<Pokemon> hardGrass() { return hardTeam("Hard Grass Gym Leader", hardPokemon("electrode", 25, "modest", "aftermath", "rocky_helmet", moves("chloroblast", "chargebeam", "thunderwave", "worryseed"), stats(0, 0, 0, 168, 0, 88), "hisuian"), hardPokemon("sunflora", 24, "modest", "solarpower", "leftovers", moves("ingrain", "gigadrain", "leechseed", "growth"), stats(168, 0, 88, 0, 0, 0)), hardPokemon("ludicolo", 25, "timid", "raindish", "assault_vest", moves("bubblebeam", "gigadrain", "icywind", "mudshot"), stats(168, 0, 0, 88, 0, 0)), hardPokemon("victreebel", 25, "hardy", "gluttony", "figy_berry", moves("acid", "leaftornado", "stunspore", "toxic"), stats(168, 0, 0, 88, 0, 0)), hardPokemon("lilligant", 26, "timid", "chlorophyll", "life_orb", moves("quiverdance", "gigadrain", "petaldance", "charm"), stats(0, 0, 0, 88, 0, 168))); }

    /**
     * The named EV helpers each put 252 into two stats. For example, hpDefenceEvs gives 252 HP and
     * 252 defence, 504 in total.
     */
    public static List<Pokemon> hardGhost() { return hardTeam("Hard Ghost Gym Leader", hardPokemon("gengar", 30, "modest", "cursedbody", "focus_sash", moves("toxicspikes", "toxic", "hex", "icywind"), specialAttackSpeedEvs()), hardPokemon("spiritomb", 28, "bold", "infiltrator", "leftovers", moves("toxic", "willowisp", "snarl", "icywind"), hpSpecialAttackEvs()), hardPokemon("mismagius", 30, "timid", "levitate", "life_orb", moves("hex", "psybeam", "drainingkiss", "mysticalfire"), specialAttackSpeedEvs()), hardPokemon("drifblim", 28, "bold", "aftermath", "rocky_helmet", moves("shadowball", "airslash", "hex", "psybeam"), hpDefenceEvs()), hardPokemon("mimikyu", 29, "adamant", "disguise", "red_card", moves("babydolleyes", "doubleteam", "shadowsneak", "playrough"), hpAttackEvs())); }

    public static List<Pokemon> hardIce() { return hardTeam("Hard Ice Gym Leader", hardPokemon("ninetales", 38, "modest", "snowwarning", "icy_rock", moves("auroraveil", "dazzlinggleam", "icebeam", "extrasensory"), specialAttackSpeedEvs(), "alolan"), hardPokemon("cetitan", 39, "adamant", "slushrush", "life_orb", moves("earthquake", "iciclecrash", "rockslide", "knockoff"), hpAttackEvs()), hardPokemon("sandslash", 38, "adamant", "slushrush", "assault_vest", moves("earthquake", "iciclespear", "rockslide", "metalclaw"), attackSpeedEvs(), "alolan"), hardPokemon("glaceon", 38, "calm", "snowcloak", "sitrus_berry", moves("babydolleyes", "sandattack", "icebeam", "mudshot"), hpSpecialAttackEvs()), hardPokemon("lapras", 38, "modest", "waterabsorb", "leftovers", moves("whirlpool", "icebeam", "chillingwater", "lifedew"), hpSpecialAttackEvs()), hardPokemon("spheal", 36, "relaxed", "oblivious", "focus_sash", moves("defensecurl", "rest", "snore", "growl"), hpDefenceEvs())); }

    public static List<Pokemon> hardGround() { return hardTeam("Hard Ground Gym Leader", hardPokemon("nidoking", "MALE", 45, "timid", "poisonpoint", "focus_sash", moves("toxicspikes", "earthpower", "icebeam", "thunderbolt"), hpSpeedEvs()), hardPokemon("hippowdon", 43, "careful", "sandstream", "smooth_rock", moves("stealthrock", "earthquake", "stoneedge", "crunch"), hpAttackEvs()), hardPokemon("excadrill", 45, "adamant", "sandrush", "life_orb", moves("earthquake", "ironhead", "rockslide", "swordsdance"), attackSpeedEvs()), hardPokemon("steelix", 45, "adamant", "sturdy", "mega_showdown:steelixite", moves("earthquake", "gyroball", "bodypress", "rockslide"), hpAttackEvs()), hardPokemon("krookodile", 44, "jolly", "intimidate", "choice_scarf", moves("earthquake", "crunch", "closecombat", "gunkshot"), attackSpeedEvs()), hardPokemon("gliscor", 44, "impish", "poisonheal", "toxic_orb", moves("earthquake", "knockoff", "tailwind", "uturn"), hpAttackEvs())); }

    public static List<Pokemon> hardFire() { return hardTeam("Hard Fire Gym Leader", hardPokemon("incineroar", 50, "careful", "intimidate", "sitrus_berry", moves("fakeout", "partingshot", "flareblitz", "knockoff"), hpDefenceEvs()), hardPokemon("ninetales", 51, "modest", "drought", "heat_rock", moves("flamethrower", "extrasensory", "solarbeam", "scorchingsands"), specialAttackSpeedEvs()), hardPokemon("volcarona", 52, "modest", "flamebody", "life_orb", moves("bugbuzz", "quiverdance", "fireblast", "solarbeam"), specialAttackSpeedEvs()), hardPokemon("chandelure", 51, "timid", "infiltrator", "choice_scarf", moves("flamethrower", "solarbeam", "shadowball", "darkpulse"), specialAttackSpeedEvs()), hardPokemon("charizard", 52, "modest", "solarpower", "mega_showdown:charizardite_y", moves("fireblast", "solarbeam", "dragonpulse", "scorchingsands"), specialAttackSpeedEvs()), hardPokemon("ceruledge", 50, "jolly", "weakarmor", "focus_sash", moves("bitterblade", "closecombat", "solarblade", "shadowclaw"), attackSpeedEvs())); }

    public static List<Pokemon> hardDark() { return hardTeam("Hard Dark Gym Leader", hardPokemon("samurott", 58, "adamant", "sharpness", "focus_sash", moves("ceaselessedge", "sacredsword", "aquacutter", "uturn"), attackSpeedEvs(), "hisuian"), hardPokemon("meowscarada", 58, "jolly", "protean", "muscle_band", moves("flowertrick", "toxicspikes", "uturn", "playrough"), attackSpeedEvs()), hardPokemon("roaringmoon", 60, "jolly", "protosynthesis", "mega_showdown:booster_energy", moves("dragondance", "earthquake", "outrage", "throatchop"), attackSpeedEvs()), hardPokemon("spiritomb", 59, "relaxed", "infiltrator", "red_card", moves("toxic", "suckerpunch", "darkpulse", "shadowball"), hpDefenceEvs()), hardPokemon("absol", 62, "adamant", "sharpness", "zamega:absolitez", moves("closecombat", "playrough", "shadowclaw", "nightslash"), attackSpeedEvs()), hardPokemon("hydreigon", 60, "timid", "levitate", "life_orb", moves("earthpower", "flamethrower", "dragonpulse", "darkpulse"), specialAttackSpeedEvs())); }

    public static List<Pokemon> hardElectric() { return hardTeam("Hard Electric Gym Leader", hardPokemon("magnezone", "GENDERLESS", 65, "modest", "sturdy", "rocky_helmet", moves("lightscreen", "thunderwave", "voltswitch", "flashcannon"), hpDefenceEvs()), hardPokemon("rotom", "GENDERLESS", 65, "modest", "levitate", "leftovers", moves("thunderbolt", "thunderwave", "reflect", "shadowball"), hpSpecialAttackEvs(), "wash-appliance"), hardPokemon("luxray", 65, "jolly", "intimidate", "choice_scarf", moves("crunch", "supercellslam", "playrough", "icefang"), hpAttackEvs()), hardPokemon("eelektross", 65, "jolly", "levitate", "sitrus_berry", moves("wildcharge", "knockoff", "closecombat", "outrage"), hpAttackEvs()), hardPokemon("ragingbolt", "GENDERLESS", 66, "timid", "protosynthesis", "mega_showdown:booster_energy", moves("thunder", "hypervoice", "dragonpulse", "solarbeam"), specialAttackSpeedEvs()), hardPokemon("manectric", 66, "modest", "intimidate", "mega_showdown:manectite", moves("flamethrower", "thunder", "hypervoice", "voltswitch"), specialAttackSpeedEvs())); }

    /**
     * Only delegates to team; the "Hard " prefix in the context string it passes is what makes
     * create keep the listed moves.
     */
    private static List<Pokemon> hardTeam(String context, PokemonSpec... specs) { return team(context, specs); }
    /**
     * Defaults gender to "MALE", matching the normal-team pokemon overload.
     */
    private static PokemonSpec hardPokemon(String species, int level, String nature, String ability, String heldItem, Set<String> moves, PokemonModel.StatsModel evs, String... aspects) { return hardPokemon(species, "MALE", level, nature, ability, heldItem, moves, evs, aspects); }
    /**
     * Every hard Pokémon gets 31 in all six IVs, so hard specs differ from one another only in the
     * EVs they pass.
     */
    private static PokemonSpec hardPokemon(String species, String gender, int level, String nature, String ability, String heldItem, Set<String> moves, PokemonModel.StatsModel evs, String... aspects) { return pokemon(species, gender, level, nature, ability, heldItem, moves, stats(31, 31, 31, 31, 31, 31), evs, aspects); }
    /**
     * Each EV helper builds a new StatsModel on every call, so no instance is shared between
     * Pokémon.
     */
    private static PokemonModel.StatsModel hpAttackEvs() { return stats(252, 252, 0, 0, 0, 0); }
    private static PokemonModel.StatsModel attackSpeedEvs() { return stats(0, 252, 0, 0, 0, 252); }
    private static PokemonModel.StatsModel hpDefenceEvs() { return stats(252, 0, 252, 0, 0, 0); }
    private static PokemonModel.StatsModel hpSpecialAttackEvs() { return stats(252, 0, 0, 252, 0, 0); }
    private static PokemonModel.StatsModel specialAttackSpeedEvs() { return stats(0, 0, 0, 252, 0, 252); }
    private static PokemonModel.StatsModel hpSpeedEvs() { return stats(252, 0, 0, 0, 0, 252); }

    /**
     * Builds Pokémon in spec order and sizes the list to the spec count. The result is
     * all-or-nothing: either every spec converted or the list is empty.
     */
    private static List<Pokemon> team(String context, PokemonSpec... specs) {
        List<Pokemon> result = new ArrayList<>(specs.length);
        for (PokemonSpec spec : specs) {
            Pokemon pokemon = create(spec, context);
            // On the first failure, returns an immutable empty list and discards any Pokémon
            // already built; create has already logged the cause. With zero specs, the loop never
            // runs and an empty mutable list comes back.
            if (pokemon == null) {
                return List.of();
            }
            result.add(pokemon);
        }
        return result;
    }

    /**
     * Returns null when any RuntimeException arises while building the model, converting it,
     * checking errors, applying movesets or healing, after logging the context and species. The
     * label context + "/" + species, for example "Ghost Gym Leader/haunter", is handed to
     * normalizeNature and CIVLevelUpMovesets.
     */
    private static Pokemon create(PokemonSpec spec, String context) {
        try {
            // Hard teams and these leaders keep their listed moves; the others get level-up movesets
            boolean fixedMoves = context.startsWith("Hard ")
                    || Set.of("Rock Gym Leader", "Grass Gym Leader", "Ground Gym Leader", "Dark Gym Leader").contains(context);
            // For leaders without fixed moves, the model gets an empty move set and the spec's
            // moves go unused. Nature and held item are normalized here rather than when the spec
            // is built, so specs keep their raw strings.
            PokemonModel model = new PokemonModel(spec.species(), spec.gender(), spec.level(),
                    CIVRCTPokemonModelUtils.normalizeNature(spec.nature(), context + "/" + spec.species()),
                    spec.ability(), fixedMoves ? spec.moves() : Set.of(), spec.ivs(), spec.evs(), false,
                    CIVRCTPokemonModelUtils.normalizeHeldItem(spec.heldItem()), spec.aspects());
            // A fresh collector per Pokémon keeps one conversion's errors from being checked
            // against the next.
            RCTErrors<RCTException> errors = RCTErrors.create();
            Pokemon pokemon = CONVERTER.toTarget(model, errors);
            // check is called before the Pokémon is changed any further. Any RuntimeException it
            // raises lands in the catch below, and that Pokémon's team becomes empty.
            errors.check();
            // Only the normal Ghost, Ice, Fire and Electric teams reach this step, with their
            // label for CIVLevelUpMovesets.
            if (!fixedMoves) {
                CIVLevelUpMovesets.apply(pokemon, context + "/" + spec.species());
            }
            // Healing runs last, so it acts on the Pokémon after its moves have been set.
            pokemon.heal();
            return pokemon;
        } catch (RuntimeException exception) {
            CIVCoreMod.LOGGER.error("[GymTeam] Invalid {} set for {}", context, spec.species(), exception);
            return null;
        }
    }

    /**
     * Normal-team overload that defaults gender to "MALE" and takes IVs explicitly, unlike
     * hardPokemon.
     */
    private static PokemonSpec pokemon(String species, int level, String nature, String ability, String heldItem, Set<String> moves, PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs, String... aspects) {
        return pokemon(species, "MALE", level, nature, ability, heldItem, moves, ivs, evs, aspects);
    }

    /**
     * Set.of rejects a duplicate or null aspect with an exception. This runs while a team method
     * evaluates its arguments, before create's try, so such an error escapes the team method
     * instead of producing an empty team.
     */
    private static PokemonSpec pokemon(String species, String gender, int level, String nature, String ability, String heldItem, Set<String> moves, PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs, String... aspects) {
        return new PokemonSpec(species, gender, level, nature, ability, heldItem, moves, ivs, evs, Set.of(aspects));
    }

    /**
     * LinkedHashSet keeps the listed move order and silently collapses a repeated move. List.of
     * throws on a null move name, again outside create's handler.
     */
    private static Set<String> moves(String... moves) { return new LinkedHashSet<>(List.of(moves)); }
    /**
     * The argument order matches the StatsModel constructor, and both IV and EV values go through
     * it.
     */
    private static PokemonModel.StatsModel stats(int hp, int attack, int defence, int specialAttack, int specialDefence, int speed) { return new PokemonModel.StatsModel(hp, attack, defence, specialAttack, specialDefence, speed); }

    /**
     * Holds the unnormalized inputs, so nature and held item are only normalized in create. gender
     * is a string such as "MALE" or "GENDERLESS" that is passed straight into PokemonModel.
     */
    private record PokemonSpec(String species, String gender, int level, String nature, String ability, String heldItem, Set<String> moves, PokemonModel.StatsModel ivs, PokemonModel.StatsModel evs, Set<String> aspects) {}
}
