// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.questplayer;

import net.minecraft.resources.ResourceLocation;
import org.arcadia.arc_quest.quest.api.PhaseDefinition;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** One player's quest state: accepted quests with their progress, completed quests, flags, unlocked guides. */
public class ArcQuestPlayer {
    private final Map<String, QuestRuntimeData> activeQuests = new LinkedHashMap<>();
    private final Set<String> completedQuests = new HashSet<>();
    private final Set<String> flags = new HashSet<>();
    private final Set<ResourceLocation> unlockedGuides = new HashSet<>();
    private String trackedQuestId;

    public boolean isQuestActive(String questId) {
        return activeQuests.containsKey(questId);
    }

    public boolean isQuestCompleted(String questId) {
        return completedQuests.contains(questId);
    }

    /** Quest time limits are not enforced here, so no quest fails. */
    public boolean isQuestFailed(String questId) {
        return false;
    }

    /** The progress of an accepted quest, or null if the quest is not active. */
    public QuestRuntimeData getActiveQuest(String questId) {
        return activeQuests.get(questId);
    }

    public Map<String, QuestRuntimeData> getAllActiveQuests() {
        return activeQuests;
    }

    public Set<String> getCompletedQuests() {
        return completedQuests;
    }

    public Set<String> getFlags() {
        return flags;
    }

    public boolean hasFlag(String flag) {
        return flags.contains(flag);
    }

    public String getTrackedQuestId() {
        return trackedQuestId;
    }

    public void setTrackedQuestId(String questId) {
        this.trackedQuestId = questId;
    }

    public boolean isGuideUnlocked(ResourceLocation guideId) {
        return unlockedGuides.contains(guideId);
    }

    public Set<ResourceLocation> getUnlockedGuides() {
        return unlockedGuides;
    }

    /**
     * The markers of the active phases of accepted quests that point at a fixed place, by id
     * "quest/phase/index"; other targets need the world to resolve and are not kept here, and
     * activation rules are not checked: each one is active.
     */
    public Map<String, QuestMarkerData> getAllMarkers() {
        Map<String, QuestMarkerData> markers = new LinkedHashMap<>();
        activeQuests.forEach((questId, runtime) -> runtime.getActivePhaseIds().forEach(phaseId -> {
            QuestDefinition quest = QuestRegistry.get(questId);
            PhaseDefinition phase = quest == null ? null : quest.getPhase(phaseId);
            for (int i = 0; phase != null && i < phase.markers().size(); i++) {
                if (phase.markers().get(i).target() instanceof MarkableObject.DimensionPos pos) {
                    String id = questId + "/" + phaseId + "/" + i;
                    markers.put(id, new QuestMarkerData(id, questId, phaseId, pos.dimension().location().toString(),
                            pos.x(), pos.y(), pos.z(), -1, true));
                }
            }
        }));
        return markers;
    }
}
