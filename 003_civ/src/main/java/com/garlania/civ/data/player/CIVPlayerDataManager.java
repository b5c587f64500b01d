/*
 * Keeps typed per-player story flags, numbers and strings in the player's CIVPlayerData attachment
 * and pushes each server-side change to that player's client. Every BoolData, LongData and
 * StringData constant registers its key in REGISTERED_DATA while the class initializes, so the
 * debug methods can list, read and set any of them from text through a DebugDataEntry adapter.
 * Reads and writes on the typed constants go through the package-private helpers here. A boolean
 * write sends a single-key BoolDataSyncPacket, while long, string, compound and removal writes
 * resend the whole serialized data. A repeated key string makes class initialization fail.
 */
package com.garlania.civ.data.player;

import com.garlania.civ.data.CIVAttachments;
import com.garlania.civ.network.BoolDataSyncPacket;
import com.garlania.civ.network.PlayerDataSyncPacket;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 类型安全的玩家持久化数据管理器
 * 已注册的 key 通过 {@link BoolData} 等内部类型常量管理
 */
public class CIVPlayerDataManager {

    /**
     * Registry of every typed key, filled by the BoolData, LongData and StringData constructors as
     * the static constants below are created. It must stay declared above those constants: static
     * fields initialize in textual order, so moving it below them would leave it null when the
     * first constructor calls registerData, and loading the class would fail. The linked map keeps
     * registration order, which is the order getRegisteredDataKeys reports.
     */
    private static final Map<String, DebugDataEntry> REGISTERED_DATA = new LinkedHashMap<>();

    // ==== 通用数据 ====
    public static final BoolData firstJoinDone = new BoolData("first_joint", false);
    /**
     * Long values are written through putLongData, so every change to this key resends the full
     * serialized player data rather than a single entry.
     */
    public static final LongData prologueAcceptGameTime = new LongData("prologue_accept_game_time", 0L);
    public static final BoolData pendingBriefcaseChoice = new BoolData("pending_briefcase_choice", false);
    public static final BoolData briefcaseInteractionReady = new BoolData("briefcase_interaction_ready", false);
    public static final BoolData briefcaseStarterChosen = new BoolData("briefcase_starter_chosen", false);
    /**
     * With an empty default, an empty stored string and a put with null both resolve to the empty
     * string on read.
     */
    public static final StringData starterSpeciesPath = new StringData("starter_species_path", "");
    /**
     * This is the only StringData constant here with a non-empty default, so it is the one key
     * where an empty stored string cannot be read back as empty: get reports "normal" instead.
     */
    public static final StringData difficulty = new StringData("difficulty", "normal");
    public static final BoolData selectedBabyDifficulty = new BoolData("selected_baby_difficulty", false);
    public static final LongData allHardClearProgress = new LongData("all_hard_clear_progress", 0L);
    /**
     * The key that is stored, synced and registered is the string argument, not the field name.
     * Lookups, packets and the debug commands all use "display_prof_quill_1", so renaming the
     * field changes nothing stored, while editing the string points the flag at a different entry.
     */
    public static final BoolData displayProfGarlania1ResearchInstitute = new BoolData("display_prof_quill_1", false);
    public static final BoolData displayProfGarlania2ResearchInstitute = new BoolData("display_prof_quill_2", false);
    public static final BoolData displayProfGarlania3ResearchInstitute = new BoolData("display_prof_quill_3", false);
    public static final BoolData displayProfGarlania4ResearchInstitute = new BoolData("display_prof_quill_4_research_institute", false);
    public static final BoolData displayProfGarlania6ResearchInstitute = new BoolData("display_prof_quill_6_research_institute", false);
    public static final BoolData displayProfAssistant1ResearchInstitute = new BoolData("display_prof_assistant_1_research_institute", false);
    public static final BoolData displayProfAssistant2ResearchInstitute = new BoolData("display_prof_assistant_2_research_institute", false);
    public static final BoolData displayProfAssistant3ResearchInstitute = new BoolData("display_prof_assistant_3_research_institute", false);
    public static final BoolData displayTrainingSimulatorProfessorResearchInstitute = new BoolData("display_training_simulator_professor", false);
    public static final BoolData displayXiaoYao1ResearchInstitute = new BoolData("display_xiao_yao_1", false);
    public static final BoolData displayXiaoYao2ResearchInstitute = new BoolData("display_xiao_yao_2", false);
    public static final BoolData displayXiaoYao3ResearchInstitute = new BoolData("display_xiao_yao_3", false);
    public static final BoolData prologueRealXiaoYaoRevealed = new BoolData("prologue_real_xiao_yao_revealed", false);
    public static final BoolData displayXiaoYao4ResearchInstitute = new BoolData("display_xiao_yao_4", false);
    public static final BoolData displayXiaoYao6ResearchInstitute = new BoolData("display_xiao_yao_6_research_institute", false);
    public static final BoolData displayXiaoYao10ResearchInstitute = new BoolData("display_xiao_yao_10_research_institute", false);
    public static final BoolData displayNurseJoy1LapilazCity = new BoolData("display_nurse_joy_1_lapilaz_city", false);
    public static final BoolData displayXiaoYao5LapilazCity = new BoolData("display_xiao_yao_5_lapilaz_city", false);
    public static final BoolData displayShadowGrunt1LapilazCity = new BoolData("display_shadow_grunt_1_lapilaz_city", false);
    public static final BoolData displayShadowGrunt2LapilazCity = new BoolData("display_shadow_grunt_2_lapilaz_city", false);
    public static final BoolData displayXiaoYao7LapilazCity = new BoolData("display_xiao_yao_7_lapilaz_city", false);
    public static final BoolData displaySceneMiraidonNerfLapilazCity = new BoolData("display_scene_miraidon_nerf_lapilaz_city", false);
    public static final BoolData displaySceneKoraidonNerfLapilazCity = new BoolData("display_scene_koraidon_nerf_lapilaz_city", false);
    public static final BoolData chapter1ShadowGruntsRetreated = new BoolData("chapter1_shadow_grunts_retreated", false);
    public static final BoolData displayRockGymGuide1Gyms = new BoolData("display_rock_gym_guide_1_gyms", false);
    public static final BoolData displayRockGymLeader1Gyms = new BoolData("display_rock_gym_leader_1_gyms", false);
    public static final BoolData displayGrassGymGuide1Gyms = new BoolData("display_grass_gym_guide_1_gyms", false);
    public static final BoolData displayGrassGymLeader1Gyms = new BoolData("display_grass_gym_leader_1_gyms", false);
    public static final BoolData displayGhostGymGuide1Gyms = new BoolData("display_ghost_gym_guide_1_gyms", false);
    public static final BoolData displayGhostGymLeader1LapilazCity = new BoolData("display_ghost_gym_leader_1_lapilaz_city", false);
    public static final BoolData displayShadowAdmin1LapilazCity = new BoolData("display_shadow_admin_1_lapilaz_city", false);
    public static final BoolData displayShadowAdmin2LapilazCity = new BoolData("display_shadow_admin_2_lapilaz_city", false);
    public static final BoolData displaySceneCrystalOnixLapilazCity = new BoolData("display_scene_crystal_onix_lapilaz_city", false);
    public static final BoolData displayGhostGymLeader2Gyms = new BoolData("display_ghost_gym_leader_2_gyms", false);
    public static final BoolData ghostShadowAdminsRetreated = new BoolData("ghost_shadow_admins_retreated", false);
    public static final BoolData darkShadowMembersRetreated = new BoolData("dark_shadow_members_retreated", false);
    public static final BoolData displayIceGymGuide1Gyms = new BoolData("display_ice_gym_guide_1_gyms", false);
    public static final BoolData displayIceGymLeader1Gyms = new BoolData("display_ice_gym_leader_1_gyms", false);

