package com.garlania.civ.util;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.level.CIVMainSavedData;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Fixed places of the story world (NPC homes, anchors, spawns, portals) and world helpers.
 *
 * <p>The positions and yaws are data of the mod's built world, which this repository does not
 * hold. Only the three portals come from the project (LapilazWaypointClient); every other
 * position is a placeholder and every yaw is 0 until the real values are filled in. A placeholder
 * is placeholder(n), a spot on a grid 40 blocks apart in its dimension, or a spot at most 16 blocks
 * beside the first place of its scene, or beside where the story's code puts the player for the
 * scene's battle, so that each search the story makes for one place of a scene, from another or
 * from the player standing at another, reaches it. A placeholder of one scene stands at least 28
 * blocks from the placeholders of the others; the three real portals stand 21 to 24 blocks
 * apart.</p>
 */
public final class WorldUtils {
    /**
     * Translatable name of the gyms dimension, used as a text argument.
     */
    public static final Component GYMS_NAME = Component.translatable("gui.incandescentveritycore.waystones.gyms");

    /**
     * Search radius in chunks for getNearbyStructurePos, the same as the vanilla locate command.
     */
    private static final int STRUCTURE_SEARCH_RADIUS = 100;

    // Research institute
    public static final BlockPos campfirePotResearchInstitute = placeholder(1);
    public static final BlockPos legendaryMewtwoProfessorResearchInstitute = placeholder(2);
    public static final BlockPos legendaryMewtwoSceneResearchInstitute = placeholder(3);
    public static final BlockPos pokemonBoxResearchInstitute = placeholder(4);
    public static final BlockPos profAssistant1ResearchInstitute = placeholder(5);
    public static final BlockPos profAssistant2ResearchInstitute = placeholder(6);
    public static final BlockPos profAssistant3ResearchInstitute = placeholder(7);
    public static final BlockPos profGarlania1ResearchInstitute = placeholder(8);
    public static final BlockPos profGarlania2ResearchInstitute = profGarlania1ResearchInstitute.offset(12, 0, 0);
    public static final BlockPos profGarlania3ResearchInstitute = placeholder(10);
    public static final BlockPos profGarlania4ResearchInstitute = placeholder(11);
    public static final BlockPos profGarlania5ResearchInstitute = placeholder(12);
    public static final BlockPos profGarlania6ResearchInstitute = placeholder(13);
    public static final BlockPos researchInstituteSpawn = placeholder(14);
    public static final BlockPos teleportAnchorResearchInstitute = placeholder(15);
    public static final BlockPos trainingSimulatorProfessorResearchInstitute = placeholder(16);
    public static final BlockPos trainingSimulatorResearchInstitute = placeholder(17);
    public static final BlockPos xiaoYao1ResearchInstitute = placeholder(18);
    public static final BlockPos xiaoYao2ResearchInstitute = placeholder(19);
    public static final BlockPos xiaoYao3ResearchInstitute = placeholder(20);
    public static final BlockPos xiaoYao4ResearchInstitute = profGarlania3ResearchInstitute.offset(-6, 0, 0);
    public static final BlockPos xiaoYao5ResearchInstitute = profGarlania4ResearchInstitute.offset(6, 0, 0);
    public static final BlockPos xiaoYao6ResearchInstitute = placeholder(23);

