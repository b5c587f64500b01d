// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.logic;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import org.arcadia.arc_quest.api.event.quest.QuestAcceptedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestCompletedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseActivatedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseChangedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestPhaseCompletedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestProgressChangedEvent;
import org.arcadia.arc_quest.api.event.quest.QuestStartedEvent;
import org.arcadia.arc_quest.quest.api.IReward;
import org.arcadia.arc_quest.quest.api.PhaseDefinition;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.network.QuestRejectCodeDictionary.Code;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

import java.util.List;
import java.util.Map;

/**
 * Moves a player through a quest: accepting starts its first phase; a phase completes when its
 * objectives are met or by force, sets its flag, and opens the next phases whose conditions hold;
 * the quest completes by its completion policy. Each change posts its event on NeoForge's bus once
 * the state is in place, and a completed phase or quest grants its rewards.
 */
public final class QuestProgressHandler {
    private QuestProgressHandler() {
    }

    public static boolean acceptQuest(ServerPlayer player, String questId) {
        return acceptQuestWithCode(player, questId) == Code.OK;
    }

    public static Code acceptQuestWithCode(ServerPlayer player, String questId) {
        QuestDefinition quest = QuestRegistry.get(questId);
        if (quest == null) {
            return Code.QUEST_NOT_FOUND;
        }
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (data.isQuestActive(questId)) {
            return Code.ALREADY_ACTIVE;
        }
        if (data.isQuestCompleted(questId) && !quest.repeatable()) {
            return Code.ALREADY_COMPLETED;
        }
        if (quest.requiredQuests().stream().anyMatch(required -> !data.isQuestCompleted(required.toString()))) {
            return Code.UNLOCK_CONDITION_NOT_MET;
        }
        QuestRuntimeData runtime = new QuestRuntimeData(questId);
        data.getAllActiveQuests().put(questId, runtime);
        NeoForge.EVENT_BUS.post(new QuestAcceptedEvent(player, quest.getId()));
        PhaseDefinition first = quest.getInitialPhase();
        if (data.getActiveQuest(questId) == runtime) {
            if (first != null) {
                activatePhase(player, runtime, quest, null, first.id());
            }
            NeoForge.EVENT_BUS.post(new QuestStartedEvent(player, quest.getId()));
        }
        return Code.OK;
    }

    /** Makes the phase active. */
    public static void advanceToPhase(ServerPlayer player, ArcQuestPlayer data, QuestRuntimeData runtime,
                                      QuestDefinition quest, String phaseId) {
        activatePhase(player, runtime, quest, null, phaseId);
    }

    private static void activatePhase(ServerPlayer player, QuestRuntimeData runtime, QuestDefinition quest,
                                      String fromPhaseId, String phaseId) {
        if (runtime.getActivePhaseIds().add(phaseId)) {
            NeoForge.EVENT_BUS.post(new QuestPhaseActivatedEvent(player, quest.getId(), fromPhaseId, phaseId));
            NeoForge.EVENT_BUS.post(new QuestPhaseChangedEvent(player, quest.getId(), fromPhaseId, phaseId));
        }
    }

    public static boolean forceCompletePhase(ServerPlayer player, String questId, String phaseId) {
        return forceCompletePhaseResult(player, questId, phaseId) == Code.OK;
    }