    public static final BoolData displayProfGarlania5ResearchInstitute = new BoolData("display_prof_quill_5_research_institute", false);
    public static final BoolData displayBlackMarketXiaoYaoLapilazCity = new BoolData("display_black_market_xiao_yao_lapilaz_city", false);
    public static final BoolData displayBlackMarketMerlinLapilazCity = new BoolData("display_black_market_merlin_lapilaz_city", false);
    public static final BoolData displayProfJingliLapilazCity = new BoolData("display_prof_jingli_lapilaz_city", false);

    public static final BoolData displayGroundGymGuide1Gyms = new BoolData("display_ground_gym_guide_1_gyms", false);
    public static final BoolData displayGroundGymLeader1Gyms = new BoolData("display_ground_gym_leader_1_gyms", false);
    public static final BoolData displayFireGymGuide1Gyms = new BoolData("display_fire_gym_guide_1_gyms", false);
    public static final BoolData displayFireGymLeader1Gyms = new BoolData("display_fire_gym_leader_1_gyms", false);
    public static final BoolData displayXiaoYao8LapilazCity = new BoolData("display_xiao_yao_8_lapilaz_city", false);
    public static final BoolData displayXiaoYao9FinalIsland = new BoolData("display_xiao_yao_9_final_island", false);
    public static final BoolData displayXiaoYao11DarkGymNether = new BoolData("display_xiao_yao_11_dark_gym_nether", false);
    public static final BoolData displayShadowGrunt3DarkGymNether = new BoolData("display_shadow_grunt_3_dark_gym_nether", false);
    public static final BoolData displayDarkGymGuide1Gyms = new BoolData("display_dark_gym_guide_1_gyms", false);
    public static final BoolData displayDarkGymLeader1Gyms = new BoolData("display_dark_gym_leader_1_gyms", false);
    public static final BoolData displayElectricGymGuide1Gyms = new BoolData("display_electric_gym_guide_1_gyms", false);
    public static final BoolData displayElectricGymLeader1Gyms = new BoolData("display_electric_gym_leader_1_gyms", false);
    public static final BoolData displayXiaoYao12ElectricGymGuideGyms = new BoolData("display_xiao_yao_12_electric_gym_guide_gyms", false);
    public static final BoolData displayXiaoYao13ElectricGymArenaGyms = new BoolData("display_xiao_yao_13_electric_gym_arena_gyms", false);
    public static final BoolData displayChapter10HostLapilazCity = new BoolData("display_chapter10_host_lapilaz_city", false);
    public static final BoolData displayEliteFourSteelLapilazCity = new BoolData("display_elite_four_steel_lapilaz_city", false);
    public static final BoolData displayEliteFourDragonLapilazCity = new BoolData("display_elite_four_dragon_lapilaz_city", false);
    public static final BoolData displayEliteFourPsychicLapilazCity = new BoolData("display_elite_four_psychic_lapilaz_city", false);
    public static final BoolData displayEliteFourFlyingLapilazCity = new BoolData("display_elite_four_flying_lapilaz_city", false);
    public static final BoolData displayChapter10LostCastleSteel = new BoolData("display_chapter10_lost_castle_steel", false);
    public static final BoolData displayChapter10LostCastleDragon = new BoolData("display_chapter10_lost_castle_dragon", false);
    public static final BoolData displayChapter10LostCastlePsychic = new BoolData("display_chapter10_lost_castle_psychic", false);
    public static final BoolData displayChapter10LostCastleFlying = new BoolData("display_chapter10_lost_castle_flying", false);
    public static final BoolData displayChapter10OutskirtsXiaoYao = new BoolData("display_chapter10_outskirts_xiao_yao", false);
    public static final BoolData displayChapter10EndProfessor = new BoolData("display_chapter10_end_professor", false);
    public static final BoolData displayChapter10EndXiaoYao = new BoolData("display_chapter10_end_xiao_yao", false);
    public static final BoolData displayChapter10EndMerlin = new BoolData("display_chapter10_end_merlin", false);
    public static final BoolData displayChapter10EndZekrom = new BoolData("display_chapter10_end_zekrom", false);
    public static final BoolData displayChapter10ShadowElite1 = new BoolData("display_chapter10_shadow_elite_1", false);
    public static final BoolData displayChapter10ShadowElite2 = new BoolData("display_chapter10_shadow_elite_2", false);
    public static final BoolData displayChapter10ShadowElite3 = new BoolData("display_chapter10_shadow_elite_3", false);
    public static final BoolData displayChapter10ChampionLapilazCity = new BoolData("display_chapter10_champion_lapilaz_city", false);
    /**
     * Each new constant must use a key string not used by any other constant in this class,
     * because registerData throws on the duplicate while the class is still initializing.
     */
    public static final BoolData receivedHalfLoveBall = new BoolData("received_half_love_ball", false);
    public static final BoolData receivedPokedex = new BoolData("received_pokedex", false);
    public static final BoolData receivedProloguePokeBalls = new BoolData("received_prologue_poke_balls", false);
    public static final BoolData receivedHospitalTutorialReward = new BoolData("received_hospital_tutorial_reward", false);
    public static final BoolData receivedShadowTeamReward = new BoolData("received_shadow_team_reward", false);
    public static final BoolData receivedArcadeGuestCoins = new BoolData("received_arcade_guest_coins", false);
    public static final BoolData receivedArcadeGuestCoinCase = new BoolData("received_arcade_guest_coin_case", false);
    public static final BoolData receivedBlacksmithDaughterGift = new BoolData("received_blacksmith_daughter_gift", false);
    public static final BoolData receivedBerryWorkerFertilizer = new BoolData("received_berry_worker_fertilizer", false);
    public static final BoolData receivedFountainCleanerGift = new BoolData("received_fountain_cleaner_gift", false);
    public static final BoolData receivedSewerShadowGift = new BoolData("received_sewer_shadow_gift", false);
    public static final BoolData receivedStructureCompass = new BoolData("received_structure_compass", false);
    public static final BoolData receivedNatureCompass = new BoolData("received_nature_compass", false);
    public static final BoolData receivedOverworldTools = new BoolData("received_overworld_tools", false);
    public static final BoolData receivedRockGymFreshWater = new BoolData("received_rock_gym_fresh_water", false);
    public static final BoolData receivedRockGymRewards = new BoolData("received_rock_gym_rewards", false);
    public static final BoolData receivedGrassGymFreshWater = new BoolData("received_grass_gym_fresh_water", false);
    public static final BoolData receivedGrassGymRewards = new BoolData("received_grass_gym_rewards", false);
    public static final BoolData receivedGrassGymDoctorRewards = new BoolData("received_grass_gym_doctor_rewards", false);
    public static final BoolData receivedGhostGymFreshWater = new BoolData("received_ghost_gym_fresh_water", false);
    public static final BoolData receivedCrystalOnix = new BoolData("received_crystal_onix", false);
    public static final BoolData receivedGhostGymRewards = new BoolData("received_ghost_gym_rewards", false);
    /**
     * Permission-style flags are plain BoolData like the rest; this class only stores and syncs
     * them and enforces nothing with them.
     */
    public static final BoolData canUseAutoBattle = new BoolData("can_use_auto_battle", false);
    public static final BoolData canUseQuickBattle = new BoolData("can_use_quick_battle", false);
    public static final BoolData receivedBadgeCase = new BoolData("received_badge_case", false);
    public static final BoolData receivedRunningShoes = new BoolData("received_running_shoes", false);
    public static final BoolData receivedTravelUpgradePackage = new BoolData("received_travel_upgrade_package", false);
    public static final BoolData receivedFirstBadgeExpAll = new BoolData("received_first_badge_exp_all", false);
    public static final BoolData receivedCampfireCookingMaterials = new BoolData("received_campfire_cooking_materials", false);
    public static final BoolData receivedCampfireCookingRewards = new BoolData("received_campfire_cooking_rewards", false);
    public static final BoolData receivedTumblestoneResearchRewards = new BoolData("received_tumblestone_research_rewards", false);
    public static final BoolData receivedTumblestoneAmethystJuju = new BoolData("received_tumblestone_amethyst_juju", false);
    public static final BoolData receivedInjuredRidePokemon = new BoolData("received_injured_ride_pokemon", false);
    public static final BoolData choseInjuredMiraidon = new BoolData("chose_injured_miraidon", false);
    public static final BoolData choseInjuredKoraidon = new BoolData("chose_injured_koraidon", false);
    public static final BoolData receivedArchaeologyBrush = new BoolData("received_archaeology_brush", false);
    public static final BoolData receivedArchaeologyReward = new BoolData("received_archaeology_reward", false);
    public static final BoolData receivedBerryPouch = new BoolData("received_berry_pouch", false);
    public static final BoolData berryTradeUnlocked = new BoolData("berry_trade_unlocked", false);
    public static final BoolData receivedFishingRod = new BoolData("received_fishing_rod", false);
    public static final BoolData caughtFishForAssistant = new BoolData("caught_fish_for_assistant", false);
    public static final BoolData receivedFishingSideQuestReward = new BoolData("received_fishing_side_quest_reward", false);
    public static final BoolData receivedFishingEmeraldJuju = new BoolData("received_fishing_emerald_juju", false);
    public static final BoolData receivedIceGymFreshWater = new BoolData("received_ice_gym_fresh_water", false);
    public static final BoolData receivedGroundGymGuideReward = new BoolData("received_ground_gym_guide_reward", false);
    public static final BoolData receivedFireGymGuideReward = new BoolData("received_fire_gym_guide_reward", false);
    public static final BoolData receivedIceGymRewards = new BoolData("received_ice_gym_rewards", false);
    public static final BoolData receivedFireGymRewards = new BoolData("received_fire_gym_rewards", false);
    public static final BoolData receivedFireChapterResearchRewards = new BoolData("received_fire_chapter_research_rewards", false);
    public static final BoolData receivedFireChapterRubyJuju = new BoolData("received_fire_chapter_ruby_juju", false);
    public static final BoolData fireChapterUltraBeastCaptured = new BoolData("fire_chapter_ultra_beast_captured", false);
    public static final BoolData fireChapterUltraBeastSubmitted = new BoolData("fire_chapter_ultra_beast_submitted", false);
    public static final BoolData fireChapterUltraBeastReturned = new BoolData("fire_chapter_ultra_beast_returned", false);
    public static final BoolData receivedSteelGymRewards = new BoolData("received_steel_gym_rewards", false);
    public static final BoolData receivedDarkGymRewards = new BoolData("received_dark_gym_rewards", false);
    public static final BoolData receivedDarkChapterRescueReward = new BoolData("received_dark_chapter_rescue_reward", false);
    public static final BoolData receivedDarkGymGuideReward = new BoolData("received_dark_gym_guide_reward", false);
    public static final BoolData receivedElectricGymRewards = new BoolData("received_electric_gym_rewards", false);
    public static final BoolData receivedElectricGymGuideReward = new BoolData("received_electric_gym_guide_reward", false);
    public static final BoolData receivedElectricResearchSupplies = new BoolData("received_electric_research_supplies", false);
    public static final BoolData submittedElectricWishingStarClue = new BoolData("submitted_electric_wishing_star_clue", false);
    public static final BoolData electricRivalPlayerWon = new BoolData("electric_rival_player_won", false);
    public static final BoolData receivedDynamaxCandy = new BoolData("received_dynamax_candy", false);
    public static final BoolData defeatedEliteFour = new BoolData("defeated_elite_four", false);
    public static final BoolData defeatedLeagueChampion = new BoolData("defeated_league_champion", false);
    public static final BoolData pendingEliteFourChapter = new BoolData("pending_elite_four_chapter", false);
    public static final BoolData defeatedEliteFourSteel = new BoolData("defeated_elite_four_steel", false);
    public static final BoolData defeatedEliteFourDragon = new BoolData("defeated_elite_four_dragon", false);
    public static final BoolData defeatedEliteFourPsychic = new BoolData("defeated_elite_four_psychic", false);
    public static final BoolData defeatedEliteFourFlying = new BoolData("defeated_elite_four_flying", false);
    public static final BoolData receivedEliteFourSteelReward = new BoolData("received_elite_four_steel_reward", false);
    public static final BoolData receivedEliteFourDragonReward = new BoolData("received_elite_four_dragon_reward", false);
    public static final BoolData receivedEliteFourPsychicReward = new BoolData("received_elite_four_psychic_reward", false);
    public static final BoolData receivedEliteFourFlyingReward = new BoolData("received_elite_four_flying_reward", false);
    public static final BoolData receivedChapter10IntroHm = new BoolData("received_chapter10_intro_hm", false);
    public static final BoolData receivedChapter10EnderEyes = new BoolData("received_chapter10_ender_eyes", false);
    public static final BoolData receivedChapter10LightStone = new BoolData("received_chapter10_light_stone", false);
    public static final BoolData defeatedChapter10LegendBattle = new BoolData("defeated_chapter10_legend_battle", false);
    public static final BoolData defeatedChapter10Merlin = new BoolData("defeated_chapter10_merlin", false);
    public static final BoolData receivedChapter10DarkStone = new BoolData("received_chapter10_dark_stone", false);
    public static final BoolData defeatedChapter10ShadowElite1 = new BoolData("defeated_chapter10_shadow_elite_1", false);
    public static final BoolData defeatedChapter10ShadowElite2 = new BoolData("defeated_chapter10_shadow_elite_2", false);
    public static final BoolData defeatedChapter10ShadowElite3 = new BoolData("defeated_chapter10_shadow_elite_3", false);
    public static final BoolData receivedChapter10RivalPendant = new BoolData("received_chapter10_rival_pendant", false);
    public static final BoolData receivedChapter10TypeNull = new BoolData("received_chapter10_type_null", false);
    public static final BoolData grantedChampionProof = new BoolData("granted_champion_proof", false);
    public static final BoolData receivedIceGymDoctorReward = new BoolData("received_ice_gym_doctor_reward", false);
    public static final BoolData sentIceGymBlackMarketMessage = new BoolData("sent_ice_gym_black_market_message", false);
    public static final BoolData iceBlackMarketMerlinRetreated = new BoolData("ice_black_market_merlin_retreated", false);
    public static final BoolData sentChapter10LeagueAlert = new BoolData("sent_chapter10_league_alert", false);
    public static final BoolData sentChapter10ResearchInvite = new BoolData("sent_chapter10_research_invite", false);
    public static final BoolData sentChapter10OutskirtsInvite = new BoolData("sent_chapter10_outskirts_invite", false);
    public static final BoolData sentFireChapterResearchReady = new BoolData("sent_fire_chapter_research_ready", false);
    public static final BoolData sentTeraResearchReady = new BoolData("sent_tera_research_ready", false);
    public static final BoolData sentTumblestoneResearchReady = new BoolData("sent_tumblestone_research_ready", false);
    public static final BoolData sentChapter1NurseReminder = new BoolData("sent_chapter1_nurse_reminder", false);
    public static final BoolData sentRockBadgeReport = new BoolData("sent_rock_badge_report", false);
    public static final BoolData sentRockRivalResult = new BoolData("sent_rock_rival_result", false);
    public static final BoolData sentGrassBadgeFollowup = new BoolData("sent_grass_badge_followup", false);
    public static final BoolData sentGrassResearchFollowup = new BoolData("sent_grass_research_followup", false);
    public static final BoolData sentIceBadgeFollowup = new BoolData("sent_ice_badge_followup", false);
    public static final BoolData sentGroundSeaMap = new BoolData("sent_ground_sea_map", false);
    public static final BoolData sentGroundRestaurant = new BoolData("sent_ground_restaurant", false);
    public static final BoolData sentFireInvestigation = new BoolData("sent_fire_investigation", false);
    public static final BoolData sentFireCaptured = new BoolData("sent_fire_captured", false);
    public static final BoolData sentChapter10DragonspiralAlert = new BoolData("sent_chapter10_dragonspiral_alert", false);
    public static final BoolData sentFirstBadgeBenefits = new BoolData("sent_first_badge_benefits", false);
    public static final BoolData sentArchaeologyReminder = new BoolData("sent_archaeology_reminder", false);
    public static final BoolData sentBerryRequestReminder = new BoolData("sent_berry_request_reminder", false);
    public static final BoolData sentHoopaMiningReminder = new BoolData("sent_hoopa_mining_reminder", false);
    public static final BoolData sentHoopaDistortionReminder = new BoolData("sent_hoopa_distortion_reminder", false);
    public static final BoolData sentNurseRequestStart = new BoolData("sent_nurse_request_start", false);
    public static final BoolData sentNursePartnerReminder = new BoolData("sent_nurse_partner_reminder", false);
    public static final BoolData sentTrainerAssociationWelcome = new BoolData("sent_trainer_association_welcome", false);
    public static final BoolData sentDynamaxReminder = new BoolData("sent_dynamax_reminder", false);

