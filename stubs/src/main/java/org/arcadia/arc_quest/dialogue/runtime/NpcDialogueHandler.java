// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.runtime;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.IDialogueNpc;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;

/**
 * ArcQuest's listener for NPC interaction. An IDialogueNpc that can talk to the player and names a
 * dialogue for them starts it its own way (startDialogueWith); any other entity starts the
 * dialogue bound to its type.
 */
public final class NpcDialogueHandler {
    private NpcDialogueHandler() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getTarget() instanceof IDialogueNpc npc) {
            if (npc.canDialogueWith(player) && npc.getDialogueId(player) != null) {
                npc.startDialogueWith(player);
            }
            return;
        }
        String dialogueId = DialogueRegistry.INSTANCE.getBoundDialogue(event.getTarget().getType());
        if (dialogueId != null) {
            DialogueSessionManager.INSTANCE.startDialogue(player, event.getTarget(), dialogueId, new DialogueContext());
        }
    }
}
