// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.runtime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.arcadia.arc_quest.npc.spec.NpcInteractionPolicy;

/** Starts dialogues. Sessions are not run here: no player is ever held in one. */
public class DialogueSessionManager {
    public static final DialogueSessionManager INSTANCE = new DialogueSessionManager();

    /** A session on the registered tree, or null if there is no such tree. */
    public DialogueSession startDialogue(ServerPlayer player, Entity npc, String dialogueId, DialogueContext context) {
        DialogueTree tree = DialogueRegistry.INSTANCE.get(dialogueId);
        return tree == null ? null : new DialogueSession(tree, npc);
    }

    public DialogueSession startDialogue(ServerPlayer player, Entity npc, String dialogueId, DialogueContext context,
                                         NpcInteractionPolicy policy) {
        return startDialogue(player, npc, dialogueId, context);
    }

    public DialogueSession startDialogue(ServerPlayer player, DialogueTree tree) {
        return new DialogueSession(tree, null);
    }

    public boolean isInDialogue(ServerPlayer player) {
        return false;
    }

    public DialogueSession getSession(ServerPlayer player) {
        return null;
    }

    public void endDialogue(ServerPlayer player) {
    }

    public void handleChoice(ServerPlayer player, int choiceIndex) {
    }

    public void handleAutoAdvance(ServerPlayer player) {
    }

    public void onPlayerLogout(ServerPlayer player) {
    }
}