    public static final BoolData sentLegendaryPathInvitation = new BoolData("sent_legendary_path_invitation", false);
    public static final BoolData sentLegendaryMewtwoDistress = new BoolData("sent_legendary_mewtwo_distress", false);
    public static final BoolData sentLegendaryBirdsResearch = new BoolData("sent_legendary_birds_research", false);
    public static final BoolData sentLegendaryCelebiInvite = new BoolData("sent_legendary_celebi_invite", false);
    public static final BoolData sentLegendaryCelebiShrinePhoto = new BoolData("sent_legendary_celebi_shrine_photo", false);
    public static final BoolData sentLegendaryCelebiShrinePhotoV115 = new BoolData("sent_legendary_celebi_shrine_photo_v115", false);
    public static final BoolData sentLegendaryLapilazCrisis = new BoolData("sent_legendary_lapilaz_crisis", false);
    public static final BoolData displayLegendaryMewtwoProfessor = new BoolData("display_legendary_mewtwo_professor", false);
    public static final BoolData displayLegendaryMewtwoScene = new BoolData("display_legendary_mewtwo_scene", false);
    /**
     * Like every flag here, it is held per player, and each put sends its packet only to that one
     * player.
     */
    public static final BoolData legendaryMewtwoBattleActive = new BoolData("legendary_mewtwo_battle_active", false);
    public static final BoolData displayLegendaryTerraMaxie = new BoolData("display_legendary_terra_maxie", false);
    public static final BoolData displayLegendaryTerraMagmaGrunt = new BoolData("display_legendary_terra_magma_grunt", false);
    public static final BoolData displayLegendaryTerraGroudon = new BoolData("display_legendary_terra_groudon", false);
    public static final BoolData legendaryTerraGroudonDeparted = new BoolData("legendary_terra_groudon_departed", false);
    public static final BoolData displayLegendaryMarineArchie = new BoolData("display_legendary_marine_archie", false);
    public static final BoolData displayLegendaryMarineAquaGrunt = new BoolData("display_legendary_marine_aqua_grunt", false);
    public static final BoolData displayLegendaryMarineMaxie = new BoolData("display_legendary_marine_maxie", false);
    public static final BoolData displayLegendaryMarineKyogre = new BoolData("display_legendary_marine_kyogre", false);
    public static final BoolData displayLegendaryLapilazCrisisActors = new BoolData("display_legendary_lapilaz_crisis_actors", false);
    public static final BoolData displayLegendaryLapilazGroudon = new BoolData("display_legendary_lapilaz_groudon", false);
    public static final BoolData displayLegendaryLapilazKyogre = new BoolData("display_legendary_lapilaz_kyogre", false);
    public static final BoolData displayLegendaryLapilazRayquaza = new BoolData("display_legendary_lapilaz_rayquaza", false);
    public static final BoolData displayLegendarySkyPillarArcadia = new BoolData("display_legendary_sky_pillar_arcadia", false);
    public static final BoolData displayLegendarySkyPillarRayquaza = new BoolData("display_legendary_sky_pillar_rayquaza", false);
    public static final BoolData displayLegendarySkyPillarDraconids = new BoolData("display_legendary_sky_pillar_draconids", false);
    public static final BoolData defeatedLegendarySkyPillarDraconid1 = new BoolData("defeated_legendary_sky_pillar_draconid_1", false);
    public static final BoolData defeatedLegendarySkyPillarDraconid2 = new BoolData("defeated_legendary_sky_pillar_draconid_2", false);
    public static final BoolData defeatedLegendarySkyPillarDraconid3 = new BoolData("defeated_legendary_sky_pillar_draconid_3", false);
    public static final BoolData legendaryMarineAftermathStarted = new BoolData("legendary_marine_aftermath_started", false);
    public static final BoolData legendaryMarineKyogreRevealed = new BoolData("legendary_marine_kyogre_revealed", false);
    public static final BoolData legendaryMarineKyogreDeparted = new BoolData("legendary_marine_kyogre_departed", false);
    public static final BoolData legendaryLapilazAncientsDeparted = new BoolData("legendary_lapilaz_ancients_departed", false);
    public static final BoolData legendaryLapilazRayquazaDeparted = new BoolData("legendary_lapilaz_rayquaza_departed", false);
    public static final BoolData legendaryLapilazBalanceSceneResolved = new BoolData("legendary_lapilaz_balance_scene_resolved", false);
    public static final BoolData legendaryLapilazVillainsRetreated = new BoolData("legendary_lapilaz_villains_retreated", false);
    public static final BoolData legendaryRayquazaBattleActive = new BoolData("legendary_rayquaza_battle_active", false);
    /**
     * Held as one opaque string under a single key. StringData does no parsing, so any structure
     * inside it is handled entirely by the code that reads and writes it, and the debug setter
     * accepts any text for it.
     */
    public static final StringData legendaryRewardClaims = new StringData("legendary_reward_claims", "");
    public static final BoolData legendaryManaphyTridentTriggered = new BoolData("legendary_manaphy_trident_triggered", false);
    public static final StringData legendaryEonChoice = new StringData("legendary_eon_choice", "");
    public static final BoolData pendingIceGymChapter = new BoolData("pending_ice_gym_chapter", false);
    public static final BoolData pendingElectricGymChapter = new BoolData("pending_electric_gym_chapter", false);
    public static final BoolData receivedGroundChapterOldSeaMap = new BoolData("received_ground_chapter_old_sea_map", false);
    public static final BoolData receivedGroundGymRewards = new BoolData("received_ground_gym_rewards", false);
    public static final BoolData groundChapterMewCaptured = new BoolData("ground_chapter_mew_captured", false);
    public static final BoolData receivedGroundChapterMasterBall = new BoolData("received_ground_chapter_master_ball", false);
    public static final BoolData canUseSafariMerchant = new BoolData("can_use_safari_merchant", false);
    public static final BoolData canUseHoopaMerchant = new BoolData("can_use_hoopa_merchant", false);
    public static final BoolData canUseBlackMarketMerchant = new BoolData("can_use_black_market_merchant", false);
    public static final BoolData receivedSafariQuestReward = new BoolData("received_safari_quest_reward", false);
    public static final BoolData receivedWildEggQuestReward = new BoolData("received_wild_egg_quest_reward", false);
    public static final BoolData receivedAutoBattleTutorialReward = new BoolData("received_auto_battle_tutorial_reward", false);
    public static final BoolData receivedTeraPouch = new BoolData("received_tera_pouch", false);
    public static final BoolData receivedTeraPowerRewards = new BoolData("received_tera_power_rewards", false);
    public static final BoolData receivedHoopaDungeonTicket = new BoolData("received_hoopa_dungeon_ticket", false);
    public static final BoolData receivedUndergroundQuestReward = new BoolData("received_underground_quest_reward", false);
    public static final BoolData receivedDistortionQuestReward = new BoolData("received_distortion_quest_reward", false);
    public static final BoolData receivedUltraSpaceSdCard = new BoolData("received_ultra_space_sd_card", false);
    public static final BoolData receivedUltraBeastCollectionRewards = new BoolData("received_ultra_beast_collection_rewards", false);
    public static final BoolData receivedPastureQuestReward = new BoolData("received_pasture_quest_reward", false);
    public static final BoolData trainerAssociationRegistered = new BoolData("trainer_association_registered", false);
    public static final BoolData sentBattleTowerInvitation = new BoolData("sent_battle_tower_invitation", false);
    public static final BoolData battleTowerAccessUnlocked = new BoolData("battle_tower_access_unlocked", false);
    public static final BoolData sentTrainingSimulatorInvitation = new BoolData("sent_training_simulator_invitation", false);
    public static final BoolData trainingSimulatorInteractionAllowed = new BoolData("training_simulator_interaction_allowed", false);
    public static final BoolData receivedLapilazTourSmartphoneGift = new BoolData("received_lapilaz_tour_smartphone_gift", false);
    public static final BoolData receivedLapilazTourFoodGift = new BoolData("received_lapilaz_tour_food_gift", false);
    public static final BoolData receivedLapilazTourExperienceGift = new BoolData("received_lapilaz_tour_experience_gift", false);
    public static final BoolData receivedLapilazTourPokemonFoodGift = new BoolData("received_lapilaz_tour_pokemon_food_gift", false);
    public static final BoolData receivedLapilazTourBerryGift = new BoolData("received_lapilaz_tour_berry_gift", false);
    public static final BoolData receivedLapilazTourArcadeGift = new BoolData("received_lapilaz_tour_arcade_gift", false);
    public static final BoolData receivedTrainingSimulatorPpMax = new BoolData("received_training_simulator_pp_max", false);
    public static final BoolData trainingSimulatorRockAttemptStarted = new BoolData("training_simulator_rock_attempt_started", false);
    public static final BoolData trainingSimulatorRockEntered = new BoolData("training_simulator_rock_entered", false);
    public static final BoolData trainingSimulatorChampionDefeated = new BoolData("training_simulator_champion_defeated", false);
    /**
     * Paired game-time and day-time longs. Each put on either one sends its own full snapshot, so
     * setting both sends two packets.
     */
    public static final LongData tumblestoneResearchReadyGameTime = new LongData("tumblestone_research_ready_game_time", 0L);
    public static final LongData tumblestoneResearchReadyDayTime = new LongData("tumblestone_research_ready_day_time", 0L);
    public static final LongData fireChapterUltraBeastReturnGameTime = new LongData("fire_chapter_ultra_beast_return_game_time", 0L);
    public static final LongData fireChapterUltraBeastReturnDayTime = new LongData("fire_chapter_ultra_beast_return_day_time", 0L);
    public static final LongData teraResearchReadyGameTime = new LongData("tera_research_ready_game_time", 0L);
    public static final LongData teraResearchReadyDayTime = new LongData("tera_research_ready_day_time", 0L);
    public static final LongData chapter10ChampionMessageReadyGameTime = new LongData("chapter10_champion_message_ready_game_time", 0L);
    public static final LongData chapter10ChampionMessageReadyDayTime = new LongData("chapter10_champion_message_ready_day_time", 0L);
    /**
     * Has an empty default, so the debug setter can clear it by setting an empty string, and get
     * then returns the empty string again.
     */
    public static final StringData dailyCommissionTimeZone = new StringData("daily_commission_time_zone", "");
    public static final BoolData canUseWonderTrade = new BoolData("can_use_wonder_trade", false);
    /**
     * Smartphone app permission flags. getSmartphoneAppPermission maps exactly one action id to
     * each of these fifteen constants, so a new app flag also needs a case there before it can be
     * found by id.
     */
    public static final BoolData smartphoneXaeroMapApp = new BoolData("smartphone_app_xaero_map", false);
    public static final BoolData smartphonePokemonInfoApp = new BoolData("smartphone_app_pokemon_info", false);
    public static final BoolData smartphoneStructureCompassApp = new BoolData("smartphone_app_structure_compass", false);
    public static final BoolData smartphoneNatureCompassApp = new BoolData("smartphone_app_nature_compass", false);
    public static final BoolData smartphoneWaystoneApp = new BoolData("smartphone_app_waystone", false);
    public static final BoolData smartphoneHealingApp = new BoolData("smartphone_app_healing", false);
    public static final BoolData smartphonePcApp = new BoolData("smartphone_app_pc", false);
    public static final BoolData smartphoneCloudApp = new BoolData("smartphone_app_cloud", false);
    public static final BoolData smartphonePokedexApp = new BoolData("smartphone_app_pokedex", false);
    public static final BoolData smartphonePokemonTrackerApp = new BoolData("smartphone_app_pokemon_tracker", false);
    public static final BoolData smartphoneFishingNavigatorApp = new BoolData("smartphone_app_fishing_navigator", false);
    public static final BoolData smartphoneCraftingApp = new BoolData("smartphone_app_crafting", false);
    public static final BoolData smartphoneCobbleDollarsApp = new BoolData("smartphone_app_cobble_dollars", false);
    public static final BoolData smartphoneUltraSpaceApp = new BoolData("smartphone_app_ultra_space", false);
    public static final BoolData smartphoneMineChatApp = new BoolData("smartphone_app_mine_chat", false);
    /**
     * Area access flags; each change is stored and sent as a single-key boolean packet like the
     * other flags.
     */
    public static final BoolData canEnterLapilazCity = new BoolData("can_enter_lapilaz_city", false);
    public static final BoolData canEnterGyms = new BoolData("can_enter_gyms", false);
    public static final BoolData canEnterOverworld = new BoolData("can_enter_overworld", false);

