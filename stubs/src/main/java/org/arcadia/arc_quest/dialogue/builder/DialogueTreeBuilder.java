// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.builder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.arcadia.arc_quest.dialogue.api.DialogueAction;
import org.arcadia.arc_quest.dialogue.api.DialogueCondition;
import org.arcadia.arc_quest.dialogue.api.DialogueNode;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Builds a dialogue tree. node(id) opens a node; the calls after it (speaker, say, delay,
 * autoNext, choice) fill that node. The first node opened is the start unless startNode says otherwise.
 */
public class DialogueTreeBuilder {
    private final String dialogueId;
    private DialogueText npc;
    private String startNodeId;
    private final Map<String, NodeDraft> nodes = new LinkedHashMap<>();
    private String curNodeId;
    private DialogueText curSpeaker;

    private DialogueTreeBuilder(String dialogueId) {
        this.dialogueId = dialogueId;
    }

    public static DialogueTreeBuilder create(String dialogueId) {
        return new DialogueTreeBuilder(dialogueId);
    }

    public static DialogueTreeBuilder create(ResourceLocation dialogueId) {
        return new DialogueTreeBuilder(dialogueId.toString());
    }

    /** The NPC's name, shown as speaker where a node names none. */
    public DialogueTreeBuilder npc(DialogueText name) {
        this.npc = name;
        return this;
    }

    public DialogueTreeBuilder startNode(String nodeId) {
        this.startNodeId = nodeId;
        return this;
    }

    public DialogueTreeBuilder node(String nodeId) {
        curNodeId = nodeId;
        curSpeaker = null;
        nodes.computeIfAbsent(nodeId, id -> new NodeDraft());
        if (startNodeId == null) {
            startNodeId = nodeId;
        }
        return this;
    }

    public DialogueTreeBuilder speaker(DialogueText speaker) {
        curSpeaker = speaker;
        current().speaker = speaker;
        return this;
    }

    public DialogueTreeBuilder say(DialogueText text, String sayId) {
        return sayIf(null, text, sayId);
    }

    /** A line of literal text. */
    public DialogueTreeBuilder say(String text, String sayId) {
        return say(DialogueText.literal(text), sayId);
    }

    public DialogueTreeBuilder sayIf(DialogueCondition condition, DialogueText text, String sayId) {
        current().lines.add(new DialogueNode.Line(text, sayId, condition));
        return this;
    }

    public DialogueTreeBuilder delay(int delayMs) {
        current().delayMs = delayMs;
        return this;
    }

    public DialogueTreeBuilder autoNext(String nodeId) {
        current().autoNext = nodeId;
        return this;
    }

    public DialogueTreeBuilder choice(String id, DialogueText text, Consumer<ChoiceBuilder> choice) {
        return choiceIf(id, null, text, choice);
    }

    /** A choice that goes to nodeId. */
    public DialogueTreeBuilder choice(String id, DialogueText text, String nodeId) {
        return choiceIf(id, null, text, choice -> choice.goTo(nodeId));
    }

    public DialogueTreeBuilder choiceIf(String id, DialogueCondition condition, DialogueText text,
                                        Consumer<ChoiceBuilder> choice) {
        ChoiceBuilder builder = new ChoiceBuilder();
        choice.accept(builder);
        current().choices.add(new DialogueNode.Choice(id, text, condition, builder.target, List.copyOf(builder.events),
                List.copyOf(builder.actions), List.copyOf(builder.guides), List.copyOf(builder.talks)));
        return this;
    }

    public DialogueTree build() {
        Map<String, DialogueNode> built = new LinkedHashMap<>();
        nodes.forEach((id, draft) -> built.put(id, new DialogueNode(id, draft.speaker, List.copyOf(draft.lines),
                draft.delayMs, draft.autoNext, List.copyOf(draft.choices))));
        return new DialogueTree(dialogueId, npc, startNodeId, built);
    }

    private NodeDraft current() {
        if (curNodeId == null) {
            throw new IllegalStateException("node(id) must come first");
        }
        return nodes.get(curNodeId);
    }

    private static final class NodeDraft {
        private DialogueText speaker;
        private final List<DialogueNode.Line> lines = new ArrayList<>();
        private int delayMs;
        private String autoNext;
        private final List<DialogueNode.Choice> choices = new ArrayList<>();
    }

    /** What a choice does: its events and actions, then goTo a node or close. */
    public static final class ChoiceBuilder {
        private String target;
        private final List<BiConsumer<ServerPlayer, Entity>> events = new ArrayList<>();
        private final List<DialogueAction> actions = new ArrayList<>();
        private final List<String> guides = new ArrayList<>();
        private final List<String> talks = new ArrayList<>();

        private ChoiceBuilder() {
        }

        public ChoiceBuilder addEvents(BiConsumer<ServerPlayer, Entity> event) {
            events.add(event);
            return this;
        }

        public ChoiceBuilder action(DialogueAction action) {
            actions.add(action);
            return this;
        }

        public ChoiceBuilder unlockGuide(String guideId) {
            guides.add(guideId);
            return this;
        }

        public ChoiceBuilder notifyTalk(String npcId) {
            talks.add(npcId);
            return this;
        }

        public ChoiceBuilder goTo(String nodeId) {
            target = nodeId;
            return this;
        }

        /** Ends the dialogue (no target). */
        public ChoiceBuilder close() {
            target = null;
            return this;
        }
    }
}
