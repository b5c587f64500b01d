// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.api;

import java.util.Map;

/** A dialogue tree: the NPC's name and the nodes by id, starting at startNodeId. */
public record DialogueTree(String dialogueId, DialogueText npc, String startNodeId, Map<String, DialogueNode> nodes) {
    public DialogueNode getNode(String nodeId) {
        return nodes.get(nodeId);
    }
}
