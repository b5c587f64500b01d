// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

import java.util.List;
import java.util.Map;

/** A quest as registered: its phases in order, its requirements, completion rule and rewards. */
public record QuestDefinition(ResourceLocation id, QuestCategory category, int sortOrder, Integer themeColor,
                              QuestText displayName, QuestText description, List<ResourceLocation> requiredQuests,
                              QuestCompletionPolicy completionPolicy, String completionTargetPhase,
                              Map<String, PhaseDefinition> phases, List<IReward> rewards, boolean repeatable,
                              boolean abandonable, SoundEvent chapterStartSound, SoundEvent chapterCompleteSound) {

    public ResourceLocation getId() {
        return id;
    }

    public QuestCategory getCategory() {
        return category;
    }

    public int getThemeColor() {
        return themeColor != null ? themeColor : category != null ? category.getThemeColor() : 0xFFFFFF;
    }

    public Component getDisplayName() {
        return displayName == null ? Component.literal(id.toString()) : displayName.resolve(null, null);
    }

    public PhaseDefinition getPhase(String phaseId) {
        return phases.get(phaseId);
    }

    /** The first phase registered. */
    public PhaseDefinition getInitialPhase() {
        return phases.isEmpty() ? null : phases.values().iterator().next();
    }

    public SoundEvent getChapterStartSound() {
        return chapterStartSound;
    }
}
