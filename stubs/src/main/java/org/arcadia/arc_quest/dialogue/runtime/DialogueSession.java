// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.runtime;

import net.minecraft.world.entity.Entity;
import org.arcadia.arc_quest.dialogue.api.DialogueNode;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;

import java.util.List;

/** A started dialogue: its tree, the NPC (may be null) and the node it is at. */
public class DialogueSession {
    private final DialogueTree tree;
    private final Entity entity;

    public DialogueSession(DialogueTree tree, Entity entity) {
        this.tree = tree;
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The NPC's entity id, or -1 without one. */
    public int getEntityId() {
        return entity == null ? -1 : entity.getId();
    }

    public DialogueNode getCurrentNode() {
        return tree.getNode(tree.startNodeId());
    }

    public List<DialogueNode.Choice> getVisibleChoices() {
        DialogueNode node = getCurrentNode();
        return node == null ? List.of() : node.choices();
    }

    public boolean isEnded() {
        return false;
    }
}
