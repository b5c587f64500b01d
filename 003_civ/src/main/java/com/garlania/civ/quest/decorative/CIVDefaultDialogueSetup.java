/*
 * Registers the fallback NPC conversation with the quest dialogue API. Its "start" line advances
 * on its own after a 4000 delay to an "encourage" line, which offers a single choice that closes
 * the dialogue.
 */
package com.garlania.civ.quest.decorative;

import net.minecraft.network.chat.Component;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;

public final class CIVDefaultDialogueSetup {

    public static final String DIALOGUE_ID = "incandescentveritycore:npc_default_conversation";

    private CIVDefaultDialogueSetup() {
    }

    public static void register() {
        // The speaker name is resolved each time it is shown. A dialogue NPC supplies its own
        // dialogue display name. Failing that, a plain entity uses its display name. With neither,
        // a generic trainer translation key is used.
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DIALOGUE_ID)
                .npc(DialogueText.of((player, npc, dialogueNpc) -> dialogueNpc == null
                        ? (npc == null ? Component.translatable("dialogue.incandescentveritycore.generic.trainer") : npc.getDisplayName())
                        : dialogueNpc.getDialogueDisplayName()))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.default.start"), "incandescentveritycore:npc_default_conversation_start")
                .delay(4000).autoNext("encourage")
                .node("encourage")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.default.encourage"), "incandescentveritycore:npc_default_conversation_encourage")
                .choice("bye", DialogueText.translatable("dialogue.incandescentveritycore.default.choice.bye.a67b0f42f17e"), choice -> choice.close())
                .build());
    }
}
