/*
 * Routes quest lifecycle events to the chapter and side-quest setup classes, and chains follow-up
 * quests. When a quest completes, onQuestCompleted picks its successors and hands them to
 * queueQuestStarts. That method stores the ids, together with a not-before game tick, in one
 * per-player data entry. tickPlayer later reads that entry, deletes it and dispatches each id
 * through startQuest. Two concurrent UUID sets carry deferred work from event handlers to the next
 * tickPlayer call: a quest entity visibility refresh, and a re-check of advancement-based quest
 * phases. tickPlayer has no event annotation, so queued work runs only when something calls it for
 * that player.
 */
package com.garlania.civ.events;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.debug.CIVDeveloperMode;
import com.garlania.civ.network.AdventureQuestAcceptedPacket;
import com.garlania.civ.quest.CIVNearbyQuestTracking;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.CIVQuestGroups;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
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
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.quest.sidequest.CIVArchaeologySideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVAutoBattleTutorialSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVBerryCollectorSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVCampfireCookingSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVFacilityAdventureQuestSetup;
import com.garlania.civ.quest.sidequest.CIVFishingSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVHoopaDungeonSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVNurseRequestSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVPastureSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVSafariZoneSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTeraPowerSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTrainerAssociationSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTrainerGrowthQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTumblestoneSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVUltraBeastCollectionSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVWildEggSideQuestSetup;
import com.garlania.civ.worldgen.CIVDimensions;
import com.garlania.cobblebashscreen.api.event.TrainingSimulatorChallengeStartedEvent;
import com.garlania.cobblebashscreen.api.event.TrainingSimulatorEliteFourCompletedEvent;
import com.garlania.cobblebashscreen.api.event.TrainingSimulatorGymClearedEvent;
import com.garlania.cobblebashscreen.api.event.TrainingSimulatorOpenEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.quest.QuestAcceptedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestCompletedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestFailedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseChangedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseCompletedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestProgressChangedEvent;
import org.arcadia.arc_quest.api.event.quest.TrackedQuestChangedEvent;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.api.QuestGroupDefinition;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.quest.service.TrackedQuestService;

