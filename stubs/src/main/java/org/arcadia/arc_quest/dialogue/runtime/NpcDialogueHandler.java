// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.runtime;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;

/** ArcQuest's listener for NPC interaction: talking to an entity starts the dialogue bound to its type. */
public final class NpcDialogueHandler {
    private NpcDialogueHandler() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        String dialogueId = DialogueRegistry.INSTANCE.getBoundDialogue(event.getTarget().getType());
        if (dialogueId != null && event.getEntity() instanceof ServerPlayer player) {
            DialogueSessionManager.INSTANCE.startDialogue(player, event.getTarget(), dialogueId, new DialogueContext());
        }
    }
}