    // Lapilaz City
    public static final BlockPos arcadeMerchantLapilazCity = placeholder(1);
    public static final BlockPos battleTowerEmployeeLapilazCity = placeholder(2);
    public static final BlockPos berryMerchantLapilazCity = placeholder(3);
    public static final BlockPos blackMarketMerchantLapilazCity = placeholder(4);
    public static final BlockPos blackMarketMerlinLapilazCity = placeholder(5);
    public static final BlockPos blackMarketXiaoYaoLapilazCity = placeholder(6);
    public static final BlockPos blacksmithMerchantLapilazCity = placeholder(7);
    public static final BlockPos chapter10OutskirtsXiaoYaoLapilazCity = placeholder(8);
    public static final BlockPos daycareClerkLapilazCity = placeholder(9);
    public static final BlockPos distortionWorldPortalLapilazCity = new BlockPos(-18, 13, 78);
    public static final BlockPos eliteFourArenaCenterLapilazCity = placeholder(10);
    public static final BlockPos eliteFourArenaExitLapilazCity = placeholder(11);
    public static final BlockPos eliteFourDragonLapilazCity = eliteFourArenaCenterLapilazCity.offset(8, 0, -12);
    public static final BlockPos eliteFourFlyingLapilazCity = eliteFourArenaCenterLapilazCity.offset(8, 0, -4);
    public static final BlockPos eliteFourHostLapilazCity = eliteFourArenaCenterLapilazCity.offset(-8, 0, 0);
    public static final BlockPos eliteFourPsychicLapilazCity = eliteFourArenaCenterLapilazCity.offset(8, 0, 4);
    public static final BlockPos eliteFourSteelLapilazCity = eliteFourArenaCenterLapilazCity.offset(8, 0, 12);
    public static final BlockPos experienceMerchantLapilazCity = placeholder(17);
    public static final BlockPos foodMerchantLapilazCity = placeholder(18);
    public static final BlockPos ghostGymLeader1LapilazCity = new BlockPos(-119, 7, -126);
    public static final BlockPos healingMachineLapilazCity = placeholder(20);
    public static final BlockPos hoopaMerchantLapilazCity = placeholder(21);
    public static final BlockPos leagueChampionLapilazCity = eliteFourArenaCenterLapilazCity.offset(16, 0, 0);
    public static final BlockPos legendaryLapilazArcadia = placeholder(23);
    public static final BlockPos legendaryLapilazArchie = placeholder(24);
    public static final BlockPos legendaryLapilazGroudon = placeholder(25);
    public static final BlockPos legendaryLapilazHuangmeng = placeholder(26);
    public static final BlockPos legendaryLapilazKyogre = placeholder(27);
    public static final BlockPos legendaryLapilazMaxie = placeholder(28);
    public static final BlockPos legendaryLapilazPerarisu = placeholder(29);
    public static final BlockPos legendaryLapilazProfessor = placeholder(30);
    public static final BlockPos legendaryLapilazRayquaza = placeholder(31);
    public static final BlockPos legendaryLapilazSangbai = placeholder(32);
    public static final BlockPos legendaryLapilazXiaoYao = placeholder(33);
    public static final BlockPos medicineMerchantLapilazCity = placeholder(34);
    public static final BlockPos miracleTradeMachineLapilazCity = placeholder(35);
    public static final BlockPos moveTutorLapilazCity = placeholder(36);
    public static final BlockPos nurseJoy1LapilazCity = placeholder(37);
    public static final BlockPos pokeBallMerchantLapilazCity = placeholder(38);
    public static final BlockPos pokemonFoodMerchantLapilazCity = placeholder(39);
    public static final BlockPos pokemonPcLapilazCity = placeholder(40);
    public static final BlockPos profJingliLapilazCity = placeholder(41);
    public static final BlockPos safariMerchantLapilazCity = placeholder(42);
    public static final BlockPos safariPortalLapilazCity = new BlockPos(0, 13, 66);
    public static final BlockPos sceneCrystalOnixLapilazCity = ghostGymLeader1LapilazCity.offset(0, 0, 8);
    public static final BlockPos sceneKoraidonNerfLapilazCity = placeholder(44);
    public static final BlockPos sceneMiraidonNerfLapilazCity = placeholder(45);
    public static final BlockPos shadowAdmin1LapilazCity = ghostGymLeader1LapilazCity.offset(-6, 0, 0);
    public static final BlockPos shadowAdmin2LapilazCity = ghostGymLeader1LapilazCity.offset(6, 0, 0);
    public static final BlockPos shadowGrunt1LapilazCity = new BlockPos(-13, 6, 16);
    public static final BlockPos shadowGrunt2LapilazCity = shadowGrunt1LapilazCity.offset(6, 0, 0);
    public static final BlockPos smartphoneMerchantLapilazCity = placeholder(50);
    public static final BlockPos teleportAnchorLapilazCity = placeholder(51);
    public static final BlockPos trainerHomeInnRoom1LapilazCity = placeholder(52);
    public static final BlockPos trainerHomeInnRoom2LapilazCity = placeholder(53);
    public static final BlockPos trainerHomeInnWaypointLapilazCity = placeholder(54);
    public static final BlockPos trainerHomeReceptionistLapilazCity = placeholder(55);
    public static final BlockPos undergroundPassagePortalLapilazCity = new BlockPos(-18, 13, 54);
    public static final BlockPos xiaoYao1LapilazCity = shadowGrunt1LapilazCity.offset(9, 0, -7);
    public static final BlockPos xiaoYao2LapilazCity = nurseJoy1LapilazCity.offset(6, 0, 0);
    public static final BlockPos xiaoYao3RestaurantLapilazCity = placeholder(58);

