// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.builder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import org.arcadia.arc_quest.quest.api.PhaseDefinition;
import org.arcadia.arc_quest.quest.api.QuestText;

/** Builds one objective of a phase. */
public final class ObjectiveBuilder {
    private final String kind;
    private final Object target;
    private final int count;
    private QuestText display;
    private boolean optional;

    private ObjectiveBuilder(String kind, Object target, int count) {
        this.kind = kind;
        this.target = target;
        this.count = count;
    }

    /** Completed by QuestEventManager.notifyCustom with this id, count times. */
    public static ObjectiveBuilder custom(ResourceLocation id, int count) {
        return new ObjectiveBuilder("custom", id, count);
    }

    /** Completed by QuestEventManager.notifyTalk with this NPC id. */
    public static ObjectiveBuilder talk(ResourceLocation npcId) {
        return new ObjectiveBuilder("talk", npcId, 1);
    }

    /** Collect count of the item. */
    public static ObjectiveBuilder collect(Item item, int count) {
        return new ObjectiveBuilder("collect", item, count);
    }

    /** An objective that never counts; the phase advances only by force. */
    public static ObjectiveBuilder nullObjective() {
        return new ObjectiveBuilder("null", null, 1);
    }

    public ObjectiveBuilder display(QuestText display) {
        this.display = display;
        return this;
    }

    public ObjectiveBuilder optional() {
        this.optional = true;
        return this;
    }

    public ObjectiveBuilder hidden() {
        return this;
    }

    PhaseDefinition.Objective build() {
        return new PhaseDefinition.Objective(kind, target, count, display, optional);
    }
}