    public static Code forceCompletePhaseResult(ServerPlayer player, String questId, String phaseId) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        QuestRuntimeData runtime = data.getActiveQuest(questId);
        QuestDefinition quest = QuestRegistry.get(questId);
        if (runtime == null || quest == null) {
            return Code.QUEST_NOT_FOUND;
        }
        PhaseDefinition phase = quest.getPhase(phaseId);
        if (phase == null || !runtime.isPhaseActive(phaseId)) {
            return Code.PHASE_NOT_ACTIVE;
        }
        completePhase(player, data, runtime, quest, phase);
        return Code.OK;
    }

    /** Adds amount to an objective of an active phase; the phase completes once its objectives are met. */
    public static void incrementObjective(ServerPlayer player, String questId, String phaseId, int objectiveIndex,
                                          int amount) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        QuestRuntimeData runtime = data.getActiveQuest(questId);
        QuestDefinition quest = QuestRegistry.get(questId);
        PhaseDefinition phase = quest == null ? null : quest.getPhase(phaseId);
        if (runtime == null || phase == null || !runtime.isPhaseActive(phaseId)
                || objectiveIndex < 0 || objectiveIndex >= phase.objectives().size()) {
            return;
        }
        int count = phase.objectives().get(objectiveIndex).count();
        int oldProgress = runtime.getObjectiveProgress(phaseId, objectiveIndex);
        runtime.setObjectiveProgress(phaseId, objectiveIndex, Math.min(count, oldProgress + amount));
        NeoForge.EVENT_BUS.post(new QuestProgressChangedEvent(player, quest.getId(), oldProgress,
                runtime.getObjectiveProgress(phaseId, objectiveIndex)));
        if (data.getActiveQuest(questId) == runtime && runtime.isPhaseActive(phaseId) && objectivesMet(runtime, phase)) {
            completePhase(player, data, runtime, quest, phase);
        }
    }

    public static boolean abandonQuest(ServerPlayer player, String questId) {
        return ArcQuestPlayerManager.getOrCreate(player).getAllActiveQuests().remove(questId) != null;
    }

    /** The client is not kept in step here. */
    public static void syncToClient(ServerPlayer player, String questId) {
    }

    /** The required objectives (all of them if none is required) have reached their counts; "null" never does. */
    private static boolean objectivesMet(QuestRuntimeData runtime, PhaseDefinition phase) {
        List<PhaseDefinition.Objective> objectives = phase.objectives();
        boolean anyRequired = objectives.stream().anyMatch(objective -> !objective.optional());
        for (int i = 0; i < objectives.size(); i++) {
            PhaseDefinition.Objective objective = objectives.get(i);
            if ((!anyRequired || !objective.optional())
                    && ("null".equals(objective.kind()) || runtime.getObjectiveProgress(phase.id(), i) < objective.count())) {
                return false;
            }
        }
        return true;
    }

    private static void completePhase(ServerPlayer player, ArcQuestPlayer data, QuestRuntimeData runtime,
                                      QuestDefinition quest, PhaseDefinition phase) {
        runtime.getActivePhaseIds().remove(phase.id());
        runtime.getCompletedPhaseIds().add(phase.id());
        if (phase.flagOnComplete() != null) {
            data.getFlags().add(phase.flagOnComplete());
        }
        NeoForge.EVENT_BUS.post(new QuestPhaseCompletedEvent(player, quest.getId(), phase.id()));
        grantRewards(player, phase.rewards());
        if (data.getActiveQuest(runtime.getQuestId()) != runtime) {
            return;
        }
        boolean done = quest.completionPolicy() == QuestCompletionPolicy.SPECIFIC_PHASE
                && phase.id().equals(quest.completionTargetPhase());
        if (!done) {
            phase.nextPhases().forEach((nextId, condition) -> {
                PhaseDefinition next = quest.getPhase(nextId);
                if (next != null && !runtime.isPhaseActive(nextId) && !runtime.isPhaseCompleted(nextId)
                        && (condition == null || condition.test(player, runtime.getCompletedPhaseIds(), data.getFlags(), Map.of()))
                        && (next.enterCondition() == null || next.enterCondition().test(data))) {
                    activatePhase(player, runtime, quest, phase.id(), nextId);
                }
            });
            done = quest.completionPolicy() == QuestCompletionPolicy.ALL && runtime.getActivePhaseIds().isEmpty();
        }
        if (done && data.getAllActiveQuests().remove(runtime.getQuestId(), runtime)) {
            data.getCompletedQuests().add(runtime.getQuestId());
            grantRewards(player, quest.rewards());
            NeoForge.EVENT_BUS.post(new QuestCompletedEvent(player, quest.getId()));
        }
    }

    private static void grantRewards(ServerPlayer player, List<IReward> rewards) {
        rewards.forEach(reward -> reward.grant(player));
    }
}
