package com.garlania.civ.quest.chapter6;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestRewards;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;
import com.garlania.civ.util.WorldUtils;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;

/**
 * CIV 6 第六章：大地道馆。
 */
public final class CIVGroundGymChapterSetup {

    /**
     * Public so other chapters and handlers can refer to this quest by id; changing the string
     * changes the id under which the quest is registered.
     */
    public static final String GROUND_GYM_CHAPTER_QUEST = id("chapter6_ground_gym");
    /**
     * Public, like the leader objective below, so code outside this class can complete these
     * objectives by id.
     */
    public static final ResourceLocation ENTER_GYMS_OBJECTIVE = resource("enter_gyms_for_ground_challenge");
    /**
     * Completing this objective is what moves battle_leader on to claim_reward.
     */
    public static final ResourceLocation DEFEAT_LEADER_OBJECTIVE = resource("defeat_ground_gym_leader");
    private static final ResourceLocation RETURN_RESEARCH_OBJECTIVE = resource("return_for_old_sea_map");
    private static final ResourceLocation DOCTOR_MISSION_OBJECTIVE = resource("hear_old_map_mission");
    private static final ResourceLocation MAP_STORY_OBJECTIVE = resource("hear_old_map_story");
    private static final ResourceLocation EXPEDITION_PLAN_OBJECTIVE = resource("hear_expedition_plan");
    private static final ResourceLocation RECEIVE_MAP_OBJECTIVE = resource("receive_old_sea_map");
    private static final ResourceLocation GUIDE_OBJECTIVE = resource("hear_ground_gym_guide");
    private static final ResourceLocation ACCEPT_OBJECTIVE = resource("accept_ground_gym_challenge");
    private static final ResourceLocation REWARD_OBJECTIVE = resource("claim_ground_gym_reward");
    private static final ResourceLocation RETURN_TO_LAPILAZ_OBJECTIVE = resource("return_to_lapilaz_after_ground_gym");
    private static final ResourceLocation FIND_RESTAURANT_OBJECTIVE = resource("find_xiao_at_restaurant");
    private static final ResourceLocation ORDER_FOOD_OBJECTIVE = resource("order_restaurant_food");
    private static final ResourceLocation DEPART_RESTAURANT_OBJECTIVE = resource("depart_with_xiao");
    private static final ResourceLocation LOCATE_FINAL_ISLAND_OBJECTIVE = resource("locate_final_island");
    private static final ResourceLocation SUMMON_MEW_OBJECTIVE = resource("summon_mew");
    private static final ResourceLocation MEW_REVEALED_OBJECTIVE = resource("hear_about_mew");
    private static final ResourceLocation RESOLVE_MEW_OBJECTIVE = resource("resolve_mew_encounter");
    private static final ResourceLocation HEAR_MEW_RESULT_OBJECTIVE = resource("hear_mew_result");
    private static final ResourceLocation RETURN_WITH_HAIR_OBJECTIVE = resource("return_with_mew_hair");
    private static final ResourceLocation THANK_FOR_HAIR_OBJECTIVE = resource("hear_doctor_thanks");
    private static final ResourceLocation ASK_FOR_REWARD_OBJECTIVE = resource("ask_doctor_for_reward");
    private static final ResourceLocation RECEIVE_MASTER_BALL_OBJECTIVE = resource("receive_master_ball");
    private static final ResourceLocation MASTER_BALL_WARNING_OBJECTIVE = resource("hear_master_ball_warning");
    private static final ResourceLocation SAY_GOODBYE_OBJECTIVE = resource("say_goodbye_to_xiao");
    private static final ResourceLocation DOCTOR_EPILOGUE_OBJECTIVE = resource("hear_doctor_epilogue");
    /**
     * Full namespace and path of the splash texture shown when hear_doctor_mission starts; moving
     * the file requires changing this path.
     */
    private static final ResourceLocation CHAPTER_SPLASH = ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "textures/quest/splash/ground_gym.png");
    /**
     * The quest rewards hand out these four items by id: the old sea map, the master ball and the
     * badge, plus one fresh_water item; each entry gives a count of 1.
     */
    private static final ResourceLocation OLD_SEA_MAP = ResourceLocation.fromNamespaceAndPath("legendarymonuments", "old_sea_map");
    private static final ResourceLocation MASTER_BALL = ResourceLocation.fromNamespaceAndPath("cobblemon", "master_ball");
    private static final ResourceLocation MOUNTAIN_BADGE = ResourceLocation.fromNamespaceAndPath("badgebox", "mountain_badge");

    /**
     * Builds the whole sixth chapter as a chain of single-step phases, each with one custom
     * objective needing a count of 1, and registers it with the quest API in one call. Marker
     * positions are read from WorldUtils at the moment this runs, so a position still null then
     * leaves its phases unmarked for the life of this quest definition.
     */
    private static void registerQuest() {
        PhaseBuilder talkGuide = PhaseBuilder.create("talk_guide")
                .historyImage(historyImage("talk_guide"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.d6c91699cc2b"))
                .description(CIVQuestBuilder.withGymGuideDimensionHint(QuestText.translatable("quest.incandescentveritycore.ground_gym.f6fea27cad12")))
                .objective(ObjectiveBuilder.custom(GUIDE_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.43b1cf1614be")));
        // talk_guide declares no thenGoTo of its own; its only later use before registration is
        // this call with the GROUND gym, so it must run on the builder before the builder is
        // passed into the quest below.
        CIVGymMinionSetup.connectAfterGuide(talkGuide, CIVGymMinionSetup.Gym.GROUND);
        // Without a guide position the phase still works; it just has no map marker.
        if (WorldUtils.groundGymGuide1Gyms != null) {
            talkGuide.markRelatedObject(marker(
                    "marker.incandescentveritycore.ground_gym.32d110947734",
                    CIVDimensions.GYMS_LEVEL_KEY,
                    WorldUtils.groundGymGuide1Gyms
            ));
        }

        PhaseBuilder talkLeader = PhaseBuilder.create("talk_leader")
                .historyImage(historyImage("talk_leader"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.b53d39a6c423"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.68a2d1af870d"))
                .objective(ObjectiveBuilder.custom(ACCEPT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.1d6f9c4b5198")))
                .thenGoTo("battle_leader");
        // Called after thenGoTo("battle_leader") has been set on the builder, with the same GROUND
        // gym used for the guide phase and for addQuestPhases; all three must agree or the chapter
        // mixes two gyms.
        CIVGymMinionSetup.gateLeaderPhase(talkLeader, CIVGymMinionSetup.Gym.GROUND);

        PhaseBuilder battleLeader = PhaseBuilder.create("battle_leader")
                .historyImage(historyImage("battle_leader"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.3ddb6f54d8e1"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.475c165ab442"))
                .objective(ObjectiveBuilder.custom(DEFEAT_LEADER_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.42cc58e1767f")))
                .thenGoTo("claim_reward");

        // Two successors are declared here. return_to_lapilaz has no successor and its one
        // objective is optional, so find_restaurant is the only path from this phase that leads on
        // to doctor_epilogue.
        PhaseBuilder claimReward = PhaseBuilder.create("claim_reward")
                .historyImage(historyImage("claim_reward"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.845feafcbdcb"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.635301f565a4"))
                .objective(ObjectiveBuilder.custom(REWARD_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.dd931a0fb9a9")))
                .thenGoTo("return_to_lapilaz")
                .thenGoTo("find_restaurant");

        // The single objective is optional and the phase links nowhere, so finishing or skipping
        // it never moves the quest on; the story continues through find_restaurant.
        PhaseBuilder returnToLapilaz = PhaseBuilder.create("return_to_lapilaz")
                .historyImage(historyImage("return_to_lapilaz"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.return_to_lapilaz.name"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.return_to_lapilaz.description"))
                .objective(ObjectiveBuilder.custom(RETURN_TO_LAPILAZ_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.return_to_lapilaz.objective"))
                        .optional());

        // One leader marker is shared by the four phases that happen at the leader; when the
        // position is null none of them get a marker, but the phases are still created and
        // registered.
        if (WorldUtils.groundGymLeader1Gyms != null) {
            MarkSpec leaderMarker = marker(
                    "entity.incandescentveritycore.ground_gym_leader",
                    CIVDimensions.GYMS_LEVEL_KEY,
                    WorldUtils.groundGymLeader1Gyms
            );
            talkLeader.markRelatedObject(leaderMarker);
            battleLeader.markRelatedObject(leaderMarker);
            claimReward.markRelatedObject(leaderMarker);
            returnToLapilaz.markRelatedObject(leaderMarker);
        }

        // Start of the branch that carries the story on after the gym reward.
        PhaseBuilder findRestaurant = PhaseBuilder.create("find_restaurant")
                .historyImage(historyImage("find_restaurant"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.51edabfbe117"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.a0a20b980a5a"))
                .objective(ObjectiveBuilder.custom(FIND_RESTAURANT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.6a49e298261e")))
                .thenGoTo("order_food");

        PhaseBuilder orderFood = PhaseBuilder.create("order_food")
                .historyImage(historyImage("order_food"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.6ec63eed1db0"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.3510ac3f96c3"))
                .objective(ObjectiveBuilder.custom(ORDER_FOOD_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.86aba9d55d36")))
                .thenGoTo("depart_restaurant");

        PhaseBuilder departRestaurant = PhaseBuilder.create("depart_restaurant")
                .historyImage(historyImage("depart_restaurant"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.d84fd42c22ac"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.0b4063e892fb"))
                .objective(ObjectiveBuilder.custom(DEPART_RESTAURANT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.417b76558906")))
                .thenGoTo("locate_final_island");
        // The static position is read into a local once, so the null check and the marker built
        // from it always use the same value.
        BlockPos restaurantMarkerPos = WorldUtils.xiaoYao3RestaurantLapilazCity;
        // When the restaurant position is null, the three restaurant phases keep their objectives
        // and links and simply show no marker.
        if (restaurantMarkerPos != null) {
            MarkSpec restaurantMarker = marker(
                    "marker.incandescentveritycore.ground_gym.51edabfbe117",
                    CIVDimensions.LAPILAZ_CITY_LEVEL_KEY,
                    restaurantMarkerPos
            );
            findRestaurant.markRelatedObject(restaurantMarker);
            orderFood.markRelatedObject(restaurantMarker);
            departRestaurant.markRelatedObject(restaurantMarker);
        }

        // This marker is attached unconditionally, unlike the position-based markers elsewhere in
        // this method, which are each guarded by a null check.
        PhaseBuilder locateFinalIsland = PhaseBuilder.create("locate_final_island")
                .historyImage(historyImage("locate_final_island"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.db73b95df166"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.123bdd1326db"))
                .objective(ObjectiveBuilder.custom(LOCATE_FINAL_ISLAND_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.19ae4950f101")))
                .thenGoTo("summon_mew")
                .markRelatedObject(finalIslandMarker());

        // summon_mew through ask_for_reward form a straight line: each phase has exactly one
        // objective and one successor, so the order here is the order the player sees.
        PhaseBuilder summonMew = PhaseBuilder.create("summon_mew")
                .historyImage(historyImage("summon_mew"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.35ff64056136"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.6fda40558cd5"))
                .objective(ObjectiveBuilder.custom(SUMMON_MEW_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.75fa81cd471c")))
                .thenGoTo("mew_revealed");

        PhaseBuilder mewRevealed = PhaseBuilder.create("mew_revealed")
                .historyImage(historyImage("mew_revealed"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.e198e827c09c"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.1375af96de6f"))
                .objective(ObjectiveBuilder.custom(MEW_REVEALED_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.a5c4ffe8ad66")))
                .thenGoTo("resolve_mew_encounter");

        PhaseBuilder resolveMew = PhaseBuilder.create("resolve_mew_encounter")
                .historyImage(historyImage("resolve_mew_encounter"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.6a7edb848900"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.e1c0523f6e60"))
                .objective(ObjectiveBuilder.custom(RESOLVE_MEW_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.60b69f224d9d")))
                .thenGoTo("hear_mew_result");

        PhaseBuilder hearMewResult = PhaseBuilder.create("hear_mew_result")
                .historyImage(historyImage("hear_mew_result"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.036d0a41ee01"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.e6f3a807a762"))
                .objective(ObjectiveBuilder.custom(HEAR_MEW_RESULT_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.de58113266f9")))
                .thenGoTo("return_with_mew_hair");

        PhaseBuilder returnWithHair = PhaseBuilder.create("return_with_mew_hair")
                .historyImage(historyImage("return_with_mew_hair"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.ca4ff3af8ef3"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.55a7171d0591"))
                .objective(ObjectiveBuilder.custom(RETURN_WITH_HAIR_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.6c50e66ba628")))
                .thenGoTo("thank_for_hair");

        PhaseBuilder thankForHair = PhaseBuilder.create("thank_for_hair")
                .historyImage(historyImage("thank_for_hair"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.ac779aeb82cb"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.1637ff2dc2de"))
                .objective(ObjectiveBuilder.custom(THANK_FOR_HAIR_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.576dc630eb36")))
                .thenGoTo("ask_for_reward");

        // The objective text reuses the display key of hear_mew_result, so editing that
        // translation changes both phases.
        PhaseBuilder askForReward = PhaseBuilder.create("ask_for_reward")
                .historyImage(historyImage("ask_for_reward"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.c81803706ccb"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.d2f4c8c7c962"))
                .objective(ObjectiveBuilder.custom(ASK_FOR_REWARD_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.de58113266f9")))
                .thenGoTo("receive_master_ball");

        PhaseBuilder receiveMasterBall = PhaseBuilder.create("receive_master_ball")
                .historyImage(historyImage("receive_master_ball"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.86789af50bec"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.8a49135a1fbc"))
                .objective(ObjectiveBuilder.custom(RECEIVE_MASTER_BALL_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.787ae764b059")))
                .thenGoTo("hear_master_ball_warning");

        PhaseBuilder masterBallWarning = PhaseBuilder.create("hear_master_ball_warning")
                .historyImage(historyImage("hear_master_ball_warning"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.5eefb4a6b058"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.60734a272c2d"))
                .objective(ObjectiveBuilder.custom(MASTER_BALL_WARNING_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.834c02b4aa75")))
                .thenGoTo("say_goodbye");

        PhaseBuilder sayGoodbye = PhaseBuilder.create("say_goodbye")
                .historyImage(historyImage("say_goodbye"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.931a228db81b"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.edc963ab25c9"))
                .objective(ObjectiveBuilder.custom(SAY_GOODBYE_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.fd4cd01767b0")))
                .thenGoTo("doctor_epilogue");

        // Final phase: no thenGoTo, and it is the completionTargetPhase named in the registration
        // below.
        PhaseBuilder doctorEpilogue = PhaseBuilder.create("doctor_epilogue")
                .historyImage(historyImage("doctor_epilogue"))
                .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.6cc51c569c05"))
                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.2bb987f737ad"))
                .objective(ObjectiveBuilder.custom(DOCTOR_EPILOGUE_OBJECTIVE, 1)
                        .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.45f2366f5e08")));

        // The doctor marker covers the five phases spoken with the doctor; hear_mew_result and the
        // phases before it carry no marker from this block.
        if (WorldUtils.profGarlania6ResearchInstitute != null) {
            MarkSpec doctorMarker = marker(
                    "marker.incandescentveritycore.ground_gym.1c68887aa085",
                    CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                    WorldUtils.profGarlania6ResearchInstitute
            );
            returnWithHair.markRelatedObject(doctorMarker);
            thankForHair.markRelatedObject(doctorMarker);
            receiveMasterBall.markRelatedObject(doctorMarker);
            masterBallWarning.markRelatedObject(doctorMarker);
            doctorEpilogue.markRelatedObject(doctorMarker);
        }
        // Only ask_for_reward and say_goodbye get the marker for this position; it uses the same
        // translation key as the marker placed on the opening research phases, but a different
        // WorldUtils position.
        if (WorldUtils.xiaoYao6ResearchInstitute != null) {
            MarkSpec xiaoMarker = marker(
                    "marker.incandescentveritycore.ground_gym.4764f20550ca",
                    CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                    WorldUtils.xiaoYao6ResearchInstitute
            );
            askForReward.markRelatedObject(xiaoMarker);
            sayGoodbye.markRelatedObject(xiaoMarker);
        }

        // Registration happens once, after every phase builder above has had its markers attached;
        // build() runs inside this call, so a marker added to any of these builders after this
        // statement would not reach the quest. Phases are linked by the string ids given to
        // create() and thenGoTo(), so renaming a phase means updating every thenGoTo that names it
        // and the completionTargetPhase below.
        ArcQuestAPI.registerQuest(
                CIVGymMinionSetup.addQuestPhases(
                        CIVQuestBuilder.create(GROUND_GYM_CHAPTER_QUEST)
                                .category(QuestCategory.ARCHON)
                                .sortOrder(60)
                                .themeColor(ChatFormatting.GOLD)
                                .displayName(CIVQuestBuilder.recommendedLevelTitle("quest.incandescentveritycore.ground_gym.title", 42))
                                .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.74dea9faaa25"))
                                .requiresQuest(CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST)
                                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                                .completionTargetPhase("doctor_epilogue")
                                .phase(PhaseBuilder.create("return_research")
                                        .historyImage(historyImage("return_research"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.c48d365732cc"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.b1ca1f79a46c"))
                                        .objective(ObjectiveBuilder.custom(RETURN_RESEARCH_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.462145486c44")))
                                        .thenGoTo("hear_doctor_mission")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.4764f20550ca",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.xiaoYao4ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("hear_doctor_mission")
                                        .historyImage(historyImage("hear_doctor_mission"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.ce2a4ed9f904"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.412eec8211b4"))
                                        .startSplash(CHAPTER_SPLASH)
                                        .useQuestSplashPresentation(true)
                                        .objective(ObjectiveBuilder.custom(DOCTOR_MISSION_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.adc28d0bbc70")))
                                        .thenGoTo("hear_map_story")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.1c68887aa085",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.profGarlania3ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("hear_map_story")
                                        .historyImage(historyImage("hear_map_story"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.2354e18af447"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.8ca5ba3341fd"))
                                        .objective(ObjectiveBuilder.custom(MAP_STORY_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.34aaabc33413")))
                                        .thenGoTo("hear_expedition_plan")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.4764f20550ca",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.xiaoYao4ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("hear_expedition_plan")
                                        .historyImage(historyImage("hear_expedition_plan"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.0adad447e204"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.e7ca7c5f018e"))
                                        .objective(ObjectiveBuilder.custom(EXPEDITION_PLAN_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.88e01617099e")))
                                        .thenGoTo("receive_old_sea_map")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.1c68887aa085",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.profGarlania3ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("receive_old_sea_map")
                                        .historyImage(historyImage("receive_old_sea_map"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.7df7f64da467"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.852a12dc2cb7"))
                                        .objective(ObjectiveBuilder.custom(RECEIVE_MAP_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.f28d79bec346")))
                                        .thenGoTo("enter_gyms")
                                        .markRelatedObject(marker(
                                                "marker.incandescentveritycore.ground_gym.4764f20550ca",
                                                CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY,
                                                WorldUtils.xiaoYao4ResearchInstitute
                                        )))
                                .phase(PhaseBuilder.create("enter_gyms")
                                        .historyImage(historyImage("enter_gyms"))
                                        .displayName(QuestText.translatable("quest.incandescentveritycore.ground_gym.306d107c6ce4"))
                                        .description(QuestText.translatable("quest.incandescentveritycore.ground_gym.9d8e3ea1dbf8"))
                                        .objective(ObjectiveBuilder.custom(ENTER_GYMS_OBJECTIVE, 1)
                                                .display(QuestText.translatable("quest.incandescentveritycore.ground_gym.f1cde535a421")))
                                        .thenGoTo("talk_guide"))
                                .phase(talkGuide),
                        CIVGymMinionSetup.Gym.GROUND,
                        CIVGroundGymChapterSetup::historyImage
                )
                        .phase(talkLeader)
                        .phase(battleLeader)
                        .phase(claimReward)
                        .phase(returnToLapilaz)
                        .phase(findRestaurant)
                        .phase(orderFood)
                        .phase(departRestaurant)
                        .phase(locateFinalIsland)
                        .phase(summonMew)
                        .phase(mewRevealed)
                        .phase(resolveMew)
                        .phase(hearMewResult)
                        .phase(returnWithHair)
                        .phase(thankForHair)
                        .phase(askForReward)
                        .phase(receiveMasterBall)
                        .phase(masterBallWarning)
                        .phase(sayGoodbye)
                        .phase(doctorEpilogue)
                        .reward(CIVQuestRewards.item(OLD_SEA_MAP, 1))
                        .reward(CIVQuestRewards.item(resource("fresh_water"), 1))
                        .reward(CIVQuestRewards.item(MOUNTAIN_BADGE, 1))
                        .reward(CIVQuestRewards.item(MASTER_BALL, 1))
                        .build()
        );
    }
}
