// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.data;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** One player's progress in one accepted quest: active and completed phases, objective counts. */
public class QuestRuntimeData {
    private final String questId;
    private final Set<String> activePhaseIds = new LinkedHashSet<>();
    private final Set<String> completedPhaseIds = new LinkedHashSet<>();
    private final Map<String, int[]> phaseProgress = new HashMap<>();

    public QuestRuntimeData(String questId) {
        this.questId = questId;
    }

    public String getQuestId() {
        return questId;
    }

    public boolean isPhaseActive(String phaseId) {
        return activePhaseIds.contains(phaseId);
    }

    public boolean isPhaseCompleted(String phaseId) {
        return completedPhaseIds.contains(phaseId);
    }

    public Set<String> getActivePhaseIds() {
        return activePhaseIds;
    }

    public Set<String> getCompletedPhaseIds() {
        return completedPhaseIds;
    }

    public int getObjectiveProgress(String phaseId, int objectiveIndex) {
        int[] progress = phaseProgress.get(phaseId);
        return progress == null || objectiveIndex >= progress.length ? 0 : progress[objectiveIndex];
    }

    public void setObjectiveProgress(String phaseId, int objectiveIndex, int value) {
        int[] progress = phaseProgress.getOrDefault(phaseId, new int[0]);
        if (objectiveIndex >= progress.length) {
            progress = java.util.Arrays.copyOf(progress, objectiveIndex + 1);
        }
        progress[objectiveIndex] = value;
        phaseProgress.put(phaseId, progress);
    }

    /** Nothing is cached here: every check reads the state itself. */
    public void invalidatePhaseCache() {
    }
}
