// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.tracking;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.arcadia.arc_quest.quest.api.PhaseDefinition;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

import java.util.List;

/** Counts game happenings towards the matching objectives of the player's active phases. */
public final class QuestEventManager {
    private QuestEventManager() {
    }

    public static void notifyCustom(ServerPlayer player, ResourceLocation objectiveId) {
        notify(player, "custom", objectiveId);
    }

    public static void notifyTalk(ServerPlayer player, ResourceLocation npcId) {
        notify(player, "talk", npcId);
    }

    private static void notify(ServerPlayer player, String kind, ResourceLocation target) {
        for (QuestRuntimeData runtime : List.copyOf(ArcQuestPlayerManager.getOrCreate(player).getAllActiveQuests().values())) {
            QuestDefinition quest = QuestRegistry.get(runtime.getQuestId());
            for (String phaseId : List.copyOf(runtime.getActivePhaseIds())) {
                PhaseDefinition phase = quest == null ? null : quest.getPhase(phaseId);
                for (int i = 0; phase != null && i < phase.objectives().size(); i++) {
                    PhaseDefinition.Objective objective = phase.objectives().get(i);
                    if (kind.equals(objective.kind()) && target.equals(objective.target())) {
                        QuestProgressHandler.incrementObjective(player, runtime.getQuestId(), phaseId, i, 1);
                    }
                }
            }
        }
    }
}
