// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.guide.api.GuideDefinition;
import org.arcadia.arc_quest.guide.registry.GuideRegistry;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.api.QuestGroupDefinition;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;
import org.arcadia.arc_quest.questmarker.api.MarkableObject;
import org.arcadia.arc_quest.questmarker.api.ResolvedMarkTarget;

import java.util.HashMap;
import java.util.Map;

/** What mods register with ArcQuest; each call stores into the matching registry. */
public final class ArcQuestAPI {
    private static final Map<String, MarkTargetResolver> MARK_TARGET_RESOLVERS = new HashMap<>();

    private ArcQuestAPI() {
    }

    public static void registerDialogueTree(DialogueTree tree) {
        DialogueRegistry.INSTANCE.register(tree);
    }

    public static DialogueTree getDialogueTree(String dialogueId) {
        return DialogueRegistry.INSTANCE.get(dialogueId);
    }

    public static void registerQuest(QuestDefinition quest) {
        QuestRegistry.register(quest);
    }

    public static void registerGuide(GuideDefinition guide) {
        GuideRegistry.register(guide);
    }

    public static QuestGroupDefinition getQuestGroupForQuest(ResourceLocation questId) {
        return QuestRegistry.getGroupForQuest(questId);
    }

    /** Resolves MarkableObject.CustomResolver targets of this type. */
    public static void registerMarkTargetResolver(String type, MarkTargetResolver resolver) {
        MARK_TARGET_RESOLVERS.put(type, resolver);
    }

    @FunctionalInterface
    public interface MarkTargetResolver {
        ResolvedMarkTarget resolve(ServerPlayer player, ServerLevel level, MarkableObject.CustomResolver target);
    }
}
