/*
 * Server lifecycle handlers that prepare the dimension save data before the server starts, apply a
 * configured skin to NPCs as they join a level, and place story NPCs, scene Pokémon, a block and
 * teleport anchors in the research institute, Lapilaz City, gyms and End dimensions. Level loads
 * and server start both reach the same per-dimension routines: initializeDimensionNpcs dispatches
 * on the dimension key, and each initializer checks the config switch and a per-level "NPCs
 * placed" flag in CIVMainSavedData. Each initializer spawns everything and sets that flag last, so
 * a return before that point leaves the dimension to be tried again on a later load or start.
 * Anchors follow the same pattern with their own flag, and once either flag is set later calls
 * return early.
 */
package com.garlania.civ.events;

import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.block.CIVBlocks;
import com.garlania.civ.data.level.CIVMainSavedData;
import com.garlania.civ.entity.AbstractChapter10ActorEntity;
import com.garlania.civ.entity.AbstractLostCastleShadowEntity;
import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.BattleTowerEmployeeEntity;
import com.garlania.civ.entity.BlackMarketMerlinEntity;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.entity.LegendaryStoryActorEntity;
import com.garlania.civ.entity.ShadowGrunt2Entity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.entity.TrainingSimulatorProfessorEntity;
import com.garlania.civ.entity.XiaoYao14BlackMarketEntity;
import com.garlania.civ.entity.XiaoYao5Entity;
import com.garlania.civ.quest.daily.CIVDailyShadowCommission;
import com.garlania.civ.quest.decorative.CIVLapilazDecorativeSetup;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryHoennCrisis;
import com.garlania.civ.util.DimensionResourceCopier;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.util.cobblemon.CIVEliteFourTeams;
import com.garlania.civ.util.cobblemon.CIVGymLeaderTeams;
import com.garlania.civ.util.cobblemon.CIVGymMinionTeams;
import com.garlania.civ.util.cobblemon.CIVXiaoYaoTeams;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;
import com.garlania.civ.util.cobblemon.StoryTrainerUtils;
import com.garlania.civ.worldgen.CIVDimensions;
import com.garlania.civ.worldgen.CIVDragonSpiralTowerDeployment;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "incandescentveritycore")
public class ServerEvents {

