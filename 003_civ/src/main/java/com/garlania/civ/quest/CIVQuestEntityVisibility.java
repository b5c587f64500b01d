/*
 * Recomputes, for one player, which quest characters and scene entities are shown, by reading the
 * player's active quest phases and setting per-player boolean display flags. refresh is the entry
 * point. configure and configureSharedSideQuest turn each relevant quest's active phases into
 * requests through show, collecting them in a map. refresh then switches flags off or on from
 * those requests and reads back the chapter 10 actor state. enforceCharacterOccupancy then decides
 * which location each multi-location character appears at. The only lasting state is the flags,
 * read and written through CIVPlayerDataManager.BoolData; the request maps live for a single
 * refresh call.
 */
package com.garlania.civ.quest;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter1.CIVFirstBadgeSideQuestSetup;
import com.garlania.civ.quest.chapter10.CIVEliteFourChapterSetup;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.quest.chapter4.CIVGhostGymChapterSetup;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestCatalog;
import com.garlania.civ.quest.sidequest.CIVArchaeologySideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVBerryCollectorSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVCampfireCookingSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.quest.sidequest.CIVFishingSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTeraPowerSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTumblestoneSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVUltraBeastCollectionSideQuestSetup;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/**
 * Every member is static. The same BoolData objects appear in several of the lists below and are
 * looked up in IdentityHashMap request maps, so matching is by reference.
 */
public final class CIVQuestEntityVisibility {
    /**
     * Flags that refresh switches on when a processed quest requests them. A flag here that nobody
     * requests is not lowered by that step; it goes off only through TRACKED_ONLY_VISIBILITY or by
     * losing in enforceCharacterOccupancy. The chapter 10 flags are not in this list; refresh
     * reads their values back after CIVEliteFourChapterSetup.refreshActorVisibility.
     */
    private static final List<CIVPlayerDataManager.BoolData> MANAGED_VISIBILITY = List.of(
            CIVPlayerDataManager.displayProfGarlania1ResearchInstitute,
            CIVPlayerDataManager.displayProfGarlania2ResearchInstitute,
            CIVPlayerDataManager.displayProfGarlania3ResearchInstitute,
            CIVPlayerDataManager.displayProfGarlania4ResearchInstitute,
            CIVPlayerDataManager.displayProfGarlania5ResearchInstitute,
            CIVPlayerDataManager.displayProfGarlania6ResearchInstitute,
            CIVPlayerDataManager.displayProfAssistant1ResearchInstitute,
            CIVPlayerDataManager.displayProfAssistant2ResearchInstitute,
            CIVPlayerDataManager.displayProfAssistant3ResearchInstitute,
            CIVPlayerDataManager.displayTrainingSimulatorProfessorResearchInstitute,
            CIVPlayerDataManager.displayXiaoYao1ResearchInstitute,
            CIVPlayerDataManager.displayXiaoYao2ResearchInstitute,
            CIVPlayerDataManager.displayXiaoYao3ResearchInstitute,
            CIVPlayerDataManager.displayXiaoYao4ResearchInstitute,
            CIVPlayerDataManager.displayXiaoYao6ResearchInstitute,
            CIVPlayerDataManager.displayXiaoYao10ResearchInstitute,
            CIVPlayerDataManager.displayNurseJoy1LapilazCity,
            CIVPlayerDataManager.displayXiaoYao5LapilazCity,
            CIVPlayerDataManager.displayXiaoYao7LapilazCity,
            CIVPlayerDataManager.displayShadowGrunt1LapilazCity,
            CIVPlayerDataManager.displayShadowGrunt2LapilazCity,
            CIVPlayerDataManager.displaySceneMiraidonNerfLapilazCity,
            CIVPlayerDataManager.displaySceneKoraidonNerfLapilazCity,
            CIVPlayerDataManager.displayRockGymGuide1Gyms,
            CIVPlayerDataManager.displayRockGymLeader1Gyms,
            CIVPlayerDataManager.displayGrassGymGuide1Gyms,
            CIVPlayerDataManager.displayGrassGymLeader1Gyms,
            CIVPlayerDataManager.displayGhostGymGuide1Gyms,
            CIVPlayerDataManager.displayGhostGymLeader1LapilazCity,
            CIVPlayerDataManager.displayShadowAdmin1LapilazCity,
            CIVPlayerDataManager.displayShadowAdmin2LapilazCity,
            CIVPlayerDataManager.displaySceneCrystalOnixLapilazCity,
            CIVPlayerDataManager.displayGhostGymLeader2Gyms,
            CIVPlayerDataManager.displayIceGymGuide1Gyms,
            CIVPlayerDataManager.displayIceGymLeader1Gyms,
            CIVPlayerDataManager.displayBlackMarketXiaoYaoLapilazCity,
            CIVPlayerDataManager.displayBlackMarketMerlinLapilazCity,
            CIVPlayerDataManager.displayProfJingliLapilazCity,
            CIVPlayerDataManager.displayGroundGymGuide1Gyms,
            CIVPlayerDataManager.displayGroundGymLeader1Gyms,
            CIVPlayerDataManager.displayFireGymGuide1Gyms,
            CIVPlayerDataManager.displayFireGymLeader1Gyms,
            CIVPlayerDataManager.displayXiaoYao8LapilazCity,
            CIVPlayerDataManager.displayXiaoYao9FinalIsland,
            CIVPlayerDataManager.displayXiaoYao11DarkGymNether,
            CIVPlayerDataManager.displayShadowGrunt3DarkGymNether,
            CIVPlayerDataManager.displayDarkGymGuide1Gyms,
            CIVPlayerDataManager.displayDarkGymLeader1Gyms,
            CIVPlayerDataManager.displayElectricGymGuide1Gyms,
            CIVPlayerDataManager.displayElectricGymLeader1Gyms,
            CIVPlayerDataManager.displayXiaoYao12ElectricGymGuideGyms,
            CIVPlayerDataManager.displayXiaoYao13ElectricGymArenaGyms,
            CIVPlayerDataManager.displayLegendaryMewtwoProfessor,
            CIVPlayerDataManager.displayLegendaryMewtwoScene,
            CIVPlayerDataManager.displayLegendaryTerraMaxie,
            CIVPlayerDataManager.displayLegendaryTerraMagmaGrunt,
            CIVPlayerDataManager.displayLegendaryTerraGroudon,
            CIVPlayerDataManager.displayLegendaryMarineArchie,
            CIVPlayerDataManager.displayLegendaryMarineAquaGrunt,
            CIVPlayerDataManager.displayLegendaryMarineMaxie,
            CIVPlayerDataManager.displayLegendaryMarineKyogre,
            CIVPlayerDataManager.displayLegendaryLapilazCrisisActors,
            CIVPlayerDataManager.displayLegendaryLapilazGroudon,
            CIVPlayerDataManager.displayLegendaryLapilazKyogre,
            CIVPlayerDataManager.displayLegendaryLapilazRayquaza,
            CIVPlayerDataManager.displayLegendarySkyPillarArcadia,
            CIVPlayerDataManager.displayLegendarySkyPillarRayquaza,
            CIVPlayerDataManager.displayLegendarySkyPillarDraconids);

