package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/** A player's quest, accepted and moved on through ArcQuest's own calls. */
final class QuestSteps {
    private QuestSteps() {}

    /** Accepts the quest, then completes its active phases one after another until the phase is active. */
    static QuestRuntimeData acceptedUpTo(ServerPlayer player, String questId, String phase) {
        assertTrue(QuestProgressHandler.acceptQuest(player, questId));
        QuestRuntimeData quest = ArcQuestPlayerManager.getOrCreate(player).getActiveQuest(questId);
        while (!quest.isPhaseActive(phase)) {
            assertTrue(QuestProgressHandler.forceCompletePhase(player, questId, quest.getActivePhaseIds().iterator().next()));
        }
        return quest;
    }
}