    // Gyms. Each leader stands beside the spot where its chapter puts the player for the battle.
    public static final BlockPos darkGymGuide1Gyms = placeholder(1);
    public static final BlockPos darkGymLeader1Gyms = new BlockPos(187, 71, 14);
    public static final BlockPos electricGymGuide1Gyms = placeholder(3);
    public static final BlockPos electricGymLeader1Gyms = new BlockPos(135, 66, -133);
    public static final BlockPos fireGymGuide1Gyms = placeholder(5);
    public static final BlockPos fireGymLeader1Gyms = new BlockPos(138, 68, 194);
    public static final BlockPos ghostGymGuide1Gyms = placeholder(7);
    public static final BlockPos ghostGymLeader2Gyms = new BlockPos(-195, 67, 31);
    public static final BlockPos grassGymGuide1Gyms = placeholder(9);
    public static final BlockPos grassGymLeader1Gyms = new BlockPos(-156, 57, -133);
    public static final BlockPos groundGymGuide1Gyms = placeholder(11);
    public static final BlockPos groundGymLeader1Gyms = new BlockPos(-7, 63, 208);
    public static final BlockPos gymsSpawn = placeholder(13);
    public static final BlockPos iceGymGuide1Gyms = placeholder(14);
    public static final BlockPos iceGymLeader1Gyms = new BlockPos(-155, 71, 178);
    public static final BlockPos rockGymGuide1Gyms = placeholder(16);
    public static final BlockPos rockGymLeader1Gyms = new BlockPos(-2, 74, -203);
    public static final BlockPos teleportAnchorGyms = placeholder(18);
    public static final BlockPos xiaoYao12ElectricGymGuideGyms = placeholder(19);
    public static final BlockPos xiaoYao13ElectricGymArenaGyms = electricGymLeader1Gyms.offset(8, 0, 0);

    // The End (dragon spiral tower)
    public static final BlockPos dragonspiralMerlinEnd = placeholder(2).offset(-12, 0, 0);
    public static final BlockPos dragonspiralProfessorEnd = placeholder(2);
    public static final BlockPos dragonspiralShadowElite1End = placeholder(3);
    public static final BlockPos dragonspiralShadowElite2End = placeholder(4);
    public static final BlockPos dragonspiralShadowElite3End = placeholder(5);
    public static final BlockPos dragonspiralXiaoYaoEnd = dragonspiralProfessorEnd.offset(0, 0, 12);
    public static final BlockPos dragonspiralZekromEnd = placeholder(7);

    // Facing of the actors placed at the positions above, in degrees.
    public static final float blackMarketMerlinLapilazCityYaw = 0F;
    public static final float blackMarketXiaoYaoLapilazCityYaw = 0F;
    public static final float darkGymLeader1GymsYaw = 0F;
    public static final float dragonspiralMerlinEndYaw = 0F;
    public static final float dragonspiralXiaoYaoEndYaw = 0F;
    public static final float dragonspiralZekromEndYaw = 0F;
    public static final float electricGymLeader1GymsYaw = 0F;
    public static final float fireGymLeader1GymsYaw = 0F;
    public static final float ghostGymLeader1LapilazCityYaw = 0F;
    public static final float ghostGymLeader2GymsYaw = 0F;
    public static final float grassGymLeader1GymsYaw = 0F;
    public static final float groundGymLeader1GymsYaw = 0F;
    public static final float iceGymLeader1GymsYaw = 0F;
    public static final float legendaryLapilazGroudonYaw = 0F;
    public static final float legendaryLapilazHumanYaw = 0F;
    public static final float legendaryLapilazKyogreYaw = 0F;
    public static final float legendaryLapilazRayquazaYaw = 0F;
    public static final float legendaryMewtwoProfessorResearchInstituteYaw = 0F;
    public static final float legendaryMewtwoSceneResearchInstituteYaw = 0F;
    public static final float rockGymLeader1GymsYaw = 0F;
    public static final float sceneCrystalOnixLapilazCityYaw = 0F;
    public static final float shadowAdmin1LapilazCityYaw = 0F;
    public static final float shadowAdmin2LapilazCityYaw = 0F;
    public static final float shadowGrunt1LapilazCityYaw = 0F;
    public static final float shadowGrunt2LapilazCityYaw = 0F;
    public static final float xiaoYao1LapilazCityYaw = 0F;
    public static final float xiaoYao3ResearchInstituteYaw = 0F;
    public static final float xiaoYao5ResearchInstituteYaw = 0F;

