// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.dialogue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** A player's dialogue ended; npc may be null. */
public class DialogueEndedEvent extends Event {
    private final ServerPlayer player;
    private final Entity npc;
    private final String dialogueId;

    public DialogueEndedEvent(ServerPlayer player, Entity npc, String dialogueId) {
        this.player = player;
        this.npc = npc;
        this.dialogueId = dialogueId;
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
}