    /**
     * Each inner list holds the flags for one character placed at several locations, so
     * enforceCharacterOccupancy can limit where that character appears. Order inside a list
     * matters: without a tracked request, the last requested flag in the list is the one kept. The
     * chapter 10 flags and displayEliteFourFlyingLapilazCity enter the request maps only through
     * the chapter 10 read-back in refresh.
     */
    private static final List<List<CIVPlayerDataManager.BoolData>> CHARACTER_INSTANCES = List.of(
            List.of(
                    CIVPlayerDataManager.displayProfGarlania1ResearchInstitute,
                    CIVPlayerDataManager.displayProfGarlania2ResearchInstitute,
                    CIVPlayerDataManager.displayProfGarlania3ResearchInstitute,
                    CIVPlayerDataManager.displayProfGarlania4ResearchInstitute,
                    CIVPlayerDataManager.displayProfGarlania5ResearchInstitute,
                    CIVPlayerDataManager.displayProfGarlania6ResearchInstitute,
                    CIVPlayerDataManager.displayTrainingSimulatorProfessorResearchInstitute,
                    CIVPlayerDataManager.displayLegendaryMewtwoProfessor,
                    CIVPlayerDataManager.displayLegendaryLapilazCrisisActors,
                    CIVPlayerDataManager.displayChapter10EndProfessor,
                    CIVPlayerDataManager.displayChapter10ChampionLapilazCity),
            List.of(
                    CIVPlayerDataManager.displayXiaoYao1ResearchInstitute,
                    CIVPlayerDataManager.displayXiaoYao2ResearchInstitute,
                    CIVPlayerDataManager.displayXiaoYao3ResearchInstitute,
                    CIVPlayerDataManager.displayXiaoYao4ResearchInstitute,
                    CIVPlayerDataManager.displayXiaoYao5LapilazCity,
                    CIVPlayerDataManager.displayXiaoYao6ResearchInstitute,
                    CIVPlayerDataManager.displayXiaoYao7LapilazCity,
                    CIVPlayerDataManager.displayXiaoYao8LapilazCity,
                    CIVPlayerDataManager.displayXiaoYao9FinalIsland,
                    CIVPlayerDataManager.displayXiaoYao10ResearchInstitute,
                    CIVPlayerDataManager.displayXiaoYao11DarkGymNether,
                    CIVPlayerDataManager.displayXiaoYao12ElectricGymGuideGyms,
                    CIVPlayerDataManager.displayXiaoYao13ElectricGymArenaGyms,
                    CIVPlayerDataManager.displayBlackMarketXiaoYaoLapilazCity,
                    CIVPlayerDataManager.displayChapter10OutskirtsXiaoYao,
                    CIVPlayerDataManager.displayChapter10EndXiaoYao),
            List.of(
                    CIVPlayerDataManager.displayGhostGymLeader1LapilazCity,
                    CIVPlayerDataManager.displayGhostGymLeader2Gyms),
            List.of(
                    CIVPlayerDataManager.displayIceGymLeader1Gyms,
                    CIVPlayerDataManager.displayProfJingliLapilazCity),
            List.of(
                    CIVPlayerDataManager.displayDarkGymLeader1Gyms,
                    CIVPlayerDataManager.displayEliteFourFlyingLapilazCity));