    /**
     * The daily Shadow Team pairs in Lapilaz City: each group holds two positions, and each member
     * faces the other one.
     */
    public static final List<List<BlockPos>> dailyShadowGroupsLapilazCity = List.of(
            List.of(placeholder(101), placeholder(101).offset(6, 0, 0)),
            List.of(placeholder(102), placeholder(102).offset(6, 0, 0)),
            List.of(placeholder(103), placeholder(103).offset(6, 0, 0)),
            List.of(placeholder(104), placeholder(104).offset(6, 0, 0)));

    private WorldUtils() {
    }

    /**
     * Placeholder spots lie on a grid five wide, 40 blocks apart, so no two of them come within the
     * Elite Four arena's 35-block guard, a gym guide's 30-block gate or an automatic dialogue's radius
     * (at most 32) of each other. The first 25 lie within 113 blocks of the origin, inside the
     * research institute's boundary. The places set beside a scene's first place come nearer: up to
     * 16 blocks from it, and down to 28 blocks from a place of another scene (the End's Xiao Yao from
     * Zekrom; a daily Shadow pair's second member is 34 blocks from the next pair's first).
     */
    private static BlockPos placeholder(int index) {
        return new BlockPos(40 * ((index - 1) % 5 - 2), 64, 40 * ((index - 1) / 5 - 2));
    }

    public static void teleportToResearchInstitute(ServerPlayer player) {
        teleport(player, CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY, researchInstituteSpawn);
    }

    public static void teleportToLapilazCity(ServerPlayer player) {
        teleport(player, CIVDimensions.LAPILAZ_CITY_LEVEL_KEY, null);
    }

    public static void teleportToGyms(ServerPlayer player) {
        teleport(player, CIVDimensions.GYMS_LEVEL_KEY, gymsSpawn);
    }

    /**
     * Goes to the village stored at the first join, or to the overworld spawn when none is stored.
     */
    public static void teleportToOverworld(ServerPlayer player) {
        BlockPos village = CIVMainSavedData.get(player.server.overworld()).getVillagePos();
        teleport(player, Level.OVERWORLD, village.equals(BlockPos.ZERO) ? null : village);
    }

    /**
     * A null target means the level's shared spawn. The player lands on the block centre and keeps
     * the view direction; a level that is not loaded leaves the player where they are.
     */
    private static void teleport(ServerPlayer player, ResourceKey<Level> dimension, @Nullable BlockPos target) {
        ServerLevel level = player.server.getLevel(dimension);
        if (level == null) {
            CIVCoreMod.LOGGER.warn("[WorldUtils] Level {} is unavailable for teleport", dimension.location());
            return;
        }
        BlockPos pos = target == null ? level.getSharedSpawnPos() : target;
        player.teleportTo(level, pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, player.getYRot(), player.getXRot());
    }

    /**
     * True when the position lies inside a piece of a started structure with that id, e.g.
     * "tlc:lost_castle". An id that does not parse gives false.
     */
    public static boolean isInStructure(ServerLevel level, Vec3 position, String structureId) {
        ResourceLocation id = ResourceLocation.tryParse(structureId);
        return id != null && level.structureManager()
                .getStructureWithPieceAt(BlockPos.containing(position), ResourceKey.create(Registries.STRUCTURE, id))
                .isValid();
    }

    /**
     * The nearest structure of a structure tag written as "#namespace:path", or null when none is
     * found within STRUCTURE_SEARCH_RADIUS chunks.
     */
    @Nullable
    public static BlockPos getNearbyStructurePos(ServerLevel level, Vec3 position, String structureTag) {
        ResourceLocation id = ResourceLocation.tryParse(structureTag.startsWith("#") ? structureTag.substring(1) : structureTag);
        if (id == null) {
            return null;
        }
        return level.findNearestMapStructure(TagKey.create(Registries.STRUCTURE, id), BlockPos.containing(position),
                STRUCTURE_SEARCH_RADIUS, false);
    }

    /**
     * The first free block above the ground of column x, z.
     */
    public static BlockPos getSurfaceBlockPos(ServerLevel level, int x, int z) {
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
    }
}