    // ==== 核心封装 ====

    public static CIVPlayerData getPlayerData(Player player) {
        // Every read and write in this class goes through this attachment lookup, so the typed
        // constants and the raw compound methods all act on the same CIVPlayerData for a player.
        // The lookup runs again on each call; nothing is cached here.
        return player.getData(CIVAttachments.PLAYER_DATA.get());
    }

    /**
     * Updates the local copy first. Then, only when the player is a ServerPlayer, it sends just
     * this key and value to that player's client. On a client-side Player the change stays local
     * and nothing is sent. The packet carries the value passed in rather than a re-read, so it
     * matches what was stored.
     */
    static void putData(Player player, String key, boolean value) {
        CIVPlayerData data = getPlayerData(player);
        data.putBoolean(key, value);
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new BoolDataSyncPacket(key, value));
        }
    }

    /**
     * Raw boolean read behind BoolData.get; the answer comes straight from
     * CIVPlayerData.getBoolean, and nothing is sent.
     */
    static boolean getBool(Player player, String key) {
        return getPlayerData(player).getBoolean(key);
    }

    /**
     * 根据智能手机应用的 action id 返回对应的权限数据，未知 id 返回 null
     */
    public static BoolData getSmartphoneAppPermission(String actionId) {
        // Maps a smartphone action id to its permission flag by exact string match. Differences in
        // case or namespace fall to the default branch and yield null, so callers must check for
        // null before calling get or put. A null actionId throws NullPointerException, as any
        // switch on a String does. Example: "cobblemon_smartphone:heal" returns
        // smartphoneHealingApp, while "cobblemon_smartphone:HEAL" returns null.
        return switch (actionId) {
            case "incandescentveritycore:xaero_map" -> smartphoneXaeroMapApp;
            case "incandescentveritycore:structure_compass" -> smartphoneStructureCompassApp;
            case "incandescentveritycore:nature_compass" -> smartphoneNatureCompassApp;
            case "cobblemon_smartphone:pokeinfo" -> smartphonePokemonInfoApp;
            case "cobblemon_smartphone:waystones_warp_stone" -> smartphoneWaystoneApp;
            case "cobblemon_smartphone:heal" -> smartphoneHealingApp;
            case "cobblemon_smartphone:pc" -> smartphonePcApp;
            case "cobblemon_smartphone:cloud" -> smartphoneCloudApp;
            case "cobblemon_smartphone:pokedex" -> smartphonePokedexApp;
            case "cobblemon_smartphone:cobblenav_pokenav" -> smartphonePokemonTrackerApp;
            case "incandescentveritycore:fishing_navigator" -> smartphoneFishingNavigatorApp;
            case "cobblemon_smartphone:crafting" -> smartphoneCraftingApp;
            case "cobblemon_smartphone:cobbledollars_shop" -> smartphoneCobbleDollarsApp;
            case "incandescentveritycore:ultra_space" -> smartphoneUltraSpaceApp;
            case "incandescentveritycore:mine_chat" -> smartphoneMineChatApp;
            default -> null;
        };
    }

    /**
     * Stores the long, then on the server serializes the whole attachment into a
     * PlayerDataSyncPacket. The serialization happens after the write, so the snapshot includes
     * the new value along with every other key, not just the one that changed.
     */
    static void putLongData(Player player, String key, long value) {
        CIVPlayerData data = getPlayerData(player);
        data.putLong(key, value);
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new PlayerDataSyncPacket(getPlayerData(player).serializeNBT()));
        }
    }

    /**
     * Raw long read behind LongData.get; nothing is sent.
     */
    static long getLongData(Player player, String key) {
        return getPlayerData(player).getLong(key);
    }

    /**
     * Uses the same full-snapshot sync as putLongData. The value arrives here already mapped by
     * StringData.put, which replaces null with the key's default before storing.
     */
    static void putStringData(Player player, String key, String value) {
        CIVPlayerData data = getPlayerData(player);
        data.putString(key, value);
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new PlayerDataSyncPacket(getPlayerData(player).serializeNBT()));
        }
    }

    /**
     * Raw string read behind StringData.get, which then swaps an empty result for the key's
     * default.
     */
    static String getStringData(Player player, String key) {
        return getPlayerData(player).getString(key);
    }

    /**
     * Compound access works on any key, registered or not, and bypasses both the typed wrappers
     * and the debug registry. Reading sends nothing.
     */
    public static CompoundTag getCompoundData(Player player, String key) {
        return getPlayerData(player).getCompound(key);
    }

    /**
     * Checks the stored data through CIVPlayerData.contains rather than REGISTERED_DATA, so it
     * also answers for unregistered keys such as compound ones.
     */
    public static boolean containsData(Player player, String key) {
        return getPlayerData(player).contains(key);
    }

    /**
     * Writes the compound, then syncAll resends the whole data so the client receives the new tag.
     */
    public static void putCompoundData(Player player, String key, CompoundTag value) {
        getPlayerData(player).putCompound(key, value);
        syncAll(player);
    }

    /**
     * The key is removed before syncAll runs, so the snapshot that is sent is taken after the key
     * is gone.
     */
    public static void removeData(Player player, String key) {
        getPlayerData(player).remove(key);
        syncAll(player);
    }

    /**
     * Shared full-state sync. It serializes the current CIVPlayerData and sends it only to that
     * player when the player is a ServerPlayer; for any other Player instance it does nothing.
     */
    private static void syncAll(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new PlayerDataSyncPacket(getPlayerData(player).serializeNBT()));
        }
    }

    /**
     * Returns an immutable copy in registration order, so callers cannot add or remove registry
     * entries through the returned list.
     */
    public static List<String> getRegisteredDataKeys() {
        return List.copyOf(REGISTERED_DATA.keySet());
    }

    /**
     * An unknown key gives an empty list rather than null. A known key gives its adapter's
     * suggestions: "true"/"false" for booleans, "0"/"24000" for longs, and none for strings.
     */
    public static List<String> getRegisteredDataValueSuggestions(String key) {
        DebugDataEntry data = REGISTERED_DATA.get(key);
        return data == null ? List.of() : data.valueSuggestions();
    }

    /**
     * Resolves the key, then lets the typed adapter parse and store the text. Example: key
     * "received_pokedex" with "TRUE" stores true and returns SUCCESS; with "yes" nothing is
     * written and INVALID_VALUE is returned. An unregistered key returns UNKNOWN_KEY before any
     * parsing happens. A successful set stores and syncs exactly as a normal write of that type
     * would.
     */
    public static DataSetResult setRegisteredData(Player player, String key, String value) {
        DebugDataEntry data = REGISTERED_DATA.get(key);
        if (data == null) {
            return DataSetResult.UNKNOWN_KEY;
        }
        return data.putFromString(player, value) ? DataSetResult.SUCCESS : DataSetResult.INVALID_VALUE;
    }

    /**
     * Returns null for an unregistered key and otherwise the typed value as text. For StringData
     * this is the value after default substitution, so "difficulty" shows "normal" when the stored
     * string is empty.
     */
    public static String getRegisteredDataValue(Player player, String key) {
        DebugDataEntry data = REGISTERED_DATA.get(key);
        return data == null ? null : data.getAsString(player);
    }

    /**
     * Rejects a second registration of the same key instead of overwriting the first. It runs
     * inside the constants' constructors during static initialization, so a duplicate key string
     * makes loading this class fail, with the exception wrapped in an ExceptionInInitializerError.
     */
    private static void registerData(String key, DebugDataEntry data) {
        DebugDataEntry previous = REGISTERED_DATA.putIfAbsent(key, data);
        if (previous != null) {
            throw new IllegalArgumentException("Duplicate CIV player data key: " + key);
        }
    }

    // ==== 类型安全的 key 封装 ====

    private interface DebugDataEntry {
        /**
         * Parses the text and stores it. It returns false, having written nothing and sent
         * nothing, when the adapter rejects the text.
         */
        boolean putFromString(Player player, String value);

        /**
         * Candidate values offered for a key; the shown adapters return an empty list rather than
         * null when they have none.
         */
        List<String> valueSuggestions();

        /**
         * Current value as text, read through the typed get of the owning handle.
         */
        String getAsString(Player player);
    }

    /**
     * Outcome of setRegisteredData. UNKNOWN_KEY means no adapter was found and nothing was parsed;
     * INVALID_VALUE means the adapter rejected the text and stored nothing.
     */
    public enum DataSetResult {
        SUCCESS,
        UNKNOWN_KEY,
        INVALID_VALUE
    }

    /**
     * Handle for one boolean key. It holds no value itself: every get and put goes to the player's
     * attachment. Creating an instance registers its key, so constructing a second handle with an
     * existing key, even later at runtime, throws.
     */
    public static class BoolData {
        private final String key;
        private final boolean defaultBool;

        public BoolData(String key, boolean defaultBool) {
            // The fields are set before registerData publishes the adapter, so the adapter's later
            // calls to put and get use this handle's key.
            this.key = key;
            this.defaultBool = defaultBool;
            registerData(key, new DebugDataEntry() {
                // Accepts only "true" or "false" in any letter case. Anything else, including
                // null, returns false before put is called, so no write or packet happens.
                // Boolean.parseBoolean is also case-insensitive, so "False" stores false.
                @Override
                public boolean putFromString(Player player, String value) {
                    if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                        return false;
                    }
                    put(player, Boolean.parseBoolean(value));
                    return true;
                }

                // The same fixed pair is suggested for every boolean key.
                @Override
                public List<String> valueSuggestions() {
                    return List.of("true", "false");
                }

                // Reads through get, so the text is always "true" or "false".
                @Override
                public String getAsString(Player player) {
                    return Boolean.toString(get(player));
                }
            });
        }

        public String getKey() {
            return key;
        }

        /**
         * Each call writes the value and, on the server, sends a BoolDataSyncPacket even when the
         * value is unchanged; nothing compares it with the current value first.
         */
        public void put(Player player, boolean value) {
            CIVPlayerDataManager.putData(player, key, value);
        }

        /**
         * Reads the attachment on every call and sends nothing.
         */
        public boolean get(Player player) {
            return CIVPlayerDataManager.getBool(player, key);
        }

        /**
         * Shorthand for put(player, true), with the same write and sync; markFalse mirrors it with
         * false.
         */
        public void markTrue(Player player) {
            put(player, true);
        }

        public void markFalse(Player player) {
            put(player, false);
        }
    }

    /**
     * Handle for one long key; each write resends the full player data instead of a single entry.
     */
    public static class LongData {
        private final String key;
        private final long defaultValue;

        public LongData(String key, long defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            registerData(key, new DebugDataEntry() {
                // Uses Long.parseLong, so signed decimal text within long range is accepted, such
                // as "-1" or "24000". Text like "1.5", "abc", an empty string, null, or
                // "9223372036854775808" (one past Long.MAX_VALUE) throws NumberFormatException,
                // which gives false with nothing stored.
                @Override
                public boolean putFromString(Player player, String value) {
                    try {
                        put(player, Long.parseLong(value));
                        return true;
                    } catch (NumberFormatException ignored) {
                        return false;
                    }
                }

                // These two values are only suggestions; they do not limit what putFromString
                // accepts.
                @Override
                public List<String> valueSuggestions() {
                    return List.of("0", "24000");
                }

                @Override
                public String getAsString(Player player) {
                    return Long.toString(get(player));
                }
            });
        }

        public String getKey() {
            return key;
        }

        /**
         * Delegates to putLongData, so every call sends a full snapshot from the server, even when
         * the value is unchanged.
         */
        public void put(Player player, long value) {
            CIVPlayerDataManager.putLongData(player, key, value);
        }

        public long get(Player player) {
            return CIVPlayerDataManager.getLongData(player, key);
        }

        /**
         * Every LongData constant declared above passes 0, so this returns 0 for each of them.
         */
        public long getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Handle for one string key. Unlike the other handles, it maps null writes and empty reads
     * onto its default, so the default also serves as the value reported when nothing non-empty is
     * stored.
     */
    public static class StringData {
        private final String key;
        private final String defaultValue;

        public StringData(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            registerData(key, new DebugDataEntry() {
                // Accepts any text, so the debug setter never returns INVALID_VALUE for a string
                // key; a null value is stored as the default by put.
                @Override
                public boolean putFromString(Player player, String value) {
                    put(player, value);
                    return true;
                }

                // No suggestions are offered for free-form strings, so the list is empty.
                @Override
                public List<String> valueSuggestions() {
                    return List.of();
                }

                // Goes through get, so the displayed text already has the default applied.
                @Override
                public String getAsString(Player player) {
                    return get(player);
                }
            });
        }

        public String getKey() {
            return key;
        }

        /**
         * Null becomes the default before storage. For example, difficulty.put(player, null)
         * stores "normal" and, on the server, sends a full snapshot.
         */
        public void put(Player player, String value) {
            CIVPlayerDataManager.putStringData(player, key, value == null ? defaultValue : value);
        }

        public String get(Player player) {
            String value = CIVPlayerDataManager.getStringData(player, key);
            // An empty stored string is treated as unset and replaced by the default; any
            // non-empty stored value is returned as it is. With an empty default this yields ""
            // again, so callers cannot tell an empty write from a default read.
            return value.isEmpty() ? defaultValue : value;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }
}