    /**
     * Flags whose current values refresh copies into the request maps after calling
     * CIVEliteFourChapterSetup.refreshActorVisibility, so a flag that is on counts as a request
     * during occupancy. None of them appear in MANAGED_VISIBILITY or TRACKED_ONLY_VISIBILITY, so
     * the earlier steps of refresh do not touch them.
     */
    private static final List<CIVPlayerDataManager.BoolData> CHAPTER_10_CHARACTER_VISIBILITY = List.of(
            CIVPlayerDataManager.displayEliteFourFlyingLapilazCity,
            CIVPlayerDataManager.displayChapter10LostCastleSteel,
            CIVPlayerDataManager.displayChapter10LostCastleDragon,
            CIVPlayerDataManager.displayChapter10LostCastlePsychic,
            CIVPlayerDataManager.displayChapter10LostCastleFlying,
            CIVPlayerDataManager.displayChapter10OutskirtsXiaoYao,
            CIVPlayerDataManager.displayChapter10EndProfessor,
            CIVPlayerDataManager.displayChapter10EndXiaoYao,
            CIVPlayerDataManager.displayChapter10ChampionLapilazCity
    );

    /**
     * Flags that refresh switches off in any pass where no processed quest requests them, so the
     * entity disappears once its phase ends. Each of them is also in MANAGED_VISIBILITY, which
     * switches it back on when it is requested again.
     */
    private static final List<CIVPlayerDataManager.BoolData> TRACKED_ONLY_VISIBILITY = List.of(
            CIVPlayerDataManager.displayTrainingSimulatorProfessorResearchInstitute,
            CIVPlayerDataManager.displayBlackMarketXiaoYaoLapilazCity,
            CIVPlayerDataManager.displayBlackMarketMerlinLapilazCity,
            CIVPlayerDataManager.displayLegendaryMewtwoProfessor,
            CIVPlayerDataManager.displayLegendaryMewtwoScene,
            CIVPlayerDataManager.displayLegendaryTerraMaxie,
            CIVPlayerDataManager.displayLegendaryTerraMagmaGrunt,
            CIVPlayerDataManager.displayLegendaryTerraGroudon,
            CIVPlayerDataManager.displayLegendaryMarineArchie,
            CIVPlayerDataManager.displayLegendaryMarineAquaGrunt,
            CIVPlayerDataManager.displayLegendaryMarineMaxie,
            CIVPlayerDataManager.displayLegendaryMarineKyogre,
            CIVPlayerDataManager.displayLegendaryLapilazCrisisActors,
            CIVPlayerDataManager.displayLegendaryLapilazGroudon,
            CIVPlayerDataManager.displayLegendaryLapilazKyogre,
            CIVPlayerDataManager.displayLegendaryLapilazRayquaza,
            CIVPlayerDataManager.displayLegendarySkyPillarArcadia,
            CIVPlayerDataManager.displayLegendarySkyPillarRayquaza,
            CIVPlayerDataManager.displayLegendarySkyPillarDraconids);

    /**
     * Not instantiable; callers use refresh directly.
     */
    private CIVQuestEntityVisibility() {
    }

    /**
     * The steps run in a fixed order, and each one relies on the map contents left by the one
     * before, so reordering them changes which entities appear. A flag is only written when its
     * value actually changes: markFalse and markTrue are guarded by a get, and setVisible compares
     * before writing.
     */
    public static void refresh(ServerPlayer player) {
        // Requests from every processed quest. Values put here are only ever true, so a missing
        // key means "not requested".
        Map<CIVPlayerDataManager.BoolData, Boolean> target = new IdentityHashMap<>();
        // Requests that come from the tracked quest alone; enforceCharacterOccupancy gives these
        // precedence over everything in target.
        Map<CIVPlayerDataManager.BoolData, Boolean> trackedTarget = new IdentityHashMap<>();
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        String trackedQuestId = quests.getTrackedQuestId();
        // Null when nothing is tracked, or when the tracked id is not among the active quests; in
        // that case no tracked requests exist.
        QuestRuntimeData quest = trackedQuestId == null ? null : quests.getActiveQuest(trackedQuestId);
        if (quest != null) {
            configure(player, trackedQuestId, quest, target);
            // The copy is taken before the other quests are configured, so trackedTarget holds
            // only what the tracked quest asked for.
            trackedTarget.putAll(target);
        }
        quests.getAllActiveQuests().forEach((questId, runtime) -> {
            // The tracked quest was already configured above.
            if (questId.equals(trackedQuestId)) {
                return;
            }
            // tryParse gives null for a malformed id, and a null definition skips the quest. An
            // untracked quest only adds requests when its category is ARCHON, so other untracked
            // quests leave their entities alone.
            ResourceLocation id = ResourceLocation.tryParse(questId);
            QuestDefinition definition = id == null ? null : QuestRegistry.get(id);
            if (definition != null && QuestCategory.ARCHON.equals(definition.getCategory())) {
                configure(player, questId, runtime, target);
            }
        });
        // Jingli in Lapilaz City is requested by default. Occupancy hides this default in favour
        // of displayIceGymLeader1Gyms when that instance is also requested.
        target.putIfAbsent(CIVPlayerDataManager.displayProfJingliLapilazCity, true);
        // Turns off each tracked-only flag that is currently on but was not requested in this
        // pass.
        TRACKED_ONLY_VISIBILITY.stream()
                .filter(data -> !Boolean.TRUE.equals(target.get(data)) && data.get(player))
                .forEach(data -> data.markFalse(player));
        // Turns on each requested managed flag that is currently off. This runs before occupancy,
        // so a flag raised here can be lowered again at the end if another instance of the same
        // character is chosen.
        MANAGED_VISIBILITY.stream()
                .filter(data -> Boolean.TRUE.equals(target.get(data)) && !data.get(player))
                .forEach(data -> data.markTrue(player));
        // Chapter 10 actors are set by the Elite Four setup, and their resulting values are then
        // counted as requests. For example, if displayEliteFourFlyingLapilazCity is on and
        // displayDarkGymLeader1Gyms is also requested, the Elite Four instance wins because it is
        // later in that group.
        CIVEliteFourChapterSetup.refreshActorVisibility(player);
        CHAPTER_10_CHARACTER_VISIBILITY.stream()
                .filter(data -> data.get(player))
                .forEach(data -> target.put(data, true));
        // When the Elite Four chapter is the tracked quest, its visible actors also become tracked
        // requests, so they take precedence over other instances of the same character.
        if (CIVEliteFourChapterSetup.QUEST_ID.equals(trackedQuestId)) {
            CHAPTER_10_CHARACTER_VISIBILITY.stream()
                    .filter(data -> data.get(player))
                    .forEach(data -> trackedTarget.put(data, true));
            // displayXiaoYao6ResearchInstitute becomes a tracked request only if it is already on
            // and the Elite Four setup reports a research dialogue id; this block never switches
            // it on.
            if (CIVEliteFourChapterSetup.getResearchXiaoDialogueId(player) != null
                    && CIVPlayerDataManager.displayXiaoYao6ResearchInstitute.get(player)) {
                trackedTarget.put(CIVPlayerDataManager.displayXiaoYao6ResearchInstitute, true);
            }
        }
        // Runs last so that it sees every request and makes the final decision on the character
        // flags.
        enforceCharacterOccupancy(player, target, trackedTarget);
    }

