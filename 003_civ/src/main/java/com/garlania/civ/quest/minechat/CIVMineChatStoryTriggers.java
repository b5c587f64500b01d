/*
 * Sends one-time MineChat story messages to a player when quest phases activate or complete, when
 * quests finish, and when the player leaves certain dimensions. Each event handler compares quest
 * ids and phase ids against chapter and side-quest constants, then routes through send. send
 * checks a per-player boolean flag in CIVPlayerDataManager, asks CIVMineChatDialogs to deliver the
 * sequence, and sets the flag only when delivery succeeds. Several triggers share the same flag,
 * including the two public methods called from outside the event bus, so whichever path fires
 * first delivers the message and the others then do nothing.
 */
package com.garlania.civ.quest.minechat;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter1.CIVFirstBadgeSideQuestSetup;
import com.garlania.civ.quest.chapter10.CIVEliteFourChapterSetup;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestCatalog;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.quest.sidequest.CIVArchaeologySideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVBerryCollectorSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.quest.sidequest.CIVHoopaDungeonSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.worldgen.CIVDimensions;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.arcadia.arc_quest.api.event.quest.QuestCompletedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseActivatedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseCompletedEvent;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVMineChatStoryTriggers {

    /**
     * Only static members, so instances are never created.
     */
    private CIVMineChatStoryTriggers() {
    }

    @SubscribeEvent
    public static void onPhaseActivated(QuestPhaseActivatedEvent event) {
        ServerPlayer player = event.getPlayer();
        String questId = event.getQuestId().toString();
        String phase = event.getToPhaseId();
        // The lookup result is used only when the chain's questId equals the event's quest. In
        // every other case, including a null result, the event falls through to the non-legendary
        // checks.
        CIVLegendaryQuestCatalog.Chain legendary = CIVLegendaryQuestCatalog.findChain(questId);
        if (legendary != null && legendary.questId().equals(questId)) {
            // Here the chain id, not the quest id, is compared, so the chain entries can change
            // their quest ids without touching these branches.
            if (matches(legendary.id(), "solo_mewtwo", phase, "reach_cloning_lab")) {
                send(player, CIVPlayerDataManager.sentLegendaryMewtwoDistress, CIVMineChatDialogs.Sequence.LEGENDARY_MEWTWO_DISTRESS);
            } else if (matches(legendary.id(), "chain_2", phase, "craft_vortex_stone")) {
                send(player, CIVPlayerDataManager.sentLegendaryBirdsResearch, CIVMineChatDialogs.Sequence.LEGENDARY_BIRDS_RESEARCH);
            } else if (matches(legendary.id(), "solo_celebi", phase, "meet_nurse_joy")) {
                send(player, CIVPlayerDataManager.sentLegendaryCelebiInvite, CIVMineChatDialogs.Sequence.LEGENDARY_CELEBI_INVITE);
            } else if (matches(legendary.id(), "chain_5", phase, "lapilaz_crisis")) {
                send(player, CIVPlayerDataManager.sentLegendaryLapilazCrisis, CIVMineChatDialogs.Sequence.LEGENDARY_LAPILAZ_CRISIS);
            }
        } else if (matches(questId, CIVFirstBadgeSideQuestSetup.FIRST_BADGE_BENEFITS_QUEST, phase, "talk_nurse")) {
            // The two sends are guarded independently. If the nurse reminder was already sent or
            // fails to deliver, the badge-benefits message is still attempted.
            send(player, CIVPlayerDataManager.sentChapter1NurseReminder, CIVMineChatDialogs.Sequence.CHAPTER1_NURSE_REMINDER);
            send(player, CIVPlayerDataManager.sentFirstBadgeBenefits, CIVMineChatDialogs.Sequence.FIRST_BADGE_BENEFITS);
        } else if (matches(questId, CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST, phase, "report_badge")) {
            send(player, CIVPlayerDataManager.sentRockBadgeReport, CIVMineChatDialogs.Sequence.ROCK_BADGE_REPORT);
        } else if (matches(questId, CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST, phase, "doctor_gifts")) {
            send(player, CIVPlayerDataManager.sentRockRivalResult, CIVMineChatDialogs.Sequence.ROCK_RIVAL_RESULT);
        } else if (matches(questId, CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST, phase, "report_badge")) {
            send(player, CIVPlayerDataManager.sentGrassResearchFollowup, CIVMineChatDialogs.Sequence.GRASS_RESEARCH_FOLLOWUP);
        } else if (matches(questId, CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST, phase, "find_restaurant")) {
            send(player, CIVPlayerDataManager.sentGroundRestaurant, CIVMineChatDialogs.Sequence.GROUND_RESTAURANT);
        } else if (matches(questId, CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST, phase, "return_ultra_beast")) {
            send(player, CIVPlayerDataManager.sentFireCaptured, CIVMineChatDialogs.Sequence.FIRE_ULTRA_BEAST_CAPTURED);
        } else if (matches(questId, CIVEliteFourChapterSetup.QUEST_ID, phase, "reach_dragonspiral")) {
            send(player, CIVPlayerDataManager.sentChapter10DragonspiralAlert, CIVMineChatDialogs.Sequence.CHAPTER10_DRAGONSPIRAL_ALERT);
        } else if (matches(questId, CIVBerryCollectorSideQuestSetup.QUEST_ID, phase, "accept_berry_request")) {
            send(player, CIVPlayerDataManager.sentBerryRequestReminder, CIVMineChatDialogs.Sequence.BERRY_REQUEST_REMINDER);
        } else if (matches(questId, CIVNurseRequestSideQuestSetup.QUEST_ID, phase, "meet_injured_pokemon")) {
            // This uses the same flag as the grass gym completion in onQuestCompleted, so the
            // nurse request intro is delivered by whichever event comes first.
            send(player, CIVPlayerDataManager.sentNurseRequestStart, CIVMineChatDialogs.Sequence.NURSE_REQUEST_START);
        }
    }

    @SubscribeEvent
    public static void onPhaseCompleted(QuestPhaseCompletedEvent event) {
        // The candy flag is tested first, so the quest and phase comparison only runs for players
        // who have received the candy. Without the candy the reminder is not sent, and its flag
        // stays unset.
        if (CIVPlayerDataManager.receivedDynamaxCandy.get(event.getPlayer())
                && matches(event.getQuestId().toString(), CIVElectricGymChapterSetup.DYNAMAX_SIDE_QUEST, event.getPhaseId(), "use_dynamax")) {
            send(event.getPlayer(), CIVPlayerDataManager.sentDynamaxReminder, CIVMineChatDialogs.Sequence.DYNAMAX_REMINDER);
        }
        // This check is a separate if, not an else, so one phase completion can trigger both
        // reminders.
        if (matches(event.getQuestId().toString(), CIVArchaeologySideQuestSetup.QUEST_ID, event.getPhaseId(), "find_sparkling_stone")) {
            send(event.getPlayer(), CIVPlayerDataManager.sentArchaeologyReminder, CIVMineChatDialogs.Sequence.ARCHAEOLOGY_REMINDER);
        }
    }

    @SubscribeEvent
    public static void onQuestCompleted(QuestCompletedEvent event) {
        // The unlock call runs every time this completion event fires, before and independent of
        // the sent flag. Only the invitation message is limited to one delivery.
        if (matches(event.getQuestId().toString(), CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)) {
            CIVLegendaryQuestSetup.unlockAfterFifthGym(event.getPlayer());
            send(event.getPlayer(), CIVPlayerDataManager.sentLegendaryPathInvitation, CIVMineChatDialogs.Sequence.LEGENDARY_PATH_INVITATION);
        }
        if (matches(event.getQuestId().toString(), CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST)) {
            // No message is sent here; the offer is handed entirely to the facility quest setup.
            CIVFacilityAdventureQuestSetup.offerTrainingSimulatorInvitation(event.getPlayer());
        }
        if (matches(event.getQuestId().toString(), CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST)) {
            // This shares the sentNurseRequestStart flag with the meet_injured_pokemon phase
            // activation.
            send(event.getPlayer(), CIVPlayerDataManager.sentNurseRequestStart, CIVMineChatDialogs.Sequence.NURSE_REQUEST_START);
        }
        if (matches(event.getQuestId().toString(), CIVNurseRequestSideQuestSetup.QUEST_ID)) {
            send(event.getPlayer(), CIVPlayerDataManager.sentNursePartnerReminder, CIVMineChatDialogs.Sequence.NURSE_PARTNER_REMINDER);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server-side players carry quest data and can receive messages, so other entities
        // are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (CIVDimensions.GYMS_LEVEL_KEY.equals(event.getFrom()) && !CIVDimensions.GYMS_LEVEL_KEY.equals(event.getTo())) {
            if (isPhaseActive(player, CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST, "return_to_lapilaz")) {
                send(player, CIVPlayerDataManager.sentGrassBadgeFollowup, CIVMineChatDialogs.Sequence.GRASS_BADGE_FOLLOWUP);
            }
            // The ice follow-up is suppressed for good once the black market message flag is set,
            // even though the quest phase is still active.
            if (isPhaseActive(player, CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST, "return_to_lapilaz")
                    && !CIVPlayerDataManager.sentIceGymBlackMarketMessage.get(player)) {
                send(player, CIVPlayerDataManager.sentIceBadgeFollowup, CIVMineChatDialogs.Sequence.ICE_BADGE_FOLLOWUP);
            }
        }
        if (CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(event.getFrom()) && !CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.equals(event.getTo())) {
            if (isPhaseActive(player, CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST, "enter_gyms")) {
                send(player, CIVPlayerDataManager.sentGroundSeaMap, CIVMineChatDialogs.Sequence.GROUND_SEA_MAP);
            }
            if (isPhaseActive(player, CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST, "capture_ultra_beast")) {
                send(player, CIVPlayerDataManager.sentFireInvestigation, CIVMineChatDialogs.Sequence.FIRE_ULTRA_BEAST_INVESTIGATION);
            }
        }
        if (CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(event.getFrom()) && !CIVDimensions.LAPILAZ_CITY_LEVEL_KEY.equals(event.getTo())) {
            if (isPhaseActive(player, CIVHoopaDungeonSideQuestSetup.UNDERGROUND_QUEST_ID, "complete_mining_game")) {
                send(player, CIVPlayerDataManager.sentHoopaMiningReminder, CIVMineChatDialogs.Sequence.HOOPA_MINING_REMINDER);
            }
            if (isPhaseActive(player, CIVHoopaDungeonSideQuestSetup.DISTORTION_QUEST_ID, "trade_red_chain_fragment")) {
                send(player, CIVPlayerDataManager.sentHoopaDistortionReminder, CIVMineChatDialogs.Sequence.HOOPA_DISTORTION_REMINDER);
            }
            // legendaryQuestId returns null when no chain has this id, and isPhaseActive then
            // returns false instead of failing.
            if (isPhaseActive(player, legendaryQuestId("solo_celebi"), "receive_gs_ball")) {
                send(player, CIVPlayerDataManager.sentLegendaryCelebiShrinePhotoV115, CIVMineChatDialogs.Sequence.LEGENDARY_CELEBI_SHRINE_PHOTO);
            }
        }
        // This check does not depend on the from or to dimension. It runs on every dimension
        // change, and the sent flag limits it to one delivery after the quest is completed.
        if (ArcQuestPlayerManager.getOrCreate(player).isQuestCompleted(CIVTrainerAssociationSideQuestSetup.QUEST_ID)) {
            send(player, CIVPlayerDataManager.sentTrainerAssociationWelcome, CIVMineChatDialogs.Sequence.TRAINER_ASSOCIATION_WELCOME);
        }
    }

    /**
     * Called directly when a legendary commission is accepted. It handles only the mewtwo and
     * celebi chains; any other chain id falls into the empty default. It shares flags with
     * onPhaseActivated, so a commission whose first phase activates the same message still
     * delivers it only once.
     */
    public static void onLegendaryCommissionAccepted(ServerPlayer player, CIVLegendaryQuestCatalog.Chain chain) {
        switch (chain.id()) {
            case "solo_mewtwo" ->
                    send(player, CIVPlayerDataManager.sentLegendaryMewtwoDistress, CIVMineChatDialogs.Sequence.LEGENDARY_MEWTWO_DISTRESS);
            case "solo_celebi" ->
                    send(player, CIVPlayerDataManager.sentLegendaryCelebiInvite, CIVMineChatDialogs.Sequence.LEGENDARY_CELEBI_INVITE);
            default -> {
            }
        }
    }

    /**
     * Checks only the quest the player is currently tracking. Legendary quests that are active but
     * untracked are ignored here and rely on the event handlers. Because every send is
     * flag-guarded, repeated calls deliver each message at most once.
     */
    public static void tickLegendaryMessages(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        String trackedQuestId = quests.getTrackedQuestId();
        CIVLegendaryQuestCatalog.Chain chain = CIVLegendaryQuestCatalog.findChain(trackedQuestId);
        // This leaves early when the tracked quest is not a legendary chain's own quest. It also
        // leaves early when findChain returns null.
        if (chain == null || !chain.questId().equals(trackedQuestId)) {
            return;
        }
        // A tracked quest that is no longer active (for example, finished) returns null here, and
        // nothing is sent.
        QuestRuntimeData runtime = quests.getActiveQuest(trackedQuestId);
        if (runtime == null) {
            return;
        }
        if ("solo_mewtwo".equals(chain.id()) && runtime.isPhaseActive("reach_cloning_lab")) {
            send(player, CIVPlayerDataManager.sentLegendaryMewtwoDistress, CIVMineChatDialogs.Sequence.LEGENDARY_MEWTWO_DISTRESS);
        } else if ("solo_celebi".equals(chain.id()) && runtime.isPhaseActive("meet_nurse_joy")) {
            send(player, CIVPlayerDataManager.sentLegendaryCelebiInvite, CIVMineChatDialogs.Sequence.LEGENDARY_CELEBI_INVITE);
        } else if ("solo_celebi".equals(chain.id()) && runtime.isPhaseActive("receive_gs_ball")) {
            send(player, CIVPlayerDataManager.sentLegendaryCelebiShrinePhotoV115, CIVMineChatDialogs.Sequence.LEGENDARY_CELEBI_SHRINE_PHOTO);
        }
    }

    private static boolean matches(String questId, String expectedQuestId, String phase, String expectedPhase) {
        // The calls are made on the expected values, which are constants. A null quest id or phase
        // from an event therefore yields false rather than a NullPointerException.
        return expectedQuestId.equals(questId) && expectedPhase.equals(phase);
    }

    private static boolean matches(String questId, String expectedQuestId) {
        return expectedQuestId.equals(questId);
    }

    /**
     * This looks up the player's active quest data and checks whether the phase is currently
     * active. A quest that is inactive, or not started at all, gives false.
     */
    private static boolean isPhaseActive(ServerPlayer player, String questId, String phaseId) {
        if (questId == null) {
            return false;
        }
        // getOrCreate is used for the lookup, so the player record is created if it is missing,
        // rather than being a null case to handle.
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(questId);
        return quest != null && quest.isPhaseActive(phaseId);
    }

    /**
     * This is a linear scan of the chain catalog for the first chain with the given id. It returns
     * that chain's quest id, or null when no chain matches.
     */
    private static String legendaryQuestId(String chainId) {
        return CIVLegendaryQuestCatalog.chains().stream()
                .filter(chain -> chain.id().equals(chainId))
                .map(CIVLegendaryQuestCatalog.Chain::questId)
                .findFirst()
                .orElse(null);
    }

    /**
     * The order matters. The flag is checked first so that delivered messages are never repeated.
     * The flag is set only after CIVMineChatDialogs.send returns true, so a failed delivery leaves
     * the flag clear and a later trigger can retry.
     */
    private static void send(ServerPlayer player, CIVPlayerDataManager.BoolData sent, CIVMineChatDialogs.Sequence sequence) {
        if (sent.get(player)) {
            return;
        }
        if (!CIVMineChatDialogs.send(player, sequence)) {
            return;
        }
        sent.markTrue(player);
        CIVCoreMod.LOGGER.debug("Sent MineChat story notification {} to {}", sequence, player.getGameProfile().getName());
    }
}