    /**
     * Fires ahead of ServerStartedEvent, so the copied dimension resources are in place before the
     * level loads and server start handlers below run.
     */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        DimensionResourceCopier.copyDimensionToSaves(event.getServer());
    }

    /**
     * Applies the configured skin when an NPC enters the world.
     */
    @SubscribeEvent
    public static void onNpcJoin(EntityJoinLevelEvent event) {
        // EntityJoinLevelEvent fires on every join, including reloads from disk and client-side
        // joins, and nothing here filters by side, so the skin is applied again each time an NPC
        // enters any level.
        if (event.getEntity() instanceof NPCEntity npc) {
            CIVGymMinionSetup.applyConfiguredSkin(npc);
        }
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // LevelEvent.Load also fires for client levels; only server levels may spawn entities or
        // read saved data, so everything else is ignored.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Called for every server level; dimensions outside the four handled ones fall through the
        // dispatch and do nothing.
        initializeDimensionNpcs(serverLevel);
        // On a level load the End NPCs are attempted before the tower placement, while the server
        // start handler places the tower first.
        if (Level.END.equals(serverLevel.dimension())) {
            CIVDragonSpiralTowerDeployment.placeIfNeeded(serverLevel);
        }
        // This gate is required because getAnchorSpawnPos throws for any dimension other than the
        // three anchor dimensions.
        if (isAutoAnchorDimension(serverLevel)) {
            spawnTeleportAnchorIfNeeded(serverLevel);
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Team data checks run once per server start, before this handler places any NPC or
        // anchor.
        CIVGymLeaderTeams.validateAll();
        CIVGymMinionTeams.validateAll();
        CIVEliteFourTeams.validateAll();
        CIVXiaoYaoTeams.validateAll();
        CIVLegendaryHoennCrisis.validateDraconidTeams();
        AbstractLostCastleShadowEntity.validateTeamPools();

        // MinecraftServer.getLevel returns null when no level exists for the key, so each
        // dimension is handled only if present; the saved flags keep this second pass from
        // repeating work already done at load time.
        ServerLevel researchInstitute = event.getServer().getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);
        if (researchInstitute != null) {
            initializeDimensionNpcs(researchInstitute);
        }

        ServerLevel lapilazCity = event.getServer().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        if (lapilazCity != null) {
            initializeDimensionNpcs(lapilazCity);
        }

        ServerLevel gyms = event.getServer().getLevel(CIVDimensions.GYMS_LEVEL_KEY);
        if (gyms != null) {
            initializeDimensionNpcs(gyms);
        }

        // Here the tower is placed before the End NPCs, the reverse of the order used in
        // onLevelLoad.
        ServerLevel end = event.getServer().getLevel(Level.END);
        if (end != null) {
            CIVDragonSpiralTowerDeployment.placeIfNeeded(end);
            initializeDimensionNpcs(end);
        }

        // Anchors come after all NPC initialisation so their placement is independent of the NPC
        // flags.
        placeAutomaticAnchors(event.getServer());
    }

    /**
     * NPC restoration is driven by the loading dimension, while the saved flag
     * guarantees one successful generation per dimension.
     */
    private static void initializeDimensionNpcs(ServerLevel level) {
        // Exactly one initializer runs per level; for example the Nether matches no key and
        // nothing happens.
        if (CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(level.dimension())) {
            initializeResearchInstitute(level);
        } else if (CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(level.dimension())) {
            initializeLapilazCity(level);
        } else if (CIVDimensions.GYMS_LEVEL_KEY.equals(level.dimension())) {
            initializeGyms(level);
        } else if (Level.END.equals(level.dimension())) {
            initializeEnd(level);
        }
    }

    /**
     * Covers the same three dimensions that isAutoAnchorDimension accepts, so getAnchorSpawnPos
     * never throws when reached from here.
     */
    private static void placeAutomaticAnchors(MinecraftServer server) {
        ServerLevel researchInstitute = server.getLevel(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY);
        if (researchInstitute != null) {
            spawnTeleportAnchorIfNeeded(researchInstitute);
        }

        ServerLevel lapilazCity = server.getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        if (lapilazCity != null) {
            spawnTeleportAnchorIfNeeded(lapilazCity);
        }

        ServerLevel gyms = server.getLevel(CIVDimensions.GYMS_LEVEL_KEY);
        if (gyms != null) {
            spawnTeleportAnchorIfNeeded(gyms);
        }
    }

    /**
     * Places one teleport anchor per dimension, tracked by a flag separate from the NPC flag, so
     * anchors are still placed when NPC placement is disabled by config.
     */
    private static void spawnTeleportAnchorIfNeeded(ServerLevel serverLevel) {
        CIVMainSavedData savedData = CIVMainSavedData.get(serverLevel);

        // Once the flag is set the anchor is never placed again in this dimension, even if the
        // anchor entity is later removed.
        if (savedData.isAnchorPlaced(serverLevel)) {
            return;
        }

        BlockPos pos = getAnchorSpawnPos(serverLevel);

        // The anchor spawns at its configured position exactly, not raised by npcSpawnPos like the
        // NPCs; the flag is set right after this call.
        CIVEntities.TELEPORT_ANCHOR.get().spawn(serverLevel, pos, MobSpawnType.SPAWNER);
        savedData.setAnchorPlaced(serverLevel, true);
        CIVCoreMod.LOGGER.info("[ServerEvents] Placed teleport anchor in dimension: {}", serverLevel.dimension().location());
    }

    /**
     * Maps each anchor dimension to its fixed position; callers must pass one of the three anchor
     * dimensions, checked with isAutoAnchorDimension, or this throws.
     */
    private static BlockPos getAnchorSpawnPos(ServerLevel serverLevel) {
        if (CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(serverLevel.dimension())) {
            return WorldUtils.teleportAnchorResearchInstitute;
        }
        if (CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(serverLevel.dimension())) {
            return WorldUtils.teleportAnchorLapilazCity;
        }
        if (CIVDimensions.GYMS_LEVEL_KEY.equals(serverLevel.dimension())) {
            return WorldUtils.teleportAnchorGyms;
        }

        throw new IllegalArgumentException("Unsupported automatic anchor dimension: " + serverLevel.dimension().location());
    }

    /**
     * Must list the same keys as getAnchorSpawnPos; a key added there but not here would never get
     * an anchor on level load.
     */
    private static boolean isAutoAnchorDimension(ServerLevel serverLevel) {
        return CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(serverLevel.dimension()) ||
                CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(serverLevel.dimension()) ||
                CIVDimensions.GYMS_LEVEL_KEY.equals(serverLevel.dimension());
    }

    /**
     * Spawns the research institute cast, the scene Pokémon and the Pokémon box once; the config
     * switch is checked before the saved data is read, so disabling placement leaves the flag
     * untouched.
     */
    private static void initializeResearchInstitute(ServerLevel serverLevel) {
        if (CIVConfig.isNpcPlacementOnWorldGenerationDisabled()) {
            return;
        }

        CIVMainSavedData savedData = CIVMainSavedData.get(serverLevel);

        // A set flag means a full pass already completed, since the flag is written only after
        // every spawn below.
        if (savedData.isNpcPlaced(serverLevel)) {
            return;
        }

        // Each NPC spawns two blocks above its configured position; for example a configured (10,
        // 64, -5) spawns at (10, 66, -5).
        CIVEntities.XIAO_YAO_1_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.xiaoYao1ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.XIAO_YAO_2_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.xiaoYao2ResearchInstitute), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.PROLOGUE_XIAO_3, WorldUtils.xiaoYao3ResearchInstitute, WorldUtils.xiaoYao3ResearchInstituteYaw);
        CIVEntities.XIAO_YAO_4_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.xiaoYao4ResearchInstitute), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.ROCK_XIAO_6, WorldUtils.xiaoYao5ResearchInstitute, WorldUtils.xiaoYao5ResearchInstituteYaw);
        CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profGarlania1ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.PROF_GARLANIA_2_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profGarlania2ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.PROF_GARLANIA_3_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profGarlania3ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.PROF_GARLANIA_4_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profGarlania4ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.PROF_GARLANIA_5_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profGarlania5ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.PROF_GARLANIA_6_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profGarlania6ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.XIAO_YAO_10_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.xiaoYao6ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.PROF_ASSISTANT_1_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profAssistant1ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.PROF_ASSISTANT_2_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profAssistant2ResearchInstitute), MobSpawnType.SPAWNER);
        CIVEntities.PROF_ASSISTANT_3_RESEARCH_INSTITUTE.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profAssistant3ResearchInstitute), MobSpawnType.SPAWNER);
        // EntityType.spawn returns null if the entity could not be created or added, so facing is
        // only applied to a spawned instance.
        TrainingSimulatorProfessorEntity trainingProfessor =
                CIVEntities.TRAINING_SIMULATOR_PROFESSOR_RESEARCH_INSTITUTE.get()
                        .spawn(serverLevel, npcSpawnPos(WorldUtils.trainingSimulatorProfessorResearchInstitute), MobSpawnType.SPAWNER);
        if (trainingProfessor != null) {
            // The training simulator professor always gets the fixed yaw 90 rather than a
            // configured one.
            StoryTrainerUtils.face(trainingProfessor, 90F);
        }
        // Spawned and then turned to its configured yaw by spawnLegendaryActor.
        spawnLegendaryActor(serverLevel, CIVEntities.LEGENDARY_MEWTWO_PROFESSOR.get(), WorldUtils.legendaryMewtwoProfessorResearchInstitute, WorldUtils.legendaryMewtwoProfessorResearchInstituteYaw);
        BlockPos mewtwoPos = WorldUtils.legendaryMewtwoSceneResearchInstitute;
        // Scene Pokémon are centred on the block with +0.5 on X and Z but keep the configured Y,
        // unlike NPCs, which npcSpawnPos raises by two.
        CobblemonPokemonUtils.spawnLegendaryScenePokemon(serverLevel, "mewtwo", 70,
                "civ_scene_legendary_mewtwo", mewtwoPos.getX() + 0.5, mewtwoPos.getY(),
                mewtwoPos.getZ() + 0.5, WorldUtils.legendaryMewtwoSceneResearchInstituteYaw, false, false);

        // The Poochyena shares profGarlania2's configured position but stands at its raw Y, two
        // blocks below where that professor spawns.
        BlockPos poochyenaPos = WorldUtils.profGarlania2ResearchInstitute;
        CobblemonPokemonUtils.spawnScenePoochyena(serverLevel, poochyenaPos.getX() + 0.5, poochyenaPos.getY(), poochyenaPos.getZ() + 0.5);

        BlockPos boxPos = WorldUtils.pokemonBoxResearchInstitute;
        // UPDATE_ALL both notifies neighbours and sends the change to clients. The box replaces
        // whatever block stands at this position.
        serverLevel.setBlock(boxPos, CIVBlocks.POKEMON_BOX.get().defaultBlockState(), Block.UPDATE_ALL);

        // Written only after every spawn above, so any early exit or exception leaves it unset and
        // the whole routine runs again on the next load or start.
        savedData.setNpcPlaced(serverLevel, true);
        CIVCoreMod.LOGGER.info("[ServerEvents] Placed research institute NPCs, scene Poochyena and briefcase once");
    }

    /**
     * Spawns the Lapilaz City cast, scene Pokémon, merchants, chapter 10 and legendary actors,
     * then delegates the commission and decorative NPCs to their own setup classes.
     */
    private static void initializeLapilazCity(ServerLevel serverLevel) {
        if (CIVConfig.isNpcPlacementOnWorldGenerationDisabled()) {
            return;
        }

        CIVMainSavedData savedData = CIVMainSavedData.get(serverLevel);

        // The same per-level flag pattern as the research institute, keyed by this level.
        if (savedData.isNpcPlaced(serverLevel)) {
            return;
        }

        // The commission NPCs need this Cobblemon NPC class; if it is not registered yet,
        // returning before any spawn and without setting the flag lets a later load or the server
        // start pass retry.
        if (NPCClasses.getByIdentifier(CIVDailyShadowCommission.NPC_CLASS_ID) == null) {
            CIVCoreMod.LOGGER.error("[ServerEvents] A Lapilaz City trainer class is not loaded; NPC initialization deferred");
            return;
        }

        CIVEntities.NURSE_JOY_1_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.nurseJoy1LapilazCity), MobSpawnType.SPAWNER);
        // Spawned directly rather than through a helper so that the returned instance can be
        // turned to its configured yaw.
        XiaoYao5Entity xiaoYao5 = CIVEntities.XIAO_YAO_5_LAPILAZ_CITY.get()
                .spawn(serverLevel, npcSpawnPos(WorldUtils.xiaoYao1LapilazCity), MobSpawnType.SPAWNER);
        if (xiaoYao5 != null) {
            StoryTrainerUtils.face(xiaoYao5, WorldUtils.xiaoYao1LapilazCityYaw);
        }
        CIVEntities.XIAO_YAO_7_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.xiaoYao2LapilazCity), MobSpawnType.SPAWNER);
        ShadowGrunt2Entity shadowGrunt2 = CIVEntities.SHADOW_GRUNT_2_LAPILAZ_CITY.get()
                .spawn(serverLevel, npcSpawnPos(WorldUtils.shadowGrunt2LapilazCity), MobSpawnType.SPAWNER);
        if (shadowGrunt2 != null) {
            StoryTrainerUtils.face(shadowGrunt2, WorldUtils.shadowGrunt2LapilazCityYaw);
        }
        CIVEntities.DAYCARE_CLERK_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.daycareClerkLapilazCity), MobSpawnType.SPAWNER);
        // Story dialogue actors get their role and home set before they enter the level, see
        // spawnStoryDialogueActor.
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.CHAPTER_1_SHADOW_GRUNT, WorldUtils.shadowGrunt1LapilazCity, WorldUtils.shadowGrunt1LapilazCityYaw);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.GHOST_CAVE_LEADER, WorldUtils.ghostGymLeader1LapilazCity, WorldUtils.ghostGymLeader1LapilazCityYaw);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.GHOST_ADMIN_1, WorldUtils.shadowAdmin1LapilazCity, WorldUtils.shadowAdmin1LapilazCityYaw);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.GHOST_ADMIN_2, WorldUtils.shadowAdmin2LapilazCity, WorldUtils.shadowAdmin2LapilazCityYaw);
        BlockPos crystalOnixPos = WorldUtils.sceneCrystalOnixLapilazCity;
        CobblemonPokemonUtils.spawnSceneCrystalOnix(serverLevel, crystalOnixPos.getX() + 0.5, crystalOnixPos.getY(), crystalOnixPos.getZ() + 0.5, WorldUtils.sceneCrystalOnixLapilazCityYaw);
        BlockPos miraidonPos = WorldUtils.sceneMiraidonNerfLapilazCity;
        BlockPos koraidonPos = WorldUtils.sceneKoraidonNerfLapilazCity;
        // The two ride Pokémon face each other: with Miraidon at x=0 and Koraidon at x=10 on the
        // same z, yawToward gives -90 for Miraidon and 90 for Koraidon.
        CobblemonPokemonUtils.spawnInjuredRidePokemon(serverLevel, "miraidon_nerf", miraidonPos.getX() + 0.5, miraidonPos.getY(), miraidonPos.getZ() + 0.5, yawToward(miraidonPos, koraidonPos));
        CobblemonPokemonUtils.spawnInjuredRidePokemon(serverLevel, "koraidon_nerf", koraidonPos.getX() + 0.5, koraidonPos.getY(), koraidonPos.getZ() + 0.5, yawToward(koraidonPos, miraidonPos));

        CIVEntities.MEDICINE_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.medicineMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.POKE_BALL_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.pokeBallMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.FOOD_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.foodMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.POKEMON_FOOD_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.pokemonFoodMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.SMARTPHONE_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.smartphoneMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.EXPERIENCE_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.experienceMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.BLACK_MARKET_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.blackMarketMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.SAFARI_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.safariMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.HOOPA_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.hoopaMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.BERRY_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.berryMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.BLACKSMITH_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.blacksmithMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.ARCADE_MERCHANT_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.arcadeMerchantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.XIAO_YAO_8_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.xiaoYao3RestaurantLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.MOVE_TUTOR_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.moveTutorLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.PROF_JINGLI_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.profJingliLapilazCity), MobSpawnType.SPAWNER);
        CIVEntities.TRAINER_HOME_RECEPTIONIST_LAPILAZ_CITY.get().spawn(serverLevel, npcSpawnPos(WorldUtils.trainerHomeReceptionistLapilazCity), MobSpawnType.SPAWNER);
        // The battle tower employee always gets the fixed yaw 0 rather than a configured one.
        BattleTowerEmployeeEntity battleTowerEmployee =
                CIVEntities.BATTLE_TOWER_EMPLOYEE_LAPILAZ_CITY.get()
                        .spawn(serverLevel, npcSpawnPos(WorldUtils.battleTowerEmployeeLapilazCity), MobSpawnType.SPAWNER);
        if (battleTowerEmployee != null) {
            StoryTrainerUtils.face(battleTowerEmployee, 0F);
        }
        XiaoYao14BlackMarketEntity blackMarketXiao =
                CIVEntities.XIAO_YAO_14_BLACK_MARKET_LAPILAZ_CITY.get()
                        .spawn(serverLevel, npcSpawnPos(WorldUtils.blackMarketXiaoYaoLapilazCity), MobSpawnType.SPAWNER);
        if (blackMarketXiao != null) {
            StoryTrainerUtils.face(blackMarketXiao, WorldUtils.blackMarketXiaoYaoLapilazCityYaw);
        }
        BlackMarketMerlinEntity blackMarketMerlin =
                CIVEntities.BLACK_MARKET_MERLIN_LAPILAZ_CITY.get()
                        .spawn(serverLevel, npcSpawnPos(WorldUtils.blackMarketMerlinLapilazCity), MobSpawnType.SPAWNER);
        if (blackMarketMerlin != null) {
            StoryTrainerUtils.face(blackMarketMerlin, WorldUtils.blackMarketMerlinLapilazCityYaw);
        }

        // The host faces yaw 90, the four elites and champion yaw -90 and the outskirts Xiao Yao
        // yaw 180; these values are fixed here, not read from WorldUtils.
        spawnFixedActor(serverLevel, Chapter10ActorRole.HOST, WorldUtils.eliteFourHostLapilazCity, 90F);
        spawnFixedActor(serverLevel, Chapter10ActorRole.STEEL, WorldUtils.eliteFourSteelLapilazCity, -90F);
        spawnFixedActor(serverLevel, Chapter10ActorRole.DRAGON, WorldUtils.eliteFourDragonLapilazCity, -90F);
        spawnFixedActor(serverLevel, Chapter10ActorRole.PSYCHIC, WorldUtils.eliteFourPsychicLapilazCity, -90F);
        spawnFixedActor(serverLevel, Chapter10ActorRole.FLYING, WorldUtils.eliteFourFlyingLapilazCity, -90F);
        spawnFixedActor(serverLevel, Chapter10ActorRole.OUTSKIRTS_XIAO, WorldUtils.chapter10OutskirtsXiaoYaoLapilazCity, 180F);
        spawnFixedActor(serverLevel, Chapter10ActorRole.CHAMPION, WorldUtils.leagueChampionLapilazCity, -90F);
        // All eight legendary crisis actors share this single configured yaw.
        float crisisYaw = WorldUtils.legendaryLapilazHumanYaw;
        spawnLegendaryActor(serverLevel, CIVEntities.LEGENDARY_LAPILAZ_ARCHIE.get(), WorldUtils.legendaryLapilazArchie, crisisYaw);
        spawnLegendaryActor(serverLevel, CIVEntities.LEGENDARY_LAPILAZ_MAXIE.get(), WorldUtils.legendaryLapilazMaxie, crisisYaw);
        spawnLegendaryActor(serverLevel, CIVEntities.LEGENDARY_LAPILAZ_PROFESSOR.get(), WorldUtils.legendaryLapilazProfessor, crisisYaw);
        spawnLegendaryActor(serverLevel, CIVEntities.LEGENDARY_LAPILAZ_XIAO_YAO.get(), WorldUtils.legendaryLapilazXiaoYao, crisisYaw);
        spawnLegendaryActor(serverLevel, CIVEntities.LEGENDARY_LAPILAZ_ARCADIA.get(), WorldUtils.legendaryLapilazArcadia, crisisYaw);
        spawnLegendaryActor(serverLevel, CIVEntities.LEGENDARY_LAPILAZ_HUANGMENG.get(), WorldUtils.legendaryLapilazHuangmeng, crisisYaw);
        spawnLegendaryActor(serverLevel, CIVEntities.LEGENDARY_LAPILAZ_PERARISU.get(), WorldUtils.legendaryLapilazPerarisu, crisisYaw);
        spawnLegendaryActor(serverLevel, CIVEntities.LEGENDARY_LAPILAZ_SANGBAI.get(), WorldUtils.legendaryLapilazSangbai, crisisYaw);
        BlockPos groudon = WorldUtils.legendaryLapilazGroudon;
        // The three legendary scene Pokémon differ only in species, tag, position, yaw and the two
        // trailing flags, which are passed through unchanged.
        CobblemonPokemonUtils.spawnLegendaryScenePokemon(serverLevel, "groudon", 70,
                "civ_scene_legendary_lapilaz_groudon", groudon.getX() + 0.5, groudon.getY(),
                groudon.getZ() + 0.5, WorldUtils.legendaryLapilazGroudonYaw, false, true);
        BlockPos kyogre = WorldUtils.legendaryLapilazKyogre;
        CobblemonPokemonUtils.spawnLegendaryScenePokemon(serverLevel, "kyogre", 70,
                "civ_scene_legendary_lapilaz_kyogre", kyogre.getX() + 0.5, kyogre.getY(),
                kyogre.getZ() + 0.5, WorldUtils.legendaryLapilazKyogreYaw, true, true);
        BlockPos rayquaza = WorldUtils.legendaryLapilazRayquaza;
        CobblemonPokemonUtils.spawnLegendaryScenePokemon(serverLevel, "rayquaza", 70,
                "civ_scene_legendary_lapilaz_rayquaza", rayquaza.getX() + 0.5, rayquaza.getY(),
                rayquaza.getZ() + 0.5, WorldUtils.legendaryLapilazRayquazaYaw, true, true);
        // These two setups spawn their own NPC sets and run after the class check above; a return
        // inside them does not stop the flag below from being set.
        CIVDailyShadowCommission.spawnAll(serverLevel);
        CIVLapilazDecorativeSetup.spawnAllDecorativeNPCs(serverLevel);

        savedData.setNpcPlaced(serverLevel, true);
        CIVCoreMod.LOGGER.info("[ServerEvents] Placed Lapilaz City story NPCs once");
    }

    /**
     * Gym attendants are placed first through CIVGymMinionSetup, then each gym's guide and leader
     * in pairs, with an extra Xiao Yao guide and arena actor in the electric gym.
     */
    private static void initializeGyms(ServerLevel serverLevel) {
        if (CIVConfig.isNpcPlacementOnWorldGenerationDisabled()) {
            return;
        }

        CIVMainSavedData savedData = CIVMainSavedData.get(serverLevel);

        if (savedData.isNpcPlaced(serverLevel)) {
            return;
        }

        // Without the attendant NPC class the attendants cannot be created, so the routine stops
        // before any spawn and leaves the flag unset for a retry.
        if (NPCClasses.getByIdentifier(CIVGymMinionSetup.NPC_CLASS_ID) == null) {
            CIVCoreMod.LOGGER.error("[ServerEvents] The Gym attendant battle NPC class is not loaded; initialization deferred");
            return;
        }

        // spawnAll reports whether every attendant was placed; on false no guide or leader is
        // spawned and the flag stays unset, so the whole routine runs again on a later load or
        // start.
        if (!CIVGymMinionSetup.spawnAll(serverLevel)) {
            CIVCoreMod.LOGGER.error("[ServerEvents] Failed to place all Gym attendants; initialization will retry");
            return;
        }

        CIVEntities.ROCK_GYM_GUIDE_1_GYMS.get().spawn(serverLevel, npcSpawnPos(WorldUtils.rockGymGuide1Gyms), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.ROCK_LEADER, WorldUtils.rockGymLeader1Gyms, WorldUtils.rockGymLeader1GymsYaw);
        CIVEntities.GRASS_GYM_GUIDE_1_GYMS.get().spawn(serverLevel, npcSpawnPos(WorldUtils.grassGymGuide1Gyms), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.GRASS_LEADER, WorldUtils.grassGymLeader1Gyms, WorldUtils.grassGymLeader1GymsYaw);
        CIVEntities.GHOST_GYM_GUIDE_1_GYMS.get().spawn(serverLevel, npcSpawnPos(WorldUtils.ghostGymGuide1Gyms), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.GHOST_GYM_LEADER, WorldUtils.ghostGymLeader2Gyms, WorldUtils.ghostGymLeader2GymsYaw);
        CIVEntities.ICE_GYM_GUIDE_1_GYMS.get().spawn(serverLevel, npcSpawnPos(WorldUtils.iceGymGuide1Gyms), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.ICE_LEADER, WorldUtils.iceGymLeader1Gyms, WorldUtils.iceGymLeader1GymsYaw);
        CIVEntities.GROUND_GYM_GUIDE_1_GYMS.get().spawn(serverLevel, npcSpawnPos(WorldUtils.groundGymGuide1Gyms), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.GROUND_LEADER, WorldUtils.groundGymLeader1Gyms, WorldUtils.groundGymLeader1GymsYaw);
        CIVEntities.FIRE_GYM_GUIDE_1_GYMS.get().spawn(serverLevel, npcSpawnPos(WorldUtils.fireGymGuide1Gyms), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.FIRE_LEADER, WorldUtils.fireGymLeader1Gyms, WorldUtils.fireGymLeader1GymsYaw);
        CIVEntities.DARK_GYM_GUIDE_1_GYMS.get().spawn(serverLevel, npcSpawnPos(WorldUtils.darkGymGuide1Gyms), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.DARK_LEADER, WorldUtils.darkGymLeader1Gyms, WorldUtils.darkGymLeader1GymsYaw);
        CIVEntities.ELECTRIC_GYM_GUIDE_1_GYMS.get().spawn(serverLevel, npcSpawnPos(WorldUtils.electricGymGuide1Gyms), MobSpawnType.SPAWNER);
        CIVEntities.XIAO_YAO_12_ELECTRIC_GYM_GUIDE_GYMS.get().spawn(serverLevel, npcSpawnPos(WorldUtils.xiaoYao12ElectricGymGuideGyms), MobSpawnType.SPAWNER);
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.ELECTRIC_LEADER, WorldUtils.electricGymLeader1Gyms, WorldUtils.electricGymLeader1GymsYaw);
        // The arena Xiao Yao is turned toward the electric gym leader's configured position
        // instead of using a stored yaw.
        spawnStoryDialogueActor(serverLevel, StoryDialogueActorRole.ELECTRIC_XIAO_13, WorldUtils.xiaoYao13ElectricGymArenaGyms,
                yawToward(WorldUtils.xiaoYao13ElectricGymArenaGyms, WorldUtils.electricGymLeader1Gyms));

        savedData.setNpcPlaced(serverLevel, true);
        CIVCoreMod.LOGGER.info("[ServerEvents] Placed Gym story NPCs once");
    }

    /**
     * Spawns the chapter 10 End cast and the scene Zekrom; unlike the city and gym routines there
     * is no NPC class check, so only the config switch and the flag can stop it.
     */
    private static void initializeEnd(ServerLevel level) {
        if (CIVConfig.isNpcPlacementOnWorldGenerationDisabled()) {
            return;
        }

        CIVMainSavedData savedData = CIVMainSavedData.get(level);
        if (savedData.isNpcPlaced(level)) {
            return;
        }

        // The three shadow elites and the professor share the fixed yaw 180, while Xiao Yao and
        // Merlin use configured yaws.
        spawnFixedActor(level, Chapter10ActorRole.SHADOW_ELITE_1, WorldUtils.dragonspiralShadowElite1End, 180F);
        spawnFixedActor(level, Chapter10ActorRole.SHADOW_ELITE_2, WorldUtils.dragonspiralShadowElite2End, 180F);
        spawnFixedActor(level, Chapter10ActorRole.SHADOW_ELITE_3, WorldUtils.dragonspiralShadowElite3End, 180F);
        spawnFixedActor(level, Chapter10ActorRole.END_PROFESSOR, WorldUtils.dragonspiralProfessorEnd, 180F);
        spawnFixedActor(level, Chapter10ActorRole.END_XIAO, WorldUtils.dragonspiralXiaoYaoEnd, WorldUtils.dragonspiralXiaoYaoEndYaw);
        spawnFixedActor(level, Chapter10ActorRole.MERLIN, WorldUtils.dragonspiralMerlinEnd, WorldUtils.dragonspiralMerlinEndYaw);
        BlockPos zekromPos = WorldUtils.dragonspiralZekromEnd;
        CobblemonPokemonUtils.spawnChapter10SceneZekrom(level, zekromPos.getX() + 0.5, zekromPos.getY(),
                zekromPos.getZ() + 0.5, WorldUtils.dragonspiralZekromEndYaw);

        savedData.setNpcPlaced(level, true);
        CIVCoreMod.LOGGER.info("[ServerEvents] Placed End story NPCs once");
    }

    /**
     * Creates a chapter 10 actor, configures it, positions it and adds it to the level, in that
     * order, so role and home are set before the entity enters the world.
     */
    private static void spawnFixedActor(ServerLevel level, Chapter10ActorRole role, BlockPos home, float yaw) {
        // Several roles share one entity type and are told apart only by configure; as a switch
        // expression over an enum without a default, it must name every role, so adding a role
        // requires a case here.
        AbstractChapter10ActorEntity entity = switch (role) {
            case HOST -> CIVEntities.CHAPTER_10_LEAGUE_HOST.get().create(level);
            case STEEL -> CIVEntities.CHAPTER_10_STEEL_ELITE.get().create(level);
            case DRAGON -> CIVEntities.CHAPTER_10_DRAGON_ELITE.get().create(level);
            case PSYCHIC -> CIVEntities.CHAPTER_10_PSYCHIC_ELITE.get().create(level);
            case FLYING -> CIVEntities.CHAPTER_10_FLYING_ELITE.get().create(level);
            case LOST_CASTLE_STEEL, LOST_CASTLE_DRAGON, LOST_CASTLE_PSYCHIC, LOST_CASTLE_FLYING ->
                    CIVEntities.CHAPTER_10_LOST_CASTLE_ELITE.get().create(level);
            case OUTSKIRTS_XIAO, END_XIAO -> CIVEntities.CHAPTER_10_XIAO_YAO.get().create(level);
            case END_PROFESSOR, CHAMPION -> CIVEntities.CHAPTER_10_PROFESSOR.get().create(level);
            case MERLIN -> CIVEntities.CHAPTER_10_MERLIN.get().create(level);
            case SHADOW_ELITE_1, SHADOW_ELITE_2, SHADOW_ELITE_3 ->
                    CIVEntities.CHAPTER_10_SHADOW_ELITE.get().create(level);
        };
        // EntityType.create returns null when the entity cannot be created; the failure is logged
        // and nothing is added.
        if (entity == null) {
            CIVCoreMod.LOGGER.error("[ServerEvents] Failed to create fixed actor {}", role.id());
            return;
        }
        entity.configure(role, home);
        BlockPos spawn = npcSpawnPos(home);
        // The NPC is raised by npcSpawnPos and centred with +0.5 on X and Z; the yaw is applied
        // here with pitch 0, so no separate facing call is needed.
        entity.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, yaw, 0F);
        // addFreshEntity returns false when the level rejects the entity; the failure is only
        // logged, and the calling initializer carries on and still sets its flag.
        if (!level.addFreshEntity(entity)) {
            CIVCoreMod.LOGGER.error("[ServerEvents] Failed to add fixed actor {}", role.id());
        }
    }

    /**
     * Same create, configure, move and add sequence as spawnFixedActor, with the entity type
     * chosen by the role.
     */
    private static void spawnStoryDialogueActor(ServerLevel level, StoryDialogueActorRole role,
                                                BlockPos home, float yaw) {
        // Roles reporting isXiaoYao use the dedicated Xiao Yao actor type and all other roles use
        // the generic story actor type, while configure receives the same role either way.
        AbstractStoryDialogueActorEntity actor = role.isXiaoYao()
                ? CIVEntities.XIAO_YAO_STORY_DIALOGUE_ACTOR.get().create(level)
                : CIVEntities.STORY_DIALOGUE_ACTOR.get().create(level);
        if (actor == null) {
            CIVCoreMod.LOGGER.error("[ServerEvents] Failed to create story actor {}", role.id());
            return;
        }
        actor.configure(role, home);
        BlockPos spawn = npcSpawnPos(home);
        actor.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, yaw, 0F);
        if (!level.addFreshEntity(actor)) {
            CIVCoreMod.LOGGER.error("[ServerEvents] Failed to add story actor {}", role.id());
        }
    }

    /**
     * Unlike the other actor helpers this uses EntityType.spawn, so the entity is already in the
     * level when StoryTrainerUtils.face turns it to the given yaw.
     */
    private static void spawnLegendaryActor(ServerLevel level,
                                            EntityType<LegendaryStoryActorEntity> type,
                                            BlockPos home, float yaw) {
        LegendaryStoryActorEntity actor = type.spawn(level, npcSpawnPos(home), MobSpawnType.SPAWNER);
        if (actor == null) {
            // The registry key of the entity type identifies which legendary actor failed, since
            // there is no role id here.
            CIVCoreMod.LOGGER.error("[ServerEvents] Failed to create legendary actor {}",
                    BuiltInRegistries.ENTITY_TYPE.getKey(type));
            return;
        }
        StoryTrainerUtils.face(actor, yaw);
    }

    /**
     * Returns the Minecraft yaw that turns an entity at origin toward target on the horizontal
     * plane, ignoring Y.
     */
    private static float yawToward(BlockPos origin, BlockPos target) {
        double dx = target.getX() - origin.getX();
        double dz = target.getZ() - origin.getZ();
        // atan2 gives the angle from +X toward +Z, and subtracting 90 turns it into yaw, where 0
        // faces +Z. For a target 10 blocks along +Z, atan2(10, 0) is 90° and the result is 0. If
        // both positions match, atan2(0, 0) is 0 and the result is -90.
        return (float) Math.toDegrees(Math.atan2(dz, dx)) - 90F;
    }

    /**
     * Every NPC and actor spawn goes through this, but scene Pokémon, the Pokémon box and the
     * teleport anchors use their configured positions unchanged.
     */
    private static BlockPos npcSpawnPos(BlockPos configuredPos) {
        // above(2) returns a new position two blocks higher and leaves the configured WorldUtils
        // position unchanged.
        return configuredPos.above(2);
    }
}
