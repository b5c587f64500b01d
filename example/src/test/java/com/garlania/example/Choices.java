package com.garlania.example;

import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.dialogue.api.DialogueNode;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;

import java.util.List;

/** The choices of a player's open dialogue, as the dialogue screen shows and takes them. */
final class Choices {
    private Choices() {}

    /** The ids of the choices the player is shown. */
    static List<String> shown(ServerPlayer player) {
        return DialogueSessionManager.INSTANCE.getSession(player).getVisibleChoices().stream().map(DialogueNode.Choice::id).toList();
    }

    /** Takes the shown choice with this id, as the dialogue screen does. */
    static void take(ServerPlayer player, String choiceId) {
        DialogueSessionManager.INSTANCE.handleChoice(player, shown(player).indexOf(choiceId));
    }
}
