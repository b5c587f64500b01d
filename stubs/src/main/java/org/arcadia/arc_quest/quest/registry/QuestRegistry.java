// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.registry;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.api.QuestGroupDefinition;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The registered quests by id, the quest groups, and which group each quest is in. */
public final class QuestRegistry {
    private static final Map<ResourceLocation, QuestDefinition> QUESTS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, QuestGroupDefinition> GROUPS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> QUEST_GROUPS = new LinkedHashMap<>();

    private QuestRegistry() {
    }

    public static void register(QuestDefinition quest) {
        QUESTS.put(quest.getId(), quest);
    }

    public static QuestDefinition get(ResourceLocation id) {
        return QUESTS.get(id);
    }

    public static QuestDefinition get(String id) {
        ResourceLocation parsed = ResourceLocation.tryParse(id);
        return parsed == null ? null : QUESTS.get(parsed);
    }

    public static Collection<QuestDefinition> getAll() {
        return QUESTS.values();
    }

    public static void registerGroup(QuestGroupDefinition group) {
        GROUPS.put(group.getId(), group);
    }

    public static void assignQuestToGroup(ResourceLocation questId, ResourceLocation groupId) {
        QUEST_GROUPS.put(questId, groupId);
    }

    /** The group the quest was assigned to, or null. */
    public static QuestGroupDefinition getGroupForQuest(ResourceLocation questId) {
        ResourceLocation groupId = QUEST_GROUPS.get(questId);
        return groupId == null ? null : GROUPS.get(groupId);
    }

    /** The quest's name and description for the player, or null for an unknown quest. */
    public static QuestTextBundle getQuestTextById(ServerPlayer player, String questId, Object context) {
        QuestDefinition quest = get(questId);
        if (quest == null) {
            return null;
        }
        return new QuestTextBundle(
                quest.displayName() == null ? quest.getDisplayName() : quest.displayName().resolve(player, context),
                quest.description() == null ? Component.empty() : quest.description().resolve(player, context));
    }

    public record QuestTextBundle(Component questDisplayName, Component questDescription) {
    }
}