/**
 * Static methods marked SubscribeEvent are registered automatically under this mod id. All state
 * is static and the constructor is private, so no instance is ever created.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class QuestEvents {

    /**
     * Player data key for the pending-start entry. The entry is a compound holding a string list
     * under QUEST_IDS_KEY and a game tick under NOT_BEFORE_KEY.
     */
    private static final String PENDING_QUEST_STARTS_KEY = "pending_quest_starts";

    private static final String QUEST_IDS_KEY = "quest_ids";

    /**
     * Overworld game time before which tickPlayer leaves the queued starts untouched.
     */
    private static final String NOT_BEFORE_KEY = "not_before_game_time";

    /**
     * Players whose visibility refresh was postponed by onQuestPhaseCompleted. A concurrent set
     * lets event handlers add entries while tickPlayer removes them without extra locking, and
     * adding the same player twice still yields a single refresh.
     */
    private static final Set<UUID> PENDING_VISIBILITY_REFRESH = ConcurrentHashMap.newKeySet();

    /**
     * Players whose advancement-linked quest phases must be re-checked on their next tick. Entries
     * are added on login and when one of the three quests named in isPermanentAdvancementQuest
     * changes phase.
     */
    private static final Set<UUID> PENDING_ADVANCEMENT_RECONCILIATION = ConcurrentHashMap.newKeySet();

    private QuestEvents() {
    }

    /**
     * Per-player tick step. It first runs nearby quest tracking and consumes the two deferred
     * flags, then starts any queued quests whose not-before tick has arrived.
     */
    public static void tickPlayer(ServerPlayer player) {
        CIVNearbyQuestTracking.tickPlayer(player);
        // remove returns true only when the UUID was present, so each flag triggers exactly one
        // refresh and is cleared by the same call.
        if (PENDING_VISIBILITY_REFRESH.remove(player.getUUID())) {
            CIVQuestEntityVisibility.refresh(player);
        }
        if (PENDING_ADVANCEMENT_RECONCILIATION.remove(player.getUUID())) {
            reconcilePermanentAdvancementPhases(player);
        }
        // Without a queued entry there is nothing more to do, which is the usual case on most
        // ticks.
        if (!CIVPlayerDataManager.containsData(player, PENDING_QUEST_STARTS_KEY)) {
            return;
        }
        CompoundTag payload = CIVPlayerDataManager.getCompoundData(player, PENDING_QUEST_STARTS_KEY);
        // Queued starts wait until overworld time reaches the stored tick. Example: a quest queued
        // at time 1000 stores 1001, so the check returns at 1000 and proceeds at 1001. A missing
        // NOT_BEFORE_KEY reads as 0 and passes at once.
        if (player.server.overworld().getGameTime() < payload.getLong(NOT_BEFORE_KEY)) {
            return;
        }
        // The entry is deleted before dispatch. A start that queues further quests therefore
        // writes a fresh entry instead of having it wiped afterwards. It also means a start that
        // does nothing is not retried.
        CIVPlayerDataManager.removeData(player, PENDING_QUEST_STARTS_KEY);
        // Elements of any type other than the NBT string type are not read.
        ListTag questIds = payload.getList(QUEST_IDS_KEY, Tag.TAG_STRING);
        for (int i = 0; i < questIds.size(); i++) {
            startQuest(player, questIds.getString(i));
        }
    }

    /**
     * Maps a queued quest id to the setup call that accepts it. The checks run in order and only
     * the first match runs. Ids with no match are dropped silently, and the entry was already
     * deleted, so such an id is lost.
     */
    private static void startQuest(ServerPlayer player, String questId) {
        if (CIVChapter1Setup.CHAPTER_QUEST.equals(questId)) {
            CIVChapter1Setup.startChapterQuest(player);
        } else if (CIVChapter1Setup.OVERWORLD_JOURNEY_QUEST.equals(questId)) {
            CIVChapter1Setup.startOverworldJourneyQuest(player);
        } else if (CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST.equals(questId)) {
            CIVRockGymChapterSetup.startChapterQuest(player);
        } else if (CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST.equals(questId)) {
            CIVGrassGymChapterSetup.startChapterQuest(player);
        } else if (CIVGhostGymChapterSetup.GHOST_GYM_CHAPTER_QUEST.equals(questId)) {
            CIVGhostGymChapterSetup.startChapterQuest(player);
        } else if (CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST.equals(questId)) {
            CIVIceGymChapterSetup.startChapterQuest(player);
        } else if (CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST.equals(questId)) {
            CIVGroundGymChapterSetup.startChapterQuest(player);
        } else if (CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST.equals(questId)) {
            CIVFireGymChapterSetup.startChapterQuest(player);
        } else if (CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST.equals(questId)) {
            CIVDarkGymChapterSetup.startChapterQuest(player);
        } else if (CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST.equals(questId)) {
            CIVElectricGymChapterSetup.startChapterQuest(player);
        } else if (CIVElectricGymChapterSetup.DYNAMAX_SIDE_QUEST.equals(questId)) {
            CIVElectricGymChapterSetup.startDynamaxSideQuest(player);
        } else if (CIVEliteFourChapterSetup.QUEST_ID.equals(questId)) {
            CIVEliteFourChapterSetup.acceptAfterElectricGym(player);
        } else if (CIVEliteFourChapterSetup.TO_BE_CONTINUED_QUEST_ID.equals(questId)) {
            CIVEliteFourChapterSetup.acceptToBeContinued(player);
        } else if (CIVTumblestoneSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVTumblestoneSideQuestSetup.acceptAfterRockGymChapter(player);
        } else if (CIVCampfireCookingSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVCampfireCookingSideQuestSetup.acceptAfterRockGymChapter(player);
        } else if (CIVNurseRequestSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVNurseRequestSideQuestSetup.acceptAfterGrassGym(player);
        } else if (CIVArchaeologySideQuestSetup.QUEST_ID.equals(questId)) {
            CIVArchaeologySideQuestSetup.acceptAfterGrassGym(player);
        } else if (CIVBerryCollectorSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVBerryCollectorSideQuestSetup.acceptAfterGrassGym(player);
        } else if (CIVFishingSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVFishingSideQuestSetup.acceptAfterGhostGym(player);
        } else if (CIVAutoBattleTutorialSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVAutoBattleTutorialSideQuestSetup.acceptAfterBattleFeaturesUnlocked(player);
        } else if (CIVSafariZoneSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVSafariZoneSideQuestSetup.acceptAfterIceGym(player);
        } else if (CIVWildEggSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVWildEggSideQuestSetup.acceptAfterSafari(player);
        } else if (CIVTeraPowerSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVTeraPowerSideQuestSetup.acceptAfterGroundGym(player);
        } else if (CIVHoopaDungeonSideQuestSetup.HOOPA_QUEST_ID.equals(questId)) {
            CIVHoopaDungeonSideQuestSetup.acceptAfterGroundGym(player);
        } else if (CIVHoopaDungeonSideQuestSetup.UNDERGROUND_QUEST_ID.equals(questId) || CIVHoopaDungeonSideQuestSetup.DISTORTION_QUEST_ID.equals(questId)) {
            CIVHoopaDungeonSideQuestSetup.acceptFollowUpQuests(player);
        } else if (CIVUltraBeastCollectionSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVUltraBeastCollectionSideQuestSetup.acceptAfterFireGym(player);
        } else if (CIVPastureSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVPastureSideQuestSetup.acceptAfterWildEgg(player);
        } else if (CIVTrainerAssociationSideQuestSetup.QUEST_ID.equals(questId)) {
            CIVTrainerAssociationSideQuestSetup.acceptAfterOverworldJourney(player);
        } else if (CIVTrainerGrowthQuestSetup.BATTLE_TOWER_QUEST_ID.equals(questId)) {
            CIVTrainerGrowthQuestSetup.acceptBattleTowerGrowth(player);
        } else if (CIVTrainerGrowthQuestSetup.TRAINING_SIMULATOR_QUEST_ID.equals(questId)) {
            CIVTrainerGrowthQuestSetup.acceptTrainingSimulatorGrowth(player);
        } else if (CIVTrainerGrowthQuestSetup.LEGENDARY_QUEST_ID.equals(questId)) {
            CIVTrainerGrowthQuestSetup.acceptLegendaryCollectionGrowth(player);
        }
    }

    /**
     * Single-id convenience wrapper. It shares the merge and delay rules of queueQuestStarts.
     */
    public static void queueQuestStart(ServerPlayer player, String questId) {
        queueQuestStarts(player, List.of(questId));
    }

    // Merges into any already-queued starts so earlier queued quests are kept
    public static void queueQuestStarts(ServerPlayer player, List<String> questIds) {
        // By default the starts wait one tick. Example: called at overworld time 500, the stored
        // not-before value is 501.
        long notBeforeGameTime = player.server.overworld().getGameTime() + 1L;
        List<String> mergedQuestIds = new ArrayList<>();
        if (CIVPlayerDataManager.containsData(player, PENDING_QUEST_STARTS_KEY)) {
            CompoundTag existing = CIVPlayerDataManager.getCompoundData(player, PENDING_QUEST_STARTS_KEY);
            ListTag existingQuestIds = existing.getList(QUEST_IDS_KEY, Tag.TAG_STRING);
            for (int i = 0; i < existingQuestIds.size(); i++) {
                mergedQuestIds.add(existingQuestIds.getString(i));
            }
            long existingNotBeforeGameTime = existing.getLong(NOT_BEFORE_KEY);
            // A stored value of 0 or less counts as unset. Otherwise the earlier tick wins, so the
            // merged batch runs no later than the first batch would have. Example: existing 501,
            // now 510, so the candidate is 511 and min keeps 501.
            if (existingNotBeforeGameTime > 0) {
                notBeforeGameTime = Math.min(notBeforeGameTime, existingNotBeforeGameTime);
            }
        }

        // Ids already queued, or repeated in the argument list, are added only once. Existing ids
        // keep their place ahead of new ones, and startQuest later runs them in that order.
        for (String questId : questIds) {
            if (!mergedQuestIds.contains(questId)) {
                mergedQuestIds.add(questId);
            }
        }

        ListTag questIdsTag = new ListTag();
        mergedQuestIds.forEach(questId -> questIdsTag.add(StringTag.valueOf(questId)));

        CompoundTag data = new CompoundTag();
        data.put(QUEST_IDS_KEY, questIdsTag);
        data.putLong(NOT_BEFORE_KEY, notBeforeGameTime);
        // The merged list replaces the stored entry as a whole.
        CIVPlayerDataManager.putCompoundData(player, PENDING_QUEST_STARTS_KEY, data);
        CIVCoreMod.LOGGER.debug("[QuestEvents] Queued {} for {} at tick {}", questIds, player.getName().getString(), notBeforeGameTime);
    }

    /**
     * Training simulator events are forwarded unchanged: open and challenge-start go to the
     * facility adventure setup, and gym-cleared and Elite Four completion go to trainer growth.
     */
    @SubscribeEvent
    public static void onTrainingSimulatorOpen(TrainingSimulatorOpenEvent.Pre event) {
        CIVFacilityAdventureQuestSetup.handleTrainingSimulatorOpen(event);
    }

    @SubscribeEvent
    public static void onTrainingSimulatorChallengeStarted(TrainingSimulatorChallengeStartedEvent.Post event) {
        CIVFacilityAdventureQuestSetup.handleTrainingSimulatorChallengeStarted(event);
    }

    @SubscribeEvent
    public static void onTrainingSimulatorGymCleared(TrainingSimulatorGymClearedEvent.Post event) {
        // Only the player is passed on. The rest of the event is not used here.
        CIVTrainerGrowthQuestSetup.handleTrainingSimulatorGymCleared(event.getPlayer());
    }

    @SubscribeEvent
    public static void onTrainingSimulatorEliteFourCompleted(TrainingSimulatorEliteFourCompletedEvent.Post event) {
        CIVTrainerGrowthQuestSetup.handleTrainingSimulatorEliteFourCompleted(event.getPlayer());
    }

    @SubscribeEvent
    public static void onQuestAccepted(QuestAcceptedEvent event) {
        String questId = event.getQuestId().toString();
        ServerPlayer player = event.getPlayer();
        autoTrackArchonQuest(player, questId);
        notifyAdventureQuestAccepted(player, event.getQuestId());
        // The prologue is matched by its literal id. This same string in onQuestCompleted triggers
        // the queuing of chapter 1.
        if ("incandescentveritycore:prologue".equals(questId)) {
            CIVCoreMod.LOGGER.info("[QuestEvents] Prologue accepted; starting dialogue for {}", player.getName().getString());
            CIVPrologueSetup.startPrologueDialogue(player);
        }
        // The refresh runs after the other steps, so it sees tracking changes made by
        // autoTrackArchonQuest.
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * Sends the quest's display name and description to the client, but only for quests whose
     * group is the adventure group. It returns without sending when the quest has no group, the
     * group differs, or the registry has no text for this player.
     */
    private static void notifyAdventureQuestAccepted(ServerPlayer player, ResourceLocation questId) {
        QuestGroupDefinition group = ArcQuestAPI.getQuestGroupForQuest(questId);
        if (group == null || !CIVQuestGroups.ADVENTURE_QUESTS.equals(group.getId())) {
            return;
        }
        // Text is looked up with the player as context, so the packet carries whatever text the
        // registry resolves for that player.
        QuestRegistry.QuestTextBundle text = QuestRegistry.getQuestTextById(player, questId.toString(), null);
        if (text == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new AdventureQuestAcceptedPacket(text.questDisplayName(), text.questDescription()));
    }

    /**
     * Makes a newly accepted ARCHON-category quest the tracked quest. Ids that fail to parse,
     * unregistered ids and other categories are ignored. The debug line is logged only when
     * setTrackedQuest reports success.
     */
    private static void autoTrackArchonQuest(ServerPlayer player, String questId) {
        ResourceLocation questResourceId = ResourceLocation.tryParse(questId);
        if (questResourceId == null) {
            return;
        }
        QuestDefinition quest = QuestRegistry.get(questResourceId);
        if (quest != null
                && QuestCategory.ARCHON.equals(quest.getCategory())
                && TrackedQuestService.setTrackedQuest(player, questId)) {
            CIVCoreMod.LOGGER.debug("[QuestEvents] Automatically tracking {} for {}", questId, player.getName().getString());
        }
    }

    @SubscribeEvent
    public static void onTrackedQuestChanged(TrackedQuestChangedEvent event) {
        // Only server-side events for a server player are handled. Client-side and other player
        // types return at once.
        if (!event.isServerSide() || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Visibility is refreshed at once and again through the server's task executor. The queued
        // run skips players removed in between, such as those who logged out.
        CIVQuestEntityVisibility.refresh(player);
        player.server.execute(() -> {
            if (!player.isRemoved()) {
                CIVQuestEntityVisibility.refresh(player);
            }
        });
        // Every server-side tracking change requests a developer-mode teleport. What happens next
        // is left to CIVDeveloperMode.
        CIVDeveloperMode.requestTrackedQuestTeleport(player);
    }

    @SubscribeEvent
    public static void onQuestPhaseChanged(QuestPhaseChangedEvent event) {
        // For the three advancement-linked quests, reconciliation is only flagged here and done on
        // the player's next tickPlayer call, not inside the phase-change event.
        if (isPermanentAdvancementQuest(event.getQuestId().toString())) {
            PENDING_ADVANCEMENT_RECONCILIATION.add(event.getPlayer().getUUID());
        }
        CIVQuestEntityVisibility.refresh(event.getPlayer());
        // The teleport request is made only when the changed quest is the one the player tracks.
        if (CIVQuestTracking.isTracked(event.getPlayer(), event.getQuestId().toString())) {
            CIVDeveloperMode.requestTrackedQuestTeleport(event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onQuestPhaseCompleted(QuestPhaseCompletedEvent event) {
        // The visibility refresh for a completed phase is deferred to tickPlayer, unlike phase
        // changes, which refresh at once.
        PENDING_VISIBILITY_REFRESH.add(event.getPlayer().getUUID());
        trackProgressedQuest(event.getPlayer(), event.getQuestId().toString());
    }

    @SubscribeEvent
    public static void onQuestProgressChanged(QuestProgressChangedEvent event) {
        // Progress events that report no actual change do not affect tracking.
        if (event.getNewProgress() != event.getOldProgress()) {
            trackProgressedQuest(event.getPlayer(), event.getQuestId().toString());
        }
    }

    /**
     * Switches tracking to a quest that just made progress. It acts only if the quest is active
     * and not already tracked, so an inactive quest never steals tracking.
     */
    private static void trackProgressedQuest(ServerPlayer player, String questId) {
        if (!CIVQuestTracking.isTracked(player, questId) && CIVQuestTracking.isActive(player, questId)) {
            TrackedQuestService.setTrackedQuest(player, questId);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Reconciliation is deferred to the first tickPlayer after login, while the other
            // login steps run right away.
            PENDING_ADVANCEMENT_RECONCILIATION.add(player.getUUID());
            CIVTrainerGrowthQuestSetup.reconcileLegendaryCollectionOnLogin(player);
            CIVTrainerGrowthQuestSetup.reconcileTrainingSimulatorOnLogin(player);
            CIVQuestEntityVisibility.refresh(player);
            CIVDeveloperMode.requestTrackedQuestTeleport(player);
        }
    }

    /**
     * The three quests whose phases depend on advancements. Their phase changes schedule
     * reconcilePermanentAdvancementPhases.
     */
    private static boolean isPermanentAdvancementQuest(String questId) {
        return CIVTumblestoneSideQuestSetup.QUEST_ID.equals(questId)
                || CIVArchaeologySideQuestSetup.QUEST_ID.equals(questId)
                || CIVElectricGymChapterSetup.DYNAMAX_SIDE_QUEST.equals(questId);
    }

    /**
     * Re-checks all three quests together on each call, whichever one caused the flag.
     */
    private static void reconcilePermanentAdvancementPhases(ServerPlayer player) {
        CIVTumblestoneSideQuestSetup.reconcileAdvancementPhase(player);
        CIVArchaeologySideQuestSetup.reconcileAdvancementPhase(player);
        CIVElectricGymChapterSetup.reconcileDynamaxAdvancementPhase(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears both deferred flags so they do not remain for a player who is no longer
        // ticking. The queued quest-start entry lives in player data and is not touched.
        PENDING_VISIBILITY_REFRESH.remove(event.getEntity().getUUID());
        PENDING_ADVANCEMENT_RECONCILIATION.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onQuestCompleted(QuestCompletedEvent event) {
        String questId = event.getQuestId().toString();
        CIVDailyCommissionSetup.onQuestCompleted(event.getPlayer(), questId);
        // Example chain: prologue, then chapter 1, then Rock gym plus the overworld journey, then
        // campfire cooking, tumblestone and Grass gym.
        if ("incandescentveritycore:prologue".equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVChapter1Setup.CHAPTER_QUEST);
        } else if (CIVChapter1Setup.CHAPTER_QUEST.equals(questId)) {
            queueQuestStarts(event.getPlayer(), List.of(
                    CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST,
                    CIVChapter1Setup.OVERWORLD_JOURNEY_QUEST));
        } else if (CIVRockGymChapterSetup.ROCK_GYM_CHAPTER_QUEST.equals(questId)) {
            queueQuestStarts(event.getPlayer(), List.of(
                    CIVCampfireCookingSideQuestSetup.QUEST_ID,
                    CIVTumblestoneSideQuestSetup.QUEST_ID,
                    CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST));
        } else if (CIVGrassGymChapterSetup.GRASS_GYM_CHAPTER_QUEST.equals(questId)) {
            queueQuestStarts(event.getPlayer(), List.of(
                    CIVArchaeologySideQuestSetup.QUEST_ID,
                    CIVBerryCollectorSideQuestSetup.QUEST_ID,
                    CIVGhostGymChapterSetup.GHOST_GYM_CHAPTER_QUEST));
        } else if (CIVGhostGymChapterSetup.GHOST_GYM_CHAPTER_QUEST.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVFishingSideQuestSetup.QUEST_ID);
            // In the gyms dimension, the Ice gym chapter is not queued; only a pending flag is
            // set. Outside it, the chapter is queued normally. The Fishing side quest is queued in
            // both cases.
            if (CIVDimensions.GYMS_LEVEL_KEY.equals(event.getPlayer().level().dimension())) {
                CIVPlayerDataManager.pendingIceGymChapter.markTrue(event.getPlayer());
            } else {
                queueQuestStart(event.getPlayer(), CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST);
            }
        } else if (CIVIceGymChapterSetup.ICE_GYM_CHAPTER_QUEST.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST);
        } else if (CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST.equals(questId)) {
            queueQuestStarts(event.getPlayer(), List.of(
                    CIVTeraPowerSideQuestSetup.QUEST_ID,
                    CIVHoopaDungeonSideQuestSetup.HOOPA_QUEST_ID,
                    CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST));
        } else if (CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST.equals(questId)) {
            queueQuestStarts(event.getPlayer(), List.of(
                    CIVUltraBeastCollectionSideQuestSetup.QUEST_ID,
                    CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST));
        } else if (CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST.equals(questId)) {
            // The Electric gym chapter follows the same rule as Ice: a pending flag inside the
            // gyms dimension, a queued start elsewhere.
            if (CIVDimensions.GYMS_LEVEL_KEY.equals(event.getPlayer().level().dimension())) {
                CIVPlayerDataManager.pendingElectricGymChapter.markTrue(event.getPlayer());
            } else {
                queueQuestStart(event.getPlayer(), CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST);
            }
        } else if (CIVElectricGymChapterSetup.ELECTRIC_GYM_CHAPTER_QUEST.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVElectricGymChapterSetup.DYNAMAX_SIDE_QUEST);
            // The Elite Four chapter is always only flagged here, never queued from this handler,
            // while the Dynamax side quest is queued.
            CIVPlayerDataManager.pendingEliteFourChapter.markTrue(event.getPlayer());
        } else if (CIVEliteFourChapterSetup.QUEST_ID.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVEliteFourChapterSetup.TO_BE_CONTINUED_QUEST_ID);
        } else if (CIVHoopaDungeonSideQuestSetup.HOOPA_QUEST_ID.equals(questId)) {
            queueQuestStarts(event.getPlayer(), List.of(
                    CIVHoopaDungeonSideQuestSetup.UNDERGROUND_QUEST_ID,
                    CIVHoopaDungeonSideQuestSetup.DISTORTION_QUEST_ID));
        } else if (CIVSafariZoneSideQuestSetup.QUEST_ID.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVWildEggSideQuestSetup.QUEST_ID);
        } else if (CIVWildEggSideQuestSetup.QUEST_ID.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVPastureSideQuestSetup.QUEST_ID);
        } else if (CIVChapter1Setup.OVERWORLD_JOURNEY_QUEST.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVTrainerAssociationSideQuestSetup.QUEST_ID);
        } else if (CIVLegendaryQuestSetup.OPENING_QUEST_ID.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVTrainerGrowthQuestSetup.LEGENDARY_QUEST_ID);
        } else if (CIVFacilityAdventureQuestSetup.BATTLE_TOWER_QUEST.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVTrainerGrowthQuestSetup.BATTLE_TOWER_QUEST_ID);
        } else if (CIVFacilityAdventureQuestSetup.TRAINING_SIMULATOR_QUEST.equals(questId)) {
            queueQuestStart(event.getPlayer(), CIVTrainerGrowthQuestSetup.TRAINING_SIMULATOR_QUEST_ID);
        }
        // Runs for every completed quest, including ids that match no branch.
        CIVQuestEntityVisibility.refresh(event.getPlayer());
    }

    @SubscribeEvent
    public static void onQuestFailed(QuestFailedEvent event) {
        CIVDailyCommissionSetup.onQuestFailed(event.getPlayer(), event.getQuestId().toString());
    }

}
