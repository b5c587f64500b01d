// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.builder;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import org.arcadia.arc_quest.quest.api.IReward;
import org.arcadia.arc_quest.quest.api.PhaseDefinition;
import org.arcadia.arc_quest.quest.api.QuestCategory;
import org.arcadia.arc_quest.quest.api.QuestCompletionPolicy;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.api.QuestText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds a quest definition; phases keep the order they are added in. */
public final class QuestBuilder {
    private final ResourceLocation id;
    private QuestCategory category;
    private int sortOrder;
    private Integer themeColor;
    private QuestText displayName;
    private QuestText description;
    private final List<ResourceLocation> requiredQuests = new ArrayList<>();
    private QuestCompletionPolicy completionPolicy = QuestCompletionPolicy.ALL;
    private String completionTargetPhase;
    private final Map<String, PhaseDefinition> phases = new LinkedHashMap<>();
    private final List<IReward> rewards = new ArrayList<>();
    private boolean repeatable;
    private boolean abandonable = true;
    private SoundEvent chapterStartSound;
    private SoundEvent chapterCompleteSound;

    private QuestBuilder(ResourceLocation id) {
        this.id = id;
    }

    public static QuestBuilder create(String id) {
        return new QuestBuilder(ResourceLocation.parse(id));
    }

    public static QuestBuilder create(ResourceLocation id) {
        return new QuestBuilder(id);
    }

    public QuestBuilder category(QuestCategory category) {
        this.category = category;
        return this;
    }

    public QuestBuilder sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public QuestBuilder themeColor(ChatFormatting color) {
        this.themeColor = color.getColor();
        return this;
    }

    public QuestBuilder themeColor(int rgb) {
        this.themeColor = rgb;
        return this;
    }

    public QuestBuilder displayName(QuestText text) {
        this.displayName = text;
        return this;
    }

    public QuestBuilder description(QuestText text) {
        this.description = text;
        return this;
    }

    /** The quest can be accepted only once this quest is completed. */
    public QuestBuilder requiresQuest(ResourceLocation questId) {
        requiredQuests.add(questId);
        return this;
    }

    public QuestBuilder requiresQuest(String questId) {
        return requiresQuest(ResourceLocation.parse(questId));
    }

    public QuestBuilder completionPolicy(QuestCompletionPolicy policy) {
        this.completionPolicy = policy;
        return this;
    }

    /** With SPECIFIC_PHASE, the quest completes when this phase completes. */
    public QuestBuilder completionTargetPhase(String phaseId) {
        this.completionTargetPhase = phaseId;
        return this;
    }

    public QuestBuilder phase(PhaseBuilder phase) {
        PhaseDefinition built = phase.build();
        phases.put(built.id(), built);
        return this;
    }

    public QuestBuilder reward(IReward reward) {
        rewards.add(reward);
        return this;
    }

    public QuestBuilder repeatable() {
        this.repeatable = true;
        return this;
    }

    public QuestBuilder cannotAbandon() {
        this.abandonable = false;
        return this;
    }

    public QuestBuilder allowAbandon(boolean abandonable) {
        this.abandonable = abandonable;
        return this;
    }

    public QuestBuilder chapterStartSound(SoundEvent sound) {
        this.chapterStartSound = sound;
        return this;
    }

    public QuestBuilder chapterCompleteSound(SoundEvent sound) {
        this.chapterCompleteSound = sound;
        return this;
    }

    public QuestBuilder icon(Item icon) {
        return this;
    }

    /** The limit is not enforced here. */
    public QuestBuilder questTimeLimitSeconds(long seconds) {
        return this;
    }

    public QuestBuilder acquisitionSplash(ResourceLocation splash) {
        return this;
    }

    public QuestDefinition build() {
        return new QuestDefinition(id, category, sortOrder, themeColor, displayName, description,
                List.copyOf(requiredQuests), completionPolicy, completionTargetPhase, new LinkedHashMap<>(phases),
                List.copyOf(rewards), repeatable, abandonable, chapterStartSound, chapterCompleteSound);
    }
}
