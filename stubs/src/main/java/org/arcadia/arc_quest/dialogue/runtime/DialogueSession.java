// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.runtime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.arcadia.arc_quest.dialogue.api.DialogueNode;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;

import java.util.List;

/**
 * A player's started dialogue: its tree, the NPC (may be null) and the node it is at, until it
 * ends. DialogueSessionManager moves it.
 */
public class DialogueSession {
    private final ServerPlayer player;
    private final DialogueTree tree;
    private final Entity entity;
    private String currentNodeId;
    private boolean ended;

    DialogueSession(ServerPlayer player, DialogueTree tree, Entity entity) {
        this.player = player;
        this.tree = tree;
        this.entity = entity;
        this.currentNodeId = tree.startNodeId();
    }

    DialogueTree getTree() {
        return tree;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The NPC's entity id, or -1 without one. */
    public int getEntityId() {
        return entity == null ? -1 : entity.getId();
    }

    public DialogueNode getCurrentNode() {
        return tree.getNode(currentNodeId);
    }

    /** The current node's choices whose condition holds for the player and the NPC. */
    public List<DialogueNode.Choice> getVisibleChoices() {
        DialogueNode node = getCurrentNode();
        return node == null ? List.of() : node.choices().stream()
                .filter(choice -> choice.condition() == null || choice.condition().test(player, entity))
                .toList();
    }

    /** The say id of the current node's first line shown to the player, or null. */
    String getSayId() {
        DialogueNode node = getCurrentNode();
        return node == null ? null : node.lines().stream()
                .filter(line -> line.condition() == null || line.condition().test(player, entity))
                .findFirst().map(DialogueNode.Line::sayId).orElse(null);
    }

    void moveTo(String nodeId) {
        currentNodeId = nodeId;
    }

    void end() {
        ended = true;
    }

    public boolean isEnded() {
        return ended;
    }
}
