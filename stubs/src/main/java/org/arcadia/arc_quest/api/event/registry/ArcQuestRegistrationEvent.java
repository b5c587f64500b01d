// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.registry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import org.arcadia.arc_quest.guide.api.GuideGroupDefinition;
import org.arcadia.arc_quest.guide.registry.GuideRegistry;
import org.arcadia.arc_quest.quest.api.QuestGroupDefinition;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;

/** Posted on the mod bus at load for mods to register their quests, guides and NPC bindings. */
public abstract class ArcQuestRegistrationEvent extends Event implements IModBusEvent {

    public static class Quest extends ArcQuestRegistrationEvent {
        public void registerGroup(QuestGroupDefinition group) {
            QuestRegistry.registerGroup(group);
        }

        public void assignQuestToGroup(ResourceLocation questId, ResourceLocation groupId) {
            QuestRegistry.assignQuestToGroup(questId, groupId);
        }
    }

    public static class Guide extends ArcQuestRegistrationEvent {
        public void registerGroup(GuideGroupDefinition group) {
            GuideRegistry.registerGroup(group);
        }

        public void assignGuideToGroup(ResourceLocation guideId, ResourceLocation groupId) {
            GuideRegistry.assignGuideToGroup(guideId, groupId);
        }
    }

    public static class Npc extends ArcQuestRegistrationEvent {
    }
}
