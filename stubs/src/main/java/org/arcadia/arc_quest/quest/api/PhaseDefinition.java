// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A quest phase as registered: its objectives, the phases it leads to (each with an optional
 * condition, null for none), the condition to enter it,
 * the flag it sets and the guides it grants.
 */
public record PhaseDefinition(String id, QuestText displayName, QuestText description, List<Objective> objectives,
                              Map<String, Transition> nextPhases, ICondition enterCondition, String flagOnComplete,
                              List<MarkSpec> markers, List<ResourceLocation> guidesOnEnter,
                              List<ResourceLocation> guidesOnComplete, List<IReward> rewards) {

    public List<ResourceLocation> getGuidesToGrantOnEnter() {
        return guidesOnEnter;
    }

    public List<ResourceLocation> getGuidesToGrantOnComplete() {
        return guidesOnComplete;
    }

    /** An objective: its kind ("custom", "talk", "collect", "null"), target id or item, and required count. */
    public record Objective(String kind, Object target, int count, QuestText display, boolean optional) {
    }

    /** Whether a completed phase may go on to a next phase. */
    @FunctionalInterface
    public interface Transition {
        boolean test(ServerPlayer player, Set<String> completedPhases, Set<String> flags, Map<String, Object> variables);
    }
}
