// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.builder;

import net.minecraft.resources.ResourceLocation;
import org.arcadia.arc_quest.quest.api.ICondition;
import org.arcadia.arc_quest.quest.api.IReward;
import org.arcadia.arc_quest.quest.api.PhaseDefinition;
import org.arcadia.arc_quest.quest.api.QuestText;
import org.arcadia.arc_quest.questmarker.api.MarkSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds one quest phase. */
public final class PhaseBuilder {
    private final String id;
    private QuestText displayName;
    private QuestText description;
    private final List<PhaseDefinition.Objective> objectives = new ArrayList<>();
    private final Map<String, PhaseDefinition.Transition> nextPhases = new LinkedHashMap<>();
    private ICondition enterCondition;
    private String flagOnComplete;
    private final List<MarkSpec> markers = new ArrayList<>();
    private final List<ResourceLocation> guidesOnEnter = new ArrayList<>();
    private final List<ResourceLocation> guidesOnComplete = new ArrayList<>();
    private final List<IReward> rewards = new ArrayList<>();

    private PhaseBuilder(String id) {
        this.id = id;
    }

    public static PhaseBuilder create(String id) {
        return new PhaseBuilder(id);
    }

    public PhaseBuilder displayName(QuestText text) {
        this.displayName = text;
        return this;
    }

    public PhaseBuilder description(QuestText text) {
        this.description = text;
        return this;
    }

    public PhaseBuilder objective(ObjectiveBuilder objective) {
        objectives.add(objective.build());
        return this;
    }

    /** The phase activated when this one completes; several calls activate several phases. */
    public PhaseBuilder thenGoTo(String phaseId) {
        return thenGoTo(phaseId, null);
    }

    /** As thenGoTo, but only when the condition holds at completion. */
    public PhaseBuilder thenGoTo(String phaseId, PhaseDefinition.Transition condition) {
        nextPhases.put(phaseId, condition);
        return this;
    }

    /** The phase is entered only while the condition holds (the flag is not used here). */
    public PhaseBuilder enterWhen(ICondition condition, boolean flag) {
        this.enterCondition = condition;
        return this;
    }

    /** Sets this flag on the player when the phase completes. */
    public PhaseBuilder setFlagOnComplete(String flag) {
        this.flagOnComplete = flag;
        return this;
    }

    public PhaseBuilder markRelatedObject(MarkSpec marker) {
        markers.add(marker);
        return this;
    }

    public PhaseBuilder trackingMarker(MarkSpec marker) {
        markers.add(marker);
        return this;
    }

    public PhaseBuilder grantGuideOnEnter(ResourceLocation guideId) {
        guidesOnEnter.add(guideId);
        return this;
    }

    public PhaseBuilder grantGuideOnComplete(ResourceLocation guideId) {
        guidesOnComplete.add(guideId);
        return this;
    }

    public PhaseBuilder reward(IReward reward) {
        rewards.add(reward);
        return this;
    }

    public PhaseBuilder historyImage(ResourceLocation image) {
        return this;
    }

    public PhaseBuilder startSplash(ResourceLocation splash) {
        return this;
    }

    public PhaseBuilder useQuestSplashPresentation(boolean use) {
        return this;
    }

    PhaseDefinition build() {
        return new PhaseDefinition(id, displayName, description, List.copyOf(objectives), new LinkedHashMap<>(nextPhases),
                enterCondition, flagOnComplete, List.copyOf(markers), List.copyOf(guidesOnEnter),
                List.copyOf(guidesOnComplete), List.copyOf(rewards));
    }
}
