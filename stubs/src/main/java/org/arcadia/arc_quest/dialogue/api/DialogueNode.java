// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * A dialogue node: its speaker (null for the tree's NPC), its lines, then either an automatic
 * next node after delayMs, or its choices.
 */
public record DialogueNode(String id, DialogueText speaker, List<Line> lines, int delayMs, String autoNext,
                           List<Choice> choices) {

    /** The say id of the first line, or null. */
    public String defaultSayId() {
        return lines.isEmpty() ? null : lines.getFirst().sayId();
    }

    /** A line, shown only while its condition holds (null for always). */
    public record Line(DialogueText text, String sayId, DialogueCondition condition) {
    }

    /**
     * A choice: shown only while its condition holds (null for always); goes to target, or closes
     * the dialogue when target is null.
     */
    public record Choice(String id, DialogueText text, DialogueCondition condition, String target,
                         List<BiConsumer<ServerPlayer, Entity>> events, List<DialogueAction> actions,
                         List<String> guidesToUnlock, List<String> talkNotifications) {
    }
}
