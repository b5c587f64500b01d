// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.dialogue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** A dialogue node began for a player: the tree, the node and the say id of its line; npc may be null. */
public class DialogueNodeStartedEvent extends Event {
    private final ServerPlayer player;
    private final Entity npc;
    private final String dialogueId;
    private final String nodeId;
    private final String sayId;

    public DialogueNodeStartedEvent(ServerPlayer player, Entity npc, String dialogueId, String nodeId, String sayId) {
        this.player = player;
        this.npc = npc;
        this.dialogueId = dialogueId;
        this.nodeId = nodeId;
        this.sayId = sayId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Entity getNpc() {
        return npc;
    }

    public String getDialogueId() {
        return dialogueId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getSayId() {
        return sayId;
    }
}
