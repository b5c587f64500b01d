package com.garlania.civ.quest.legendary;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.entity.LegendaryStoryActorRole;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.util.cobblemon.CIVStoryTrainerTeams;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Hoenn legendary crisis scenes.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryHoennCrisis {

    public static final ResourceLocation MAXIE_TRAINER_CLASS = resource("legendary_maxie_battle_actor");
    public static final ResourceLocation ARCHIE_TRAINER_CLASS = resource("legendary_archie_battle_actor");
    public static final ResourceLocation DRACONID_1_TRAINER_CLASS = resource("legendary_draconid_1_battle_actor");
    public static final ResourceLocation DRACONID_2_TRAINER_CLASS = resource("legendary_draconid_2_battle_actor");
    public static final ResourceLocation DRACONID_3_TRAINER_CLASS = resource("legendary_draconid_3_battle_actor");
    private static final List<LegendaryStoryActorRole> DRACONID_ROLES = List.of(
            LegendaryStoryActorRole.SKY_PILLAR_DRACONID_1,
            LegendaryStoryActorRole.SKY_PILLAR_DRACONID_2,
            LegendaryStoryActorRole.SKY_PILLAR_DRACONID_3);

    /**
     * Shared with StoryTrainerUtils, which records each temporary trainer it spawns here. Failure
     * cleanup discards them by the player's UUID. The map is concurrent, so reads and writes need
     * no outside locking.
     */
    private static final Map<UUID, UUID> TRAINER_OWNERS = new ConcurrentHashMap<>();

    /**
     * Returns true only when a battle has actually started. Every failure after the dialogue
     * actors are hidden restores them. If the trainer was already spawned, it is discarded first,
     * so no half-started scene is left in the world.
     */
    private static boolean startTrainerBattle(ServerPlayer player, LegendaryStoryActorEntity actor, LegendaryStoryActorRole role) {
        if (!StoryTrainerUtils.isPlayerTeamEligibleForRctBattle(player)
                || !StoryTrainerUtils.hideDialogueActorsDuringBattle(player, actor)) {
            return false;
        }
        ResourceLocation trainerClass = trainerClass(role);
        NPCEntity trainer = StoryTrainerUtils.spawnOwnedTemporaryBattleTrainer(player, trainerClass, actor.blockPosition(),
                actor.getYRot(), trainerLevel(role), TRAINER_OWNERS);
        if (trainer == null) {
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }

        List<Pokemon> team = trainerTeam(role);
        // An empty team means at least one member failed to build (see validTeam). The battle is
        // never started with a partial team.
        if (team.isEmpty() || !StoryTrainerUtils.startGymLeaderBattle(
                player,
                trainer,
                team,
                trainerNameKey(role),
                trainerFallbackName(role),
                StoryTrainerUtils.GymBattleGimmicks.UNRESTRICTED)) {
            // Discard the spawned trainer before restoring the actors, so both never stand in the
            // scene at once.
            StoryTrainerUtils.discardOwnedTemporaryTrainers(TRAINER_OWNERS, player.getUUID());
            StoryTrainerUtils.restoreDialogueActorsAfterBattle(player);
            return false;
        }
        return true;
    }

    /**
     * Roles without a team give an empty list, which startTrainerBattle treats as failure. In that
     * path trainerClass is called first, and it throws for the same roles.
     */
    private static List<Pokemon> trainerTeam(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> maxieTeam();
            case MARINE_ARCHIE -> archieTeam();
            case SKY_PILLAR_DRACONID_1 -> draconidPhysicalTeam();
            case SKY_PILLAR_DRACONID_2 -> draconidRainTeam();
            case SKY_PILLAR_DRACONID_3 -> draconidSunTeam();
            default -> List.of();
        };
    }

    /**
     * Checks that all three Draconid teams build with four members each.
     */
    public static boolean validateDraconidTeams() {
        // Builds fresh copies of all three teams just to check them. A size of exactly 4 works as
        // a success test because validTeam returns either every member or an empty list.
        boolean valid = draconidPhysicalTeam().size() == 4 && draconidRainTeam().size() == 4 && draconidSunTeam().size() == 4;
        if (valid) {
            CIVCoreMod.LOGGER.info("[LegendaryHoenn] Validated all three Draconid teams");
        } else {
            CIVCoreMod.LOGGER.error("[LegendaryHoenn] One or more Draconid teams are invalid");
        }
        return valid;
    }

    private static List<Pokemon> draconidPhysicalTeam() {
        return validTeam(
                configuredPokemon("salamence", null, "dragonclaw", "earthquake", "rockslide", "dragondance"),
                configuredPokemon("flygon", null, "dragonclaw", "earthquake", "rockslide", "uturn"),
                configuredPokemon("altaria", null, "dragonpulse", "flamethrower", "cottonguard", "sing"),
                configuredPokemon("kingdra", null, "surf", "dragonpulse", "icebeam", "raindance"));
    }

    private static List<Pokemon> draconidRainTeam() {
        return validTeam(
                configuredPokemon("pelipper", "drizzle", "surf", "hurricane", "roost", "protect"),
                configuredPokemon("kingdra", null, "surf", "dragonpulse", "thunder", "icebeam"),
                configuredPokemon("salamence", null, "dragonclaw", "earthquake", "rockslide", "dragondance"),
                configuredPokemon("flygon", null, "earthquake", "rockslide", "dragonclaw", "uturn"));
    }

    private static List<Pokemon> draconidSunTeam() {
        // IVs are set after creation with alternating 31/30 values. These fix the odd/even
        // parities that the hiddenpower type is computed from under the mainline formula. The
        // heal() afterwards refills HP, because a changed HP IV can change max HP.
        Pokemon exeggutor = configuredPokemon("exeggutor", "chlorophyll", "solarbeam", "psychic", "hiddenpower", "sleeppowder");
        if (exeggutor != null) {
            exeggutor.setIV(Stats.HP, 31);
            exeggutor.setIV(Stats.ATTACK, 30);
            exeggutor.setIV(Stats.DEFENCE, 31);
            exeggutor.setIV(Stats.SPECIAL_ATTACK, 30);
            exeggutor.setIV(Stats.SPECIAL_DEFENCE, 31);
            exeggutor.setIV(Stats.SPEED, 30);
            exeggutor.heal();
        }
        return validTeam(
                configuredPokemon("torkoal", "drought", "lavaplume", "solarbeam", "earthquake", "stealthrock"),
                exeggutor,
                configuredPokemon("altaria", null, "dragonpulse", "flamethrower", "lightscreen", "roost"),
                configuredPokemon("salamence", null, "dragonclaw", "earthquake", "rockslide", "dragondance"));
    }

    /**
     * Returns null if the species cannot be created or any move name is unknown. Either way the
     * whole team becomes empty through validTeam. Level is always 60 here, matching trainerLevel's
     * default for Draconids. When ability is null, the ability is whatever create() produced.
     */
    private static Pokemon configuredPokemon(String species, String ability, String... moves) {
        Pokemon pokemon = CIVStoryTrainerTeams.create(species, 60);
        if (pokemon == null) {
            return null;
        }

        if (ability != null) {
            PokemonProperties properties = new PokemonProperties();
            properties.setAbility(ability);
            properties.apply(pokemon);
        }

        // Clear first so the set holds exactly the listed moves and no defaults from creation
        // remain.
        pokemon.getMoveSet().clear();
        for (String move : moves) {
            MoveTemplate template = Moves.getByName(move);
            if (template == null) {
                CIVCoreMod.LOGGER.error("[LegendaryHoenn] Missing Draconid move {} for {}", move, species);
                return null;
            }
            pokemon.getMoveSet().add(template.create());
        }
        // Refill PP for the moves just added, then full HP. Shiny is forced off so Draconid teams
        // always look the same.
        pokemon.getMoveSet().heal();
        pokemon.setShiny(false);
        pokemon.heal();
        return pokemon;
    }

    private static List<Pokemon> maxieTeam() {
        Pokemon magmortar = CIVStoryTrainerTeams.create("magmortar", 69);
        Pokemon tyrantrum = CIVStoryTrainerTeams.create("tyrantrum", 69);
        Pokemon camerupt = CIVStoryTrainerTeams.create("camerupt", 72);
        // The shiny mega-capable lead carries its stone. If the id is not registered, setHeldItem
        // leaves the held item unchanged.
        if (camerupt != null) {
            camerupt.setShiny(true);
            setHeldItem(camerupt, "mega_showdown:cameruptite");
        }
        return validTeam(magmortar, tyrantrum, camerupt);
    }

    private static List<Pokemon> archieTeam() {
        Pokemon ludicolo = CIVStoryTrainerTeams.create("ludicolo", 68);
        Pokemon sharpedo = CIVStoryTrainerTeams.create("sharpedo", 71);
        Pokemon dhelmise = CIVStoryTrainerTeams.create("dhelmise", 64);
        if (sharpedo != null) {
            sharpedo.setShiny(true);
            setHeldItem(sharpedo, "mega_showdown:sharpedonite");
        }
        return validTeam(ludicolo, sharpedo, dhelmise);
    }

    /**
     * All-or-nothing: a single null member yields an empty list rather than a shorter team. For
     * example, one unknown move on one of four members gives size 0.
     */
    private static List<Pokemon> validTeam(Pokemon... pokemon) {
        for (Pokemon member : pokemon) {
            if (member == null) {
                return List.of();
            }
        }
        return List.of(pokemon);
    }

    /**
     * Inverse of trainerClass; the two must stay in step when a role is added. Returns null for
     * trainers that belong to no Hoenn crisis role.
     */
    private static LegendaryStoryActorRole trainerRole(NPCEntity trainer) {
        if (StoryTrainerUtils.matchesClass(trainer, MAXIE_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.TERRA_MAXIE;
        }
        if (StoryTrainerUtils.matchesClass(trainer, ARCHIE_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.MARINE_ARCHIE;
        }
        if (StoryTrainerUtils.matchesClass(trainer, DRACONID_1_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.SKY_PILLAR_DRACONID_1;
        }
        if (StoryTrainerUtils.matchesClass(trainer, DRACONID_2_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.SKY_PILLAR_DRACONID_2;
        }
        if (StoryTrainerUtils.matchesClass(trainer, DRACONID_3_TRAINER_CLASS)) {
            return LegendaryStoryActorRole.SKY_PILLAR_DRACONID_3;
        }
        return null;
    }

    private static ResourceLocation trainerClass(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> MAXIE_TRAINER_CLASS;
            case MARINE_ARCHIE -> ARCHIE_TRAINER_CLASS;
            case SKY_PILLAR_DRACONID_1 -> DRACONID_1_TRAINER_CLASS;
            case SKY_PILLAR_DRACONID_2 -> DRACONID_2_TRAINER_CLASS;
            case SKY_PILLAR_DRACONID_3 -> DRACONID_3_TRAINER_CLASS;
            default -> throw new IllegalArgumentException("Not a legendary trainer role: " + role);
        };
    }

    private static String trainerPhase(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> "defeat_maxie";
            case MARINE_ARCHIE -> "defeat_archie";
            // All three Draconids belong to one phase. Their individual progress is tracked by
            // separate defeat flags instead.
            case SKY_PILLAR_DRACONID_1, SKY_PILLAR_DRACONID_2, SKY_PILLAR_DRACONID_3 -> "reach_sky_pillar";
            default -> throw new IllegalArgumentException("Not a legendary trainer role: " + role);
        };
    }

    /**
     * Maxie and Archie match the level of their strongest member (72 and 71). The default of 60
     * matches the level of every Draconid Pokémon.
     */
    private static int trainerLevel(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> 72;
            case MARINE_ARCHIE -> 71;
            default -> 60;
        };
    }

    private static String trainerNameKey(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> "entity.incandescentveritycore.legendary.maxie";
            case MARINE_ARCHIE -> "entity.incandescentveritycore.legendary.archie";
            default -> "entity.incandescentveritycore.legendary.draconid";
        };
    }

    private static String trainerFallbackName(LegendaryStoryActorRole role) {
        return switch (role) {
            case TERRA_MAXIE -> "Legendary Maxie";
            case MARINE_ARCHIE -> "Legendary Archie";
            default -> "Draconid Trainer";
        };
    }

    private static CIVPlayerDataManager.BoolData draconidDefeatFlag(LegendaryStoryActorRole role) {
        return switch (role) {
            case SKY_PILLAR_DRACONID_1 -> CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid1;
            case SKY_PILLAR_DRACONID_2 -> CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid2;
            case SKY_PILLAR_DRACONID_3 -> CIVPlayerDataManager.defeatedLegendarySkyPillarDraconid3;
            default -> null;
        };
    }

    /**
     * Roles with no defeat flag always count as undefeated.
     */
    private static boolean isDraconidDefeated(ServerPlayer player, LegendaryStoryActorRole role) {
        CIVPlayerDataManager.BoolData flag = draconidDefeatFlag(role);
        return flag != null && flag.get(player);
    }

    private static void markDraconidDefeated(ServerPlayer player, LegendaryStoryActorRole role) {
        CIVPlayerDataManager.BoolData flag = draconidDefeatFlag(role);
        if (flag != null) {
            flag.markTrue(player);
        }
    }

    private static String draconidObjectiveSuffix(LegendaryStoryActorRole role) {
        return switch (role) {
            case SKY_PILLAR_DRACONID_1 -> "draconid_1";
            case SKY_PILLAR_DRACONID_2 -> "draconid_2";
            case SKY_PILLAR_DRACONID_3 -> "draconid_3";
            default -> throw new IllegalArgumentException("Not a Draconid role: " + role);
        };
    }

    /**
     * Re-sends the objective for every Draconid already beaten, so quest progress can be rebuilt
     * from the stored flags.
     */
    private static void synchronizeDraconidProgress(ServerPlayer player) {
        for (LegendaryStoryActorRole role : DRACONID_ROLES) {
            if (isDraconidDefeated(player, role)) {
                CIVLegendaryQuestContent.notifyCustomObjective(player, "chain_5", "reach_sky_pillar",
                        draconidObjectiveSuffix(role));
            }
        }
    }

    private static void completeSkyPillarTrial(ServerPlayer player) {
        // The recognition objective fires only while reach_sky_pillar is the tracked phase and all
        // three flags are set. Calling it early does nothing.
        if (!isTrackedPhase(player, "reach_sky_pillar") || !allDraconidsDefeated(player)) {
            return;
        }
        CIVLegendaryQuestContent.notifyCustomObjective(
                player, "chain_5", "reach_sky_pillar", "recognition");
    }

    private static boolean allDraconidsDefeated(ServerPlayer player) {
        return DRACONID_ROLES.stream().allMatch(role -> isDraconidDefeated(player, role));
    }

    /**
     * Undefeated Draconids are targets; Arcadia only once all three are defeated.
     */
    public static boolean isSkyPillarNavigationTarget(ServerPlayer player, LegendaryStoryActorEntity actor) {
        LegendaryStoryActorRole role = actor.getRole();
        // A Draconid stops being a target once defeated. Roles that are neither Draconids nor
        // Arcadia are always targets.
        if (role.isSkyPillarDraconid()) {
            return !isDraconidDefeated(player, role);
        }
        if (role == LegendaryStoryActorRole.SKY_PILLAR_ARCADIA) {
            return allDraconidsDefeated(player);
        }
        return true;
    }

    private static void setHeldItem(Pokemon pokemon, String itemId) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        // An unknown id resolves to AIR in the item registry. Skipping it avoids giving the
        // Pokémon an empty stack.
        if (item != Items.AIR) {
            pokemon.setHeldItem$common(new ItemStack(item));
        }
    }

    private static void prepareMarineAftermath(ServerPlayer player) {
        if (!isTrackedPhase(player, "defeat_archie")) {
            return;
        }
        // Starting the aftermath resets Kyogre to not revealed and not departed, so its reveal and
        // departure can play again.
        CIVPlayerDataManager.legendaryMarineAftermathStarted.markTrue(player);
        CIVPlayerDataManager.legendaryMarineKyogreRevealed.markFalse(player);
        CIVPlayerDataManager.legendaryMarineKyogreDeparted.markFalse(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void revealMarineKyogre(ServerPlayer player) {
        if (!isTrackedPhase(player, "defeat_archie")) {
            return;
        }
        CIVPlayerDataManager.legendaryMarineKyogreRevealed.markTrue(player);
        CIVPlayerDataManager.legendaryMarineKyogreDeparted.markFalse(player);
        CIVQuestEntityVisibility.refresh(player);
        PokemonEntity kyogre = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryMarineKyogre);
        if (kyogre != null) {
            playCryTo(player, kyogre);
        }
    }

    private static void hideMarineKyogre(ServerPlayer player) {
        // The departed flag makes this one-shot. It is set even when the Kyogre entity isn't
        // found, so a missing entity is never retried.
        if (!isTrackedPhase(player, "defeat_archie") || CIVPlayerDataManager.legendaryMarineKyogreDeparted.get(player)) {
            return;
        }
        PokemonEntity kyogre = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryMarineKyogre);
        if (kyogre != null) {
            sendSmoke(player, kyogre, 45);
        }
        CIVPlayerDataManager.legendaryMarineKyogreDeparted.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void hideTerraGroudon(ServerPlayer player) {
        // Unlike the Marine scene there is no phase check. Only the departed flag prevents a
        // repeat.
        if (CIVPlayerDataManager.legendaryTerraGroudonDeparted.get(player)) {
            return;
        }
        PokemonEntity groudon = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryTerraGroudon);
        if (groudon != null) {
            sendSmoke(player, groudon, 45);
        }
        CIVPlayerDataManager.legendaryTerraGroudonDeparted.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void playSceneCry(ServerPlayer player, Predicate<PokemonEntity> matcher) {
        PokemonEntity pokemon = findScenePokemon(player, matcher);
        if (pokemon != null) {
            playCryTo(player, pokemon);
        }
    }

    /**
     * Cries play only in the Lapilaz dimension, during one of the three listed phases, and until
     * the balance scene is resolved. Each ancient is silent once it is not displayed or the
     * ancients have departed.
     */
    private static void tickLapilazLegendaryCries(ServerPlayer player) {
        if (!CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(player.level().dimension())
                || !isTrackedPhase(player, "lapilaz_crisis", "reach_sky_pillar", "restore_balance")
                || CIVPlayerDataManager.legendaryLapilazBalanceSceneResolved.get(player)) {
            return;
        }

        if (CIVPlayerDataManager.displayLegendaryLapilazGroudon.get(player)
                && !CIVPlayerDataManager.legendaryLapilazAncientsDeparted.get(player)) {
            playDistantSceneCry(player, CobblemonPokemonUtils::isLegendaryLapilazGroudon, "groudon");
        }
        if (CIVPlayerDataManager.displayLegendaryLapilazKyogre.get(player)
                && !CIVPlayerDataManager.legendaryLapilazAncientsDeparted.get(player)) {
            playDistantSceneCry(player, CobblemonPokemonUtils::isLegendaryLapilazKyogre, "kyogre");
        }
    }

    private static void playDistantSceneCry(ServerPlayer player,
                                             Predicate<PokemonEntity> matcher,
                                             String species) {
        PokemonEntity pokemon = findScenePokemon(player, matcher);
        if (pokemon != null) {
            playCryAnimationTo(player, pokemon);
        }
        // The sound is sent even when the entity isn't found, so the cry is still heard when the
        // Pokémon is not loaded nearby.
        playCrySoundTo(player, species);
    }

    /**
     * Ancients depart before Rayquaza. Each step is skipped once its flag is set, so repeated
     * calls do not replay either departure.
     */
    private static void resolveLapilazPokemonScene(ServerPlayer player) {
        if (!isTrackedPhase(player, "restore_balance")) {
            return;
        }

        if (!CIVPlayerDataManager.legendaryLapilazAncientsDeparted.get(player)) {
            departLapilazAncients(player);
        }
        if (!CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.get(player)) {
            departLapilazRayquaza(player);
        }
    }

    private static void departLapilazAncients(ServerPlayer player) {
        if (!isTrackedPhase(player, "restore_balance")
                || CIVPlayerDataManager.legendaryLapilazAncientsDeparted.get(player)) {
            return;
        }
        roarAndSmokeLapilazPokemon(player, CobblemonPokemonUtils::isLegendaryLapilazGroudon, "groudon");
        roarAndSmokeLapilazPokemon(player, CobblemonPokemonUtils::isLegendaryLapilazKyogre, "kyogre");
        // Set after both Pokémon are handled, so both are smoked in the same call.
        CIVPlayerDataManager.legendaryLapilazAncientsDeparted.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
    }

    private static void roarAndSmokeLapilazPokemon(ServerPlayer player,
                                                    Predicate<PokemonEntity> matcher,
                                                    String species) {
        PokemonEntity pokemon = findScenePokemon(player, matcher);
        if (pokemon != null) {
            playCryAnimationTo(player, pokemon);
            sendSmoke(player, pokemon, 70);
        }
        playCrySoundTo(player, species);
    }

    private static void departLapilazRayquaza(ServerPlayer player) {
        if (!isTrackedPhase(player, "restore_balance")
                || CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.get(player)) {
            return;
        }
        PokemonEntity rayquaza = findScenePokemon(player, CobblemonPokemonUtils::isLegendaryLapilazRayquaza);
        if (rayquaza != null) {
            sendSmoke(player, rayquaza, 70);
        }
        CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.markTrue(player);
        // Rayquaza's departure marks the whole scene resolved, which also stops
        // tickLapilazLegendaryCries. Weather is synced only after the flags and entity visibility
        // are updated.
        CIVPlayerDataManager.legendaryLapilazBalanceSceneResolved.markTrue(player);
        CIVQuestEntityVisibility.refresh(player);
        syncWeather(player);
    }

    private static void disappearScenePokemon(ServerPlayer player,
                                               Predicate<PokemonEntity> matcher) {
        PokemonEntity pokemon = findScenePokemon(player, matcher);
        if (pokemon == null) {
            return;
        }
        playCryTo(player, pokemon);
        sendSmoke(player, pokemon, 45);
    }

    private static void retreatLapilazVillains(ServerPlayer player) {
        if (!isTrackedPhase(player, "restore_balance")) {
            return;
        }
        // No flag guards this call, so each call inside the phase sends the smoke again.
        sendActorSmoke(player, LegendaryStoryActorRole.LAPILAZ_ARCHIE);
        sendActorSmoke(player, LegendaryStoryActorRole.LAPILAZ_MAXIE);
        CIVPlayerDataManager.legendaryLapilazVillainsRetreated.markTrue(player);
    }

}