    /**
     * Processes each character group separately. Tracked requests win when present; otherwise a
     * single requested instance is chosen. A group with no requests at all keeps its current flag
     * values.
     */
    private static void enforceCharacterOccupancy(
            ServerPlayer player,
            Map<CIVPlayerDataManager.BoolData, Boolean> target,
            Map<CIVPlayerDataManager.BoolData, Boolean> trackedTarget) {
        CHARACTER_INSTANCES.forEach(instances -> {
            // The instances of this character that the tracked quest asked for.
            List<CIVPlayerDataManager.BoolData> tracked = instances.stream()
                    .filter(data -> Boolean.TRUE.equals(trackedTarget.get(data)))
                    .toList();
            if (!tracked.isEmpty()) {
                // Every tracked instance is shown and every other instance of the character is
                // hidden. Untracked requests for this group are ignored, and two tracked instances
                // can both end up visible.
                instances.forEach(data -> setVisible(player, data, tracked.contains(data)));
                // After the update, if any tracked instance still reads off, the player gets the
                // translated occupied-character notice. The true argument to sendSystemMessage
                // puts the notice in the action bar rather than in chat.
                if (tracked.stream().anyMatch(data -> !data.get(player))) {
                    player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.quest_character_occupied"),
                            true);
                }
                // Returning from the lambda moves on to the next group without applying the
                // untracked rule below.
                return;
            }
            // The default Jingli instance only wins when no other instance of the character is requested;
            // otherwise the last requested instance in the list is kept visible.
            boolean hasNonDefaultCrystalTarget = instances.stream()
                    .filter(data -> data != CIVPlayerDataManager.displayProfJingliLapilazCity)
                    .anyMatch(data -> Boolean.TRUE.equals(target.get(data)));
            // Example for the group [displayIceGymLeader1Gyms, displayProfJingliLapilazCity] with
            // the leader requested: the non-default flag is true, so the scan skips Jingli at
            // index 1 and stops at index 0, keeping the leader. With only the default Jingli
            // request, the flag is false and Jingli at index 1 is kept.
            CIVPlayerDataManager.BoolData replacement = null;
            // Scanning from the end makes the last requested instance win. For example, if
            // displayXiaoYao4ResearchInstitute (index 3) and displayXiaoYao10ResearchInstitute
            // (index 9) are both requested, index 9 is kept.
            for (int index = instances.size() - 1; index >= 0; index--) {
                CIVPlayerDataManager.BoolData data = instances.get(index);
                if (Boolean.TRUE.equals(target.get(data))
                        && (data != CIVPlayerDataManager.displayProfJingliLapilazCity || !hasNonDefaultCrystalTarget)) {
                    replacement = data;
                    break;
                }
            }
            // No instance of this character was requested, so its flags keep whatever the earlier
            // steps left.
            if (replacement == null) {
                return;
            }
            // Exactly one instance of the character stays visible and every other instance is
            // hidden.
            for (CIVPlayerDataManager.BoolData data : instances) {
                setVisible(player, data, data == replacement);
            }
        });
    }

    /**
     * Writes through put only when the stored value differs, so flags that are already correct are
     * not written again.
     */
    private static void setVisible(ServerPlayer player, CIVPlayerDataManager.BoolData data, boolean visible) {
        if (data.get(player) != visible) {
            data.put(player, visible);
        }
    }

    /**
     * Adds to target the flags the given quest wants on, based on which of its phases are active.
     * Each main chapter quest is matched by its id and returns; any other id goes on to
     * configureSharedSideQuest. Entries are only ever added here, so several quests can request
     * the same flag without conflict.
     */
    private static void configure(
            ServerPlayer player,
            String questId,
            QuestRuntimeData quest,
            Map<CIVPlayerDataManager.BoolData, Boolean> target) {
        if ("incandescentveritycore:prologue".equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayXiaoYao1ResearchInstitute, "talk_xiaoyao_optional");
            show(target, quest, CIVPlayerDataManager.displayProfGarlania1ResearchInstitute, "find_doctor", "choose_starter", "talk_doctor");
            show(target, quest, CIVPlayerDataManager.displayProfGarlania2ResearchInstitute, "talk_doctor2");
            show(target, quest, CIVPlayerDataManager.displayProfGarlania3ResearchInstitute, "talk_doctor3", "talk_doctor3_final", "talk_xiaoyao4");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao2ResearchInstitute, "meet_xiaoyao2");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao3ResearchInstitute, "defeat_zorua", "talk_xiaoyao3", "battle_xiaoyao3", "talk_xiaoyao3_after_battle");
            // Once the real XiaoYao has been revealed, the meet_xiaoyao2 phase also requests
            // displayXiaoYao3ResearchInstitute alongside displayXiaoYao2ResearchInstitute. As
            // untracked requests, occupancy keeps XiaoYao3 because it is later in the group; as
            // tracked requests, both are shown.
            if (CIVPlayerDataManager.prologueRealXiaoYaoRevealed.get(player)) {
                show(target, quest, CIVPlayerDataManager.displayXiaoYao3ResearchInstitute, "meet_xiaoyao2");
            }
            show(target, quest, CIVPlayerDataManager.displayXiaoYao4ResearchInstitute, "talk_doctor3_final", "talk_xiaoyao4");
            return;
        }
        if (CIVChapter1Setup.CHAPTER_QUEST.equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayNurseJoy1LapilazCity, "meet_nurse");
            // While the shadow battle is in progress, XiaoYao5 and the second grunt are not
            // requested, but the first grunt still is.
            boolean shadowBattle = CIVChapter1Setup.isShadowBattleInProgress(player);
            if (!shadowBattle) {
                show(target, quest, CIVPlayerDataManager.displayXiaoYao5LapilazCity, "confront_grunt", "talk_xiaoyao_before_battle", "battle_grunt", "talk_xiaoyao");
            }
            show(target, quest, CIVPlayerDataManager.displayShadowGrunt1LapilazCity, "confront_grunt", "talk_xiaoyao_before_battle", "battle_grunt");
            if (!shadowBattle) {
                show(target, quest, CIVPlayerDataManager.displayShadowGrunt2LapilazCity, "confront_grunt", "talk_xiaoyao_before_battle", "battle_grunt");
            }
            // Until chapter1ShadowGruntsRetreated is set, the grunts also stay requested during
            // the talk_xiaoyao phase.
            if (!CIVPlayerDataManager.chapter1ShadowGruntsRetreated.get(player)) {
                show(target, quest, CIVPlayerDataManager.displayShadowGrunt1LapilazCity, "talk_xiaoyao");
                if (!shadowBattle) {
                    show(target, quest, CIVPlayerDataManager.displayShadowGrunt2LapilazCity, "talk_xiaoyao");
                }
            }
            return;
        }
        // Professor 4 stays through doctor_gifts, while XiaoYao6 is requested only up to
        // rival_result.
        if (CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST.equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayRockGymGuide1Gyms, "enter_gyms", "talk_guide");
            show(target, quest, CIVPlayerDataManager.displayRockGymLeader1Gyms, "talk_leader", "battle_leader", "claim_reward", "return_to_lapilaz");
            show(target, quest, CIVPlayerDataManager.displayProfGarlania4ResearchInstitute, "report_badge", "rival_intro", "rival_battle", "rival_result", "doctor_gifts");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao6ResearchInstitute, "report_badge", "rival_intro", "rival_battle", "rival_result");
            return;
        }
        if (CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST.equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayGrassGymGuide1Gyms, "enter_gyms", "talk_guide");
            show(target, quest, CIVPlayerDataManager.displayGrassGymLeader1Gyms, "talk_leader", "battle_leader", "claim_reward", "return_to_lapilaz");
            show(target, quest, CIVPlayerDataManager.displayProfGarlania3ResearchInstitute, "report_badge");
            return;
        }
        if (CIVGhostGymChapterSetup.GHOST_GYM_CHAPTER_QUEST.equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayGhostGymGuide1Gyms, "enter_gyms", "talk_missing_guide", "return_to_gyms", "talk_guide");
            show(target, quest, CIVPlayerDataManager.displayGhostGymLeader1LapilazCity, "find_cave", "battle_shadow", "cave_aftermath");
            show(target, quest, CIVPlayerDataManager.displayShadowAdmin1LapilazCity, "find_cave", "battle_shadow");
            show(target, quest, CIVPlayerDataManager.displayShadowAdmin2LapilazCity, "find_cave", "battle_shadow");
            // Until ghostShadowAdminsRetreated is set, the admins stay requested through
            // cave_aftermath as well.
            if (!CIVPlayerDataManager.ghostShadowAdminsRetreated.get(player)) {
                show(target, quest, CIVPlayerDataManager.displayShadowAdmin1LapilazCity, "cave_aftermath");
                show(target, quest, CIVPlayerDataManager.displayShadowAdmin2LapilazCity, "cave_aftermath");
            }
            // The Crystal Onix scene is requested only while receivedCrystalOnix is false and no
            // ghost battle is running.
            if (!CIVPlayerDataManager.receivedCrystalOnix.get(player)
                    && !CIVGhostGymChapterSetup.isPlayerInGhostBattle(player)) {
                show(target, quest, CIVPlayerDataManager.displaySceneCrystalOnixLapilazCity, "find_cave", "battle_shadow", "cave_aftermath");
            }
            show(target, quest, CIVPlayerDataManager.displayGhostGymLeader2Gyms, "talk_leader", "battle_leader", "claim_reward", "return_to_lapilaz", "leave_gyms");
            return;
        }
        if (CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST.equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayIceGymGuide1Gyms, "enter_gyms", "talk_guide");
            show(target, quest, CIVPlayerDataManager.displayIceGymLeader1Gyms, "talk_leader", "battle_leader", "claim_reward", "return_to_lapilaz");
            show(target, quest, CIVPlayerDataManager.displayProfGarlania5ResearchInstitute, "report_doctor");
            // The black-market actors are requested only when CIVQuestTracking reports this quest
            // as tracked. Both flags are in TRACKED_ONLY_VISIBILITY, so any pass without the
            // request turns them off.
            if (CIVQuestTracking.isTracked(player, questId)) {
                // During the black-market rival battle, the black-market XiaoYao is not requested;
                // Merlin drops out once iceBlackMarketMerlinRetreated is set.
                if (!CIVIceGymChapterSetup.isBlackMarketRivalBattleActive(player)) {
                    show(target, quest, CIVPlayerDataManager.displayBlackMarketXiaoYaoLapilazCity, "find_black_market", "overhear_black_market", "battle_xiao_black_market", "black_market_aftermath");
                }
                if (!CIVPlayerDataManager.iceBlackMarketMerlinRetreated.get(player)) {
                    show(target, quest, CIVPlayerDataManager.displayBlackMarketMerlinLapilazCity, "find_black_market", "overhear_black_market", "battle_xiao_black_market", "black_market_aftermath");
                }
            }
            return;
        }
        if (CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST.equals(questId)) {
            // The opening institute phases request professor 3 and XiaoYao4 together, using the
            // same phase list.
            show(target, quest, CIVPlayerDataManager.displayProfGarlania3ResearchInstitute,
                    "return_research", "hear_doctor_mission", "hear_map_story", "hear_expedition_plan", "receive_old_sea_map");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao4ResearchInstitute,
                    "return_research", "hear_doctor_mission", "hear_map_story", "hear_expedition_plan", "receive_old_sea_map");
            show(target, quest, CIVPlayerDataManager.displayGroundGymGuide1Gyms, "enter_gyms", "talk_guide");
            show(target, quest, CIVPlayerDataManager.displayGroundGymLeader1Gyms,
                    "talk_leader", "battle_leader", "claim_reward", "return_to_lapilaz");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao8LapilazCity,
                    "find_restaurant", "order_food", "depart_restaurant");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao9FinalIsland,
                    "locate_final_island", "summon_mew", "mew_revealed", "resolve_mew_encounter", "hear_mew_result");
            // Professor 6 stays for doctor_epilogue, but XiaoYao10 is requested only up to
            // say_goodbye.
            show(target, quest, CIVPlayerDataManager.displayProfGarlania6ResearchInstitute,
                    "return_with_mew_hair", "thank_for_hair", "ask_for_reward", "receive_master_ball",
                    "hear_master_ball_warning", "say_goodbye", "doctor_epilogue");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao10ResearchInstitute,
                    "return_with_mew_hair", "thank_for_hair", "ask_for_reward", "receive_master_ball",
                    "hear_master_ball_warning", "say_goodbye");
            return;
        }
        if (CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST.equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayFireGymGuide1Gyms, "enter_gyms", "talk_guide");
            show(target, quest, CIVPlayerDataManager.displayFireGymLeader1Gyms, "talk_leader", "battle_leader", "claim_reward", "return_to_lapilaz");
            show(target, quest, CIVPlayerDataManager.displayProfGarlania3ResearchInstitute, "report_clues");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao4ResearchInstitute, "report_clues");
            // Professor 6 stays for take_back_ultra_beast, which is not in XiaoYao10's phase list.
            show(target, quest, CIVPlayerDataManager.displayProfGarlania6ResearchInstitute, "return_ultra_beast", "wait_research", "take_back_ultra_beast");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao10ResearchInstitute, "return_ultra_beast", "wait_research");
            return;
        }
        if (CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST.equals(questId)) {
            // find_doctor requests professor 3 without XiaoYao4; return_lab requests both of them.
            show(target, quest, CIVPlayerDataManager.displayProfGarlania3ResearchInstitute, "find_doctor", "return_lab");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao4ResearchInstitute, "return_lab");
            // While the rescue battle is in progress, neither XiaoYao11 nor grunt 3 is requested;
            // grunt 3 also drops out once darkShadowMembersRetreated is set.
            boolean rescueBattle = CIVDarkGymChapterSetup.isRescueBattleInProgress(player);
            if (!rescueBattle) {
                show(target, quest, CIVPlayerDataManager.displayXiaoYao11DarkGymNether, "find_hideout", "confront_admin", "battle_shadow", "rescue_aftermath");
                if (!CIVPlayerDataManager.darkShadowMembersRetreated.get(player)) {
                    show(target, quest, CIVPlayerDataManager.displayShadowGrunt3DarkGymNether, "find_hideout", "confront_admin", "battle_shadow", "rescue_aftermath");
                }
            }
            show(target, quest, CIVPlayerDataManager.displayDarkGymGuide1Gyms, "enter_gyms", "talk_guide");
            show(target, quest, CIVPlayerDataManager.displayDarkGymLeader1Gyms, "talk_leader", "battle_leader", "claim_badge", "return_to_lapilaz");
            return;
        }
        if (CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST.equals(questId)) {
            // meet_xiao_guide requests both the guide and XiaoYao12, and the arena phases request
            // both the leader and XiaoYao13.
            show(target, quest, CIVPlayerDataManager.displayElectricGymGuide1Gyms, "enter_gyms", "talk_guide", "meet_xiao_guide");
            show(target, quest, CIVPlayerDataManager.displayElectricGymLeader1Gyms, "talk_leader", "battle_leader", "claim_badge", "ask_leader_arena", "battle_xiao", "rival_result");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao12ElectricGymGuideGyms, "meet_xiao_guide");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao13ElectricGymArenaGyms, "ask_leader_arena", "battle_xiao", "rival_result");
            show(target, quest, CIVPlayerDataManager.displayProfGarlania5ResearchInstitute, "return_professor");
            return;
        }
        // Any other quest id falls through to the shared side-quest checks; an id that matches
        // none of them requests nothing.
        configureSharedSideQuest(player, questId, quest, target);
    }

    /**
     * Scripted legendary chains are checked first, then daily package deliveries, then the side
     * quests, each matched by exact id.
     */
    private static void configureSharedSideQuest(
            ServerPlayer player,
            String questId,
            QuestRuntimeData quest,
            Map<CIVPlayerDataManager.BoolData, Boolean> target) {
        CIVLegendaryQuestCatalog.Chain legendary = CIVLegendaryQuestCatalog.findChain(questId);
        // The chain counts only if findChain returns one whose own questId equals this id and
        // which is scripted; any other result falls through to the side-quest checks below.
        if (legendary != null && legendary.questId().equals(questId) && legendary.scripted()) {
            // Chain ids without a case here request nothing.
            switch (legendary.id()) {
                case "chain_2" -> show(target, quest, CIVPlayerDataManager.displayProfJingliLapilazCity, "consult_jingli");
                case "solo_celebi" -> show(
                        target, quest, CIVPlayerDataManager.displayNurseJoy1LapilazCity, "meet_nurse_joy", "receive_gs_ball", "show_celebi");
                case "chain_4" -> show(target, quest, CIVPlayerDataManager.displayRockGymLeader1Gyms, "consult_simon", "return_tablets");
                case "solo_mewtwo" -> {
                    // While the Mewtwo battle is active, neither Mewtwo flag is requested. Both
                    // are tracked-only, so refresh turns them off for the duration of the battle.
                    if (!CIVPlayerDataManager.legendaryMewtwoBattleActive.get(player)) {
                        show(
                                target,
                                quest,
                                CIVPlayerDataManager.displayLegendaryMewtwoProfessor,
                                "reach_cloning_lab",
                                "resolve_mewtwo",
                                "debrief_professor");
                        show(
                                target,
                                quest,
                                CIVPlayerDataManager.displayLegendaryMewtwoScene,
                                "reach_cloning_lab",
                                "resolve_mewtwo");
                    }
                }
                case "chain_5" -> {
                    show(target, quest, CIVPlayerDataManager.displayLegendaryTerraMaxie, "investigate_terra_cave", "defeat_maxie");
                    show(target, quest, CIVPlayerDataManager.displayLegendaryTerraMagmaGrunt, "investigate_terra_cave", "defeat_maxie");
                    // The Terra Groudon is requested only until legendaryTerraGroudonDeparted is
                    // set.
                    if (!CIVPlayerDataManager.legendaryTerraGroudonDeparted.get(player)) {
                        show(target, quest, CIVPlayerDataManager.displayLegendaryTerraGroudon, "investigate_terra_cave");
                    }
                    show(target, quest, CIVPlayerDataManager.displayLegendaryMarineArchie, "investigate_marine_cave", "defeat_archie");
                    show(target, quest, CIVPlayerDataManager.displayLegendaryMarineAquaGrunt, "investigate_marine_cave", "defeat_archie");
                    // Maxie appears at the marine cave only after the aftermath has started;
                    // Kyogre appears only once revealed and before it has departed.
                    if (CIVPlayerDataManager.legendaryMarineAftermathStarted.get(player)) {
                        show(target, quest, CIVPlayerDataManager.displayLegendaryMarineMaxie, "defeat_archie");
                        if (CIVPlayerDataManager.legendaryMarineKyogreRevealed.get(player)
                                && !CIVPlayerDataManager.legendaryMarineKyogreDeparted.get(player)) {
                            show(target, quest, CIVPlayerDataManager.displayLegendaryMarineKyogre, "defeat_archie");
                        }
                    }
                    show(target, quest, CIVPlayerDataManager.displayLegendaryLapilazCrisisActors,
                            "lapilaz_crisis", "reach_sky_pillar", "restore_balance");
                    // Groudon and Kyogre in Lapilaz drop out once legendaryLapilazAncientsDeparted
                    // is set, while the crisis actors keep their request.
                    if (!CIVPlayerDataManager.legendaryLapilazAncientsDeparted.get(player)) {
                        show(target, quest, CIVPlayerDataManager.displayLegendaryLapilazGroudon,
                                "lapilaz_crisis", "reach_sky_pillar", "restore_balance");
                        show(target, quest, CIVPlayerDataManager.displayLegendaryLapilazKyogre,
                                "lapilaz_crisis", "reach_sky_pillar", "restore_balance");
                    }
                    if (!CIVPlayerDataManager.legendaryLapilazRayquazaDeparted.get(player)) {
                        show(target, quest, CIVPlayerDataManager.displayLegendaryLapilazRayquaza, "restore_balance");
                    }
                    show(target, quest, CIVPlayerDataManager.displayLegendarySkyPillarArcadia, "reach_sky_pillar");
                    show(target, quest, CIVPlayerDataManager.displayLegendarySkyPillarDraconids,
                            "reach_sky_pillar", "resolve_rayquaza");
                    // Sky Pillar Rayquaza is withheld while its battle is active; Arcadia and the
                    // Draconids stay requested during that time.
                    if (!CIVPlayerDataManager.legendaryRayquazaBattleActive.get(player)) {
                        show(target, quest, CIVPlayerDataManager.displayLegendarySkyPillarRayquaza,
                                "reach_sky_pillar", "resolve_rayquaza");
                    }
                }
                default -> {
                }
            }
            // Returns after any qualifying legendary chain, whether or not a case matched, so such
            // an id never reaches the side-quest checks.
            return;
        }
        if (CIVDailyCommissionSetup.isPackageQuest(questId)) {
            // The recipient flag comes from the daily commission setup; a null result means
            // nothing is requested for this package.
            CIVPlayerDataManager.BoolData recipient = CIVDailyCommissionSetup.packageRecipientVisibility(questId);
            if (recipient != null) {
                show(target, quest, recipient, "deliver");
            }
        } else if (CIVTeraPowerSideQuestSetup.QUEST_ID.equals(questId)) {
            show(
                    target,
                    quest,
                    CIVPlayerDataManager.displayProfJingliLapilazCity,
                    "hear_tera_request",
                    "submit_tera_shard",
                    "wait_tera_research",
                    "receive_tera_power");
        } else if (CIVFirstBadgeSideQuestSetup.FIRST_BADGE_BENEFITS_QUEST.equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayNurseJoy1LapilazCity, "talk_nurse");
        } else if (CIVCampfireCookingSideQuestSetup.QUEST_ID.equals(questId)) {
            show(
                    target,
                    quest,
                    CIVPlayerDataManager.displayProfAssistant1ResearchInstitute,
                    "learn_campfire_pot",
                    "submit_red_aprijuice");
        } else if (CIVTumblestoneSideQuestSetup.QUEST_ID.equals(questId)) {
            show(
                    target,
                    quest,
                    CIVPlayerDataManager.displayRockGymLeader1Gyms,
                    "accept_tumblestone_request",
                    "submit_tumblestone",
                    "claim_ancient_ball_reward");
        } else if (CIVNurseRequestSideQuestSetup.QUEST_ID.equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayNurseJoy1LapilazCity, "meet_injured_pokemon");
            show(target, quest, CIVPlayerDataManager.displayXiaoYao7LapilazCity, "meet_injured_pokemon");
            // The two ride-Pokémon scenes are requested only until receivedInjuredRidePokemon is
            // set.
            if (!CIVPlayerDataManager.receivedInjuredRidePokemon.get(player)) {
                show(target, quest, CIVPlayerDataManager.displaySceneMiraidonNerfLapilazCity, "meet_injured_pokemon");
                show(target, quest, CIVPlayerDataManager.displaySceneKoraidonNerfLapilazCity, "meet_injured_pokemon");
            }
        } else if (CIVArchaeologySideQuestSetup.QUEST_ID.equals(questId)) {
            show(
                    target,
                    quest,
                    CIVPlayerDataManager.displayProfAssistant2ResearchInstitute,
                    "learn_archaeology",
                    "show_sparkling_stone");
        } else if (CIVBerryCollectorSideQuestSetup.QUEST_ID.equals(questId)) {
            show(target, quest, CIVPlayerDataManager.displayGrassGymLeader1Gyms, "accept_berry_request");
        } else if (CIVFishingSideQuestSetup.QUEST_ID.equals(questId)) {
            show(
                    target,
                    quest,
                    CIVPlayerDataManager.displayProfAssistant3ResearchInstitute,
                    "learn_fishing",
                    "compare_rods");
        } else if (CIVUltraBeastCollectionSideQuestSetup.QUEST_ID.equals(questId)) {
            show(
                    target,
                    quest,
                    CIVPlayerDataManager.displayProfGarlania3ResearchInstitute,
                    "hear_collection_request",
                    "report_collection");
        } else if (CIVFacilityAdventureQuestSetup.TRAINING_SIMULATOR_QUEST.equals(questId)) {
            show(
                    target,
                    quest,
                    CIVPlayerDataManager.displayTrainingSimulatorProfessorResearchInstitute,
                    "meet_professor",
                    "clear_rock_simulator",
                    "report_results");
        }
    }

    /**
     * Marks data as requested if at least one listed phase is active. It stops at the first active
     * phase, never writes false, and does nothing when no phase ids are given. Example: with
     * phases "a" and "b" where only "b" is active, it checks "a", then puts data -> true and
     * returns.
     */
    private static void show(
            Map<CIVPlayerDataManager.BoolData, Boolean> target,
            QuestRuntimeData quest,
            CIVPlayerDataManager.BoolData data,
            String... phaseIds) {
        for (String phaseId : phaseIds) {
            if (quest.isPhaseActive(phaseId)) {
                target.put(data, true);
                return;
            }
        }
    }
}
