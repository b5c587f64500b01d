/*
 * Sets up the Trainer Association side quest: registering its two phases and the receptionist's
 * dialogue trees, and choosing which dialogue the receptionist opens for a player. When the
 * find-inn phase is active, a per-tick check looks for a receptionist within 16 blocks of an
 * overworld player, or the player simply talks to one; either way that phase is force-completed.
 * The auto route also focuses the camera and stores a countdown in PENDING_DIALOGUES, which
 * tickPendingDialogue consumes to open the registration dialogue. Choosing the "promise" option in
 * that dialogue calls finishRegistration, which completes the quest and unlocks growth quests and
 * daily commissions.
 */
package com.garlania.civ.quest.sidequest;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.entity.WyrmsRestReceptionistEntity;
import com.garlania.civ.network.StoryCameraFocusPacket;
import com.garlania.civ.quest.CIVQuestBuilder;
import com.garlania.civ.quest.CIVQuestHistoryImages;
import com.garlania.civ.quest.CIVQuestMarkerResolvers;
import com.garlania.civ.quest.CIVQuestTracking;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter10.CIVEliteFourChapterSetup;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.daily.CIVDailyCommissionState;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.util.StoryDialogueTriggerUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.quest.builder.ObjectiveBuilder;
import org.arcadia.arc_quest.quest.builder.PhaseBuilder;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questmarker.api.MarkActivations;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerType;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVTrainerAssociationSideQuestSetup {
    /**
     * Structure tag for the inns; receptionistTarget uses it to find a target for the quest
     * marker.
     */
    public static final TagKey<Structure> WYRMS_REST_INNS_TAG = TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "wyrms_rest_inns"));
    public static final String QUEST_ID = id("side_trainer_association");
    public static final String REGISTRATION_DIALOGUE = id("trainer_association_registration");
    public static final String REGISTERED_DIALOGUE = id("trainer_association_registered");
    public static final String GENERAL_DIALOGUE = id("trainer_association_general");
    /**
     * The registered and general lists each hold the main dialogue first; registerDialogues reads
     * indices 1 to 3 by position, so reordering or shortening them changes which text each id
     * gets.
     */
    private static final List<String> REGISTERED_DEFAULT_DIALOGUES = List.of(
            REGISTERED_DIALOGUE,
            id("trainer_association_registered_2"),
            id("trainer_association_registered_3"),
            id("trainer_association_registered_4"));
    private static final List<String> GENERAL_DEFAULT_DIALOGUES = List.of(
            GENERAL_DIALOGUE,
            id("trainer_association_general_2"),
            id("trainer_association_general_3"));
    private static final String FIND_INN_PHASE = "find_wyrms_rest";
    private static final String JOIN_ASSOCIATION_PHASE = "join_association";
    private static final ResourceLocation FIND_INN_OBJECTIVE = resource("trainer_association_find_wyrms_rest");
    private static final ResourceLocation JOIN_ASSOCIATION_OBJECTIVE = resource("trainer_association_join");
    private static final double RECEPTIONIST_TRIGGER_RADIUS = 16.0D;
    private static final int CAMERA_DELAY_TICKS = 28;
    /**
     * Per-player countdown to an automatic registration dialogue, keyed by player UUID; entries
     * are replaced or removed with compare-and-set calls so a stale record never overwrites a
     * newer one.
     */
    private static final Map<UUID, PendingDialogue> PENDING_DIALOGUES = new ConcurrentHashMap<>();

    private CIVTrainerAssociationSideQuestSetup() {
    }

    /**
     * Dialogue trees are registered before the quest, so every dialogue id the quest's flow can
     * start is already known. The quest needs the overworld journey quest, and it completes when
     * the join phase is completed; both phases use the same receptionist marker.
     */
    public static void register() {
        registerDialogues();

        ArcQuestAPI.registerQuest(CIVQuestBuilder.create(QUEST_ID)
                .category(QuestCategory.ADVENTURE)
                .themeColor(ChatFormatting.GOLD)
                .displayName(QuestText.translatable("quest.incandescentveritycore.trainer_association.title"))
                .description(QuestText.translatable("quest.incandescentveritycore.trainer_association.description"))
                .requiresQuest(CIVChapter1Setup.OVERWORLD_JOURNEY_QUEST)
                .completionPolicy(QuestCompletionPolicy.SPECIFIC_PHASE)
                .completionTargetPhase(JOIN_ASSOCIATION_PHASE)
                .phase(PhaseBuilder.create(FIND_INN_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, FIND_INN_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.trainer_association.find.name"))
                        .description(QuestText.translatable("quest.incandescentveritycore.trainer_association.find.description"))
                        .objective(ObjectiveBuilder.custom(FIND_INN_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.trainer_association.find.objective")))
                        .markRelatedObject(receptionistMarker())
                        .thenGoTo(JOIN_ASSOCIATION_PHASE))
                .phase(PhaseBuilder.create(JOIN_ASSOCIATION_PHASE)
                        .historyImage(CIVQuestHistoryImages.side(QUEST_ID, JOIN_ASSOCIATION_PHASE))
                        .displayName(QuestText.translatable("quest.incandescentveritycore.trainer_association.join.name"))
                        .description(QuestText.translatable("quest.incandescentveritycore.trainer_association.join.description"))
                        .objective(ObjectiveBuilder.custom(JOIN_ASSOCIATION_OBJECTIVE, 1)
                                .display(QuestText.translatable("quest.incandescentveritycore.trainer_association.join.objective")))
                        .markRelatedObject(receptionistMarker()))
                .build());

        CIVCoreMod.LOGGER.info("[TrainerAssociation] Side quest and dialogues registered");
    }

    /**
     * Binds the general dialogue to the receptionist entity type as its registry default;
     * startReceptionistDialogue chooses the dialogue actually shown.
     */
    public static void bindNpcEntities() {
        DialogueRegistry.INSTANCE.bindEntity(
                CIVEntities.TRAINER_ASSOCIATION_RECEPTIONIST_WYRMS_REST.get(), GENERAL_DIALOGUE);
    }

    /**
     * Returns false once the quest is completed, true if it was already active, and otherwise
     * whatever acceptQuest reports.
     */
    public static boolean acceptAfterOverworldJourney(ServerPlayer player) {
        ArcQuestPlayer questData = ArcQuestPlayerManager.getOrCreate(player);
        if (questData.isQuestCompleted(QUEST_ID)) {
            return false;
        }
        return questData.isQuestActive(QUEST_ID) || QuestProgressHandler.acceptQuest(player, QUEST_ID);
    }

    /**
     * Returns the first candidate that has a registered tree, or null if none has one. Building
     * the candidates can force-complete the find-inn phase, so even this lookup can advance the
     * quest.
     */
    public static String getReceptionistDialogueId(ServerPlayer player) {
        return getReceptionistDialogueCandidates(player).stream()
                .filter(dialogueId -> DialogueRegistry.INSTANCE.get(dialogueId) != null)
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds an ordered, duplicate-free list of dialogue ids, most specific first; callers try
     * them in order. The Elite Four dialogue always leads, then one of three branches:
     * registration while the quest is in progress, legendary and general chat before registration,
     * or rewards, offers and registered chat after it.
     */
    private static List<String> getReceptionistDialogueCandidates(ServerPlayer player) {
        List<String> candidates = new ArrayList<>();
        addCandidate(candidates, CIVEliteFourChapterSetup.getReceptionistDialogueId(player));

        boolean foundDuringInteraction = isPhaseActive(player, FIND_INN_PHASE);
        if (foundDuringInteraction) {
            // The story dialogue is a custom trigger, so it must update quest progress itself
            // when the player reaches the receptionist by normal NPC interaction.
            QuestProgressHandler.forceCompletePhase(player, QUEST_ID, FIND_INN_PHASE);
        }

        // Clears any pending auto dialogue so the countdown does not open registration a second
        // time on top of the one started here.
        if (foundDuringInteraction || isPhaseActive(player, JOIN_ASSOCIATION_PHASE)) {
            PENDING_DIALOGUES.remove(player.getUUID());
            addCandidate(candidates, REGISTRATION_DIALOGUE);
            addCandidate(candidates, "incandescentveritycore:npc_default_conversation");
            return candidates;
        }

        // Read once here and added in both branches below; for registered players it ranks after
        // the daily and growth rewards.
        String legendaryDialogue = CIVLegendaryQuestSetup.getReceptionistDialogueId(player);
        if (!CIVPlayerDataManager.trainerAssociationRegistered.get(player)) {
            addCandidate(candidates, legendaryDialogue);
            if (CIVLegendaryQuestSetup.isOpeningQuestActive(player)) {
                addCandidate(candidates, CIVLegendaryQuestSetup.OPENING_DIALOGUE);
            } else if (CIVLegendaryQuestSetup.hasPanelAccess(player)) {
                addCandidate(candidates, CIVLegendaryQuestSetup.BOARD_DIALOGUE);
            }
            // A random general line goes first, then the full list as a fallback in case that pick
            // has no tree; addCandidate drops the duplicate, so the random pick keeps its place.
            addCandidate(candidates, randomDialogue(player, GENERAL_DEFAULT_DIALOGUES));
            GENERAL_DEFAULT_DIALOGUES.forEach(id -> addCandidate(candidates, id));
            addCandidate(candidates, "incandescentveritycore:npc_default_conversation");
            return candidates;
        }

        String dailyReward = CIVDailyCommissionSetup.getReceptionistRewardDialogueId(player);
        addCandidate(candidates, dailyReward);
        if (CIVTrainerGrowthQuestSetup.hasClaimableReward(player)) {
            addCandidate(candidates, CIVTrainerGrowthQuestSetup.REWARD_DIALOGUE);
        }
        addCandidate(candidates, legendaryDialogue);
        String dailyOffer = CIVDailyCommissionSetup.getReceptionistOfferDialogueId(player);
        addCandidate(candidates, dailyOffer);
        if (CIVLegendaryQuestSetup.isOpeningQuestActive(player)) {
            addCandidate(candidates, CIVLegendaryQuestSetup.OPENING_DIALOGUE);
        } else if (CIVLegendaryQuestSetup.hasPanelAccess(player)) {
            addCandidate(candidates, CIVLegendaryQuestSetup.BOARD_DIALOGUE);
        }
        // Same pattern as the general list: one random registered line, then every registered
        // line, then the shared default conversation.
        addCandidate(candidates, randomDialogue(player, REGISTERED_DEFAULT_DIALOGUES));
        REGISTERED_DEFAULT_DIALOGUES.forEach(id -> addCandidate(candidates, id));
        addCandidate(candidates, "incandescentveritycore:npc_default_conversation");
        return candidates;
    }

    /**
     * Tries each candidate in order and stops at the first dialogue that actually starts, so a
     * missing tree or a refused session simply falls through to the next id.
     */
    public static boolean startReceptionistDialogue(ServerPlayer player, WyrmsRestReceptionistEntity receptionist) {
        for (String dialogueId : getReceptionistDialogueCandidates(player)) {
            if (startDialogue(player, receptionist, dialogueId)) {
                return true;
            }
        }
        CIVCoreMod.LOGGER.warn("[TrainerAssociation] No receptionist dialogue could start for {}",
                player.getGameProfile().getName());
        return false;
    }

    /**
     * Skips null, blank and already-listed ids, so conditional sources that return null can be
     * passed in without checks.
     */
    private static void addCandidate(List<String> candidates, String dialogueId) {
        if (dialogueId != null && !dialogueId.isBlank() && !candidates.contains(dialogueId)) {
            candidates.add(dialogueId);
        }
    }

    /**
     * The pending countdown is advanced on every tick, while the search for a nearby receptionist
     * only runs once a second, in the overworld, while the find-inn phase is active and the player
     * is not busy.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickPendingDialogue(player);

        if (player.tickCount % 20 != 0 || !Level.OVERWORLD.equals(player.level().dimension())
                || !isPhaseActive(player, FIND_INN_PHASE) || isBusy(player)) {
            return;
        }

        WyrmsRestReceptionistEntity receptionist = findNearbyReceptionist(player, RECEPTIONIST_TRIGGER_RADIUS);
        if (!StoryDialogueTriggerUtils.canAutoTrigger(player, receptionist, RECEPTIONIST_TRIGGER_RADIUS)) {
            return;
        }

        // The phase is completed before the dialogue opens, so by the time the countdown ends the
        // join phase is active and tickPendingDialogue does not drop the entry.
        QuestProgressHandler.forceCompletePhase(player, QUEST_ID, FIND_INN_PHASE);
        focus(player, receptionist);
        // Stored as already focused, because focus was just sent; the countdown then waits
        // CAMERA_DELAY_TICKS before starting registration.
        PENDING_DIALOGUES.put(player.getUUID(), new PendingDialogue(receptionist.getUUID(), CAMERA_DELAY_TICKS, true));
    }

    /**
     * Drops the player's pending entry so the map does not keep records for players who are gone.
     */
    public static void cleanupPlayer(UUID playerId) {
        PENDING_DIALOGUES.remove(playerId);
    }

    /**
     * The registration tree runs welcome, ask_join, then either the three benefit nodes or wait.
     * Only the promise choice in missions runs finishRegistration; the later and consider exits
     * close without changing progress, so the join phase stays active and the next talk offers
     * registration again.
     */
    private static void registerDialogues() {
        DialogueTreeBuilder registration = DialogueTreeBuilder.create(REGISTRATION_DIALOGUE)
                .npc(receptionistSpeaker());
        registration.node("welcome")
                .say(tr("welcome"), dialogueId("welcome"))
                .delay(delayFor("向着星辰与深渊，欢迎来到训练师协会！"))
                .autoNext("ask_join");
        registration.node("ask_join")
                .say(tr("ask_join"), dialogueId("ask_join"))
                .choice("benefits", tr("choice.benefits"), choice -> choice.goTo("benefits_1"))
                .choice("later", tr("choice.later"), choice -> choice.goTo("wait"));
        registration.node("benefits_1")
                .say(tr("benefits_1"), dialogueId("benefits_1"))
                .delay(delayFor("加入训练师协会后，为了帮助新人训练师成长，联盟会根据每位训练师拥有的徽章数量，发布不同的任务。"))
                .autoNext("benefits_2");
        registration.node("benefits_2")
                .say(tr("benefits_2"), dialogueId("benefits_2"))
                .delay(delayFor("完成这些任务，就能获得丰厚的奖励。完成后，可别忘了回来领取噢！"))
                .autoNext("benefits_3");
        registration.node("benefits_3")
                .say(tr("benefits_3"), dialogueId("benefits_3"))
                .choice("join", tr("choice.join"), choice -> choice.goTo("registering"))
                .choice("later", tr("choice.later"), choice -> choice.goTo("wait"));
        registration.node("wait")
                .say(tr("wait"), dialogueId("wait"))
                .choice("consider", tr("choice.consider"), choice -> choice.close());
        // Fixed delays of 3200 ms and 5000 ms replace delayFor for the registering and processing
        // beats.
        registration.node("registering")
                .say(tr("registering"), dialogueId("registering"))
                .delay(3200)
                .autoNext("processing");
        registration.node("processing")
                .speaker(narrator())
                .say(tr("processing"), dialogueId("processing"))
                .delay(5000)
                .autoNext("registered");
        registration.node("registered")
                .say(tr("registered"), dialogueId("registered"))
                .delay(delayFor("注册完毕！欢迎加入训练师协会！"))
                .autoNext("missions");
        // The player's name is passed as an argument to the translated missions line.
        registration.node("missions")
                .say(tr("missions", DialogueText.DialogueArg.playerName()), dialogueId("missions"))
                .choice("promise", tr("choice.promise"), choice -> choice
                        .addEvents((player, npc) -> finishRegistration(player))
                        .goTo("unlocked"));
        registration.node("unlocked")
                .speaker(narrator())
                .say(tr("unlocked"), dialogueId("unlocked"))
                .choice("depart", tr("choice.depart"), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(registration.build());

        // The registered and general defaults are one-node trees that differ only in text key and
        // in the closing choice key.
        registerDefaultDialogue(REGISTERED_DIALOGUE, "registered_default", "thanks");
        registerDefaultDialogue(REGISTERED_DEFAULT_DIALOGUES.get(1), "registered_default_2", "thanks");
        registerDefaultDialogue(REGISTERED_DEFAULT_DIALOGUES.get(2), "registered_default_3", "thanks");
        registerDefaultDialogue(REGISTERED_DEFAULT_DIALOGUES.get(3), "registered_default_4", "thanks");
        registerDefaultDialogue(GENERAL_DIALOGUE, "general", "goodbye");
        registerDefaultDialogue(GENERAL_DEFAULT_DIALOGUES.get(1), "general_2", "goodbye");
        registerDefaultDialogue(GENERAL_DEFAULT_DIALOGUES.get(2), "general_3", "goodbye");
    }

    /**
     * Builds a single start node whose one choice closes the dialogue; textPath picks both the
     * translation key and the node's dialogue id.
     */
    private static void registerDefaultDialogue(String dialogueId, String textPath, String choicePath) {
        DialogueTreeBuilder dialogue = DialogueTreeBuilder.create(dialogueId).npc(receptionistSpeaker());
        dialogue.node("start")
                .say(tr(textPath), dialogueId(textPath))
                .choice("close", tr("choice." + choicePath), choice -> choice.close());
        ArcQuestAPI.registerDialogueTree(dialogue.build());
    }

    /**
     * Guarded by the join phase, so a repeated promise choice after completion changes nothing.
     * Sets the registered flag, completes the quest's target phase, then accepts the growth quests
     * and enables daily commissions.
     */
    private static void finishRegistration(ServerPlayer player) {
        if (!isPhaseActive(player, JOIN_ASSOCIATION_PHASE)) {
            return;
        }
        if (!CIVPlayerDataManager.trainerAssociationRegistered.get(player)) {
            CIVPlayerDataManager.trainerAssociationRegistered.markTrue(player);
        }
        QuestProgressHandler.forceCompletePhase(player, QUEST_ID, JOIN_ASSOCIATION_PHASE);
        CIVTrainerGrowthQuestSetup.acceptAll(player);
        CIVDailyCommissionState.enableForPlayer(player);
    }

    /**
     * Cancels the entry if the player leaves the overworld or the join phase is no longer active,
     * and waits without counting down while the player is in a dialogue or a battle.
     */
    private static void tickPendingDialogue(ServerPlayer player) {
        UUID playerId = player.getUUID();
        PendingDialogue pending = PENDING_DIALOGUES.get(playerId);
        if (pending == null) {
            return;
        }
        if (!Level.OVERWORLD.equals(player.level().dimension()) || !isPhaseActive(player, JOIN_ASSOCIATION_PHASE)) {
            PENDING_DIALOGUES.remove(playerId, pending);
            return;
        }
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            return;
        }

        // The stored receptionist may have unloaded or died; in that case the nearest live one
        // within twice the trigger radius (32 blocks) takes its place, and with none found the
        // entry is dropped.
        Entity entity = player.serverLevel().getEntity(pending.entityId());
        WyrmsRestReceptionistEntity receptionist = entity instanceof WyrmsRestReceptionistEntity candidate
                && candidate.isAlive() ? candidate : null;
        if (receptionist == null) {
            receptionist = findNearbyReceptionist(player, RECEPTIONIST_TRIGGER_RADIUS * 2.0D);
            if (receptionist == null) {
                PENDING_DIALOGUES.remove(playerId, pending);
                return;
            }
        }

        // A different receptionist, or an entry not yet focused, gets a fresh camera focus and a
        // full restart of the 28-tick countdown.
        if (!pending.focused() || !receptionist.getUUID().equals(pending.entityId())) {
            focus(player, receptionist);
            PENDING_DIALOGUES.replace(playerId, pending,
                    new PendingDialogue(receptionist.getUUID(), CAMERA_DELAY_TICKS, true));
            return;
        }

        // Counts down one per tick while more than one tick remains: an entry stored with 28 is
        // decremented through 27 to 1 and starts the dialogue on the 28th tick.
        if (pending.remainingTicks() > 1) {
            PENDING_DIALOGUES.replace(playerId, pending, pending.tick());
            return;
        }

        // If the dialogue does not start, retry keeps the target and tries again after 20 ticks
        // instead of dropping the entry.
        if (startDialogue(player, receptionist, REGISTRATION_DIALOGUE)) {
            PENDING_DIALOGUES.remove(playerId, pending);
        } else {
            PENDING_DIALOGUES.replace(playerId, pending, pending.retry());
        }
    }

    /**
     * The inflated box is a cube, so the predicate trims it to a sphere of the given radius; of
     * the live receptionists left, the closest one is returned, or null.
     */
    private static WyrmsRestReceptionistEntity findNearbyReceptionist(ServerPlayer player, double radius) {
        AABB searchArea = player.getBoundingBox().inflate(radius);
        return player.serverLevel().getEntitiesOfClass(WyrmsRestReceptionistEntity.class, searchArea,
                        entity -> entity.isAlive() && entity.distanceToSqr(player) <= radius * radius)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * False whenever CIVQuestTracking says the quest cannot progress, even if the phase is active
     * in the player's quest data.
     */
    private static boolean isPhaseActive(ServerPlayer player, String phase) {
        if (!CIVQuestTracking.canProgress(player, QUEST_ID)) {
            return false;
        }
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(QUEST_ID);
        return quest != null && quest.isPhaseActive(phase);
    }

    /**
     * A pending entry counts as busy, so tickPlayer does not force-complete or reschedule while a
     * countdown is already running.
     */
    private static boolean isBusy(ServerPlayer player) {
        return DialogueSessionManager.INSTANCE.isInDialogue(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || PENDING_DIALOGUES.containsKey(player.getUUID());
    }

    /**
     * False when the tree is not registered or the session manager returns no session. CIV NPCs
     * supply their own dialogue context; other entities get an empty one.
     */
    private static boolean startDialogue(ServerPlayer player, Entity entity, String dialogueId) {
        DialogueTree tree = ArcQuestAPI.getDialogueTree(dialogueId);
        if (tree == null) {
            return false;
        }
        DialogueContext context = entity instanceof CIVNPCEntity npc
                ? npc.buildDialogueContext(player)
                : new DialogueContext();
        return DialogueSessionManager.INSTANCE.startDialogue(player, entity, tree.dialogueId(), context) != null;
    }

    /**
     * Sends the camera focus packet with the entity's network id to this player only.
     */
    private static void focus(ServerPlayer player, Entity entity) {
        PacketDistributor.sendToPlayer(player, new StoryCameraFocusPacket(entity.getId(), 24));
    }

    /**
     * One marker spec, used by both quest phases, that points at receptionistTarget.
     */
    public static MarkSpec receptionistMarker() {
        return new MarkSpec(
                "marker.incandescentveritycore.trainer_association.receptionist",
                receptionistTarget(),
                MarkActivations.always(),
                MarkActivations.never(),
                QuestMarkerType.LOCATION,
                20,
                40000,
                200,
                true,
                false,
                Map.of());
    }

    /**
     * Resolves the receptionist entity when one can be found, otherwise a Wyrms Rest inn from the
     * structure tag.
     */
    public static MarkableObject.CustomResolver receptionistTarget() {
        return CIVQuestMarkerResolvers.entityOrStructure(
                ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "trainer_association_receptionist_wyrms_rest"),
                96,
                WYRMS_REST_INNS_TAG,
                100,
                null,
                true);
    }

    /**
     * All dialogue text keys share the trainer_association prefix; args are passed through for
     * placeholders such as the player name.
     */
    private static DialogueText tr(String path, DialogueText.DialogueArg... args) {
        return DialogueText.translatable("dialogue.incandescentveritycore.trainer_association." + path, args);
    }

    private static DialogueText receptionistSpeaker() {
        return DialogueText.translatable("entity.incandescentveritycore.trainer_association_receptionist");
    }

    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.speaker.ed1d855fc574");
    }

    /**
     * Picks a uniformly random id from a non-empty list using the player's random source.
     */
    private static String randomDialogue(ServerPlayer player, List<String> dialogueIds) {
        return dialogueIds.get(player.getRandom().nextInt(dialogueIds.size()));
    }

    /**
     * Counts code points from U+3400 to U+9FFF at 200 ms each, with a 1000 ms floor: a line with
     * 12 such characters waits 2400 ms, one with 3 waits 1000 ms. Punctuation outside that range
     * adds nothing.
     */
    private static int delayFor(String text) {
        long chineseCharacters = text.codePoints()
                .filter(codePoint -> codePoint >= 0x3400 && codePoint <= 0x9fff)
                .count();
        return (int) Math.max(1000L, chineseCharacters * 200L);
    }

    private static String dialogueId(String path) {
        return id("dialogue/trainer_association/" + path);
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    /**
     * Immutable countdown record; tick and retry return new records, which lets the
     * compare-and-set map calls detect concurrent changes by value equality.
     */
    private record PendingDialogue(UUID entityId, int remainingTicks, boolean focused) {
        private PendingDialogue tick() {
            return new PendingDialogue(entityId, remainingTicks - 1, focused);
        }

        /**
         * Resets the countdown to 20 ticks and keeps the same target and focus flag.
         */
        private PendingDialogue retry() {
            return new PendingDialogue(entityId, 20, focused);
        }
    }
}
