/*
 * Registers a one-line dialogue for the Poké Ball easter egg and starts it on an NPC when a player
 * triggers it. Each player gets a per-player cooldown measured in level game time, kept in a
 * shared concurrent map. tryHandle checks eligibility, applies the cooldown and then opens the
 * dialogue. If the dialogue cannot open, it plays an exasperated emote instead. cleanup drops a
 * player's cooldown entry.
 */
package com.garlania.civ.quest.decorative;

import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.npc.emote.CIVNpcEmotes;
import com.garlania.civ.npc.emote.CIVNpcExpression;
import com.garlania.civ.util.StoryEntityVisibility;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.api.DialogueTree;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;

public final class CIVNpcPokeballEasterEggSetup {

    public static final String DIALOGUE_ID = "incandescentveritycore:npc_pokeball_easter_egg";

    private static final String LINE_SAY_ID = DIALOGUE_ID + ".line";
    private static final String CHOICE_KEY = "dialogue.incandescentveritycore.npc_pokeball_easter_egg.choice.close";
    /**
     * Maps a player UUID to the game time at which that player may trigger again. Entries are
     * removed only by cleanup.
     */
    private static final Map<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();
    private static final long COOLDOWN_TICKS = 20L;

    private CIVNpcPokeballEasterEggSetup() {
    }

    public static void register() {
        ArcQuestAPI.registerDialogueTree(DialogueTreeBuilder.create(DIALOGUE_ID)
                .npc(DialogueText.of((player, npc, dialogueNpc) -> dialogueNpc == null
                        ? (npc == null ? Component.translatable("dialogue.incandescentveritycore.generic.trainer") : npc.getDisplayName())
                        : dialogueNpc.getDialogueDisplayName()))
                .node("start")
                .say(DialogueText.translatable("dialogue.incandescentveritycore.npc_pokeball_easter_egg.line"), LINE_SAY_ID)
                .delay(2400)
                .choice("close", DialogueText.translatable(CHOICE_KEY), choice -> choice.close())
                .build());
    }

    /**
     * Returns false when the interaction is not eligible. Returns true once it counts as handled,
     * and that includes a press swallowed by the cooldown.
     */
    public static boolean tryHandle(ServerPlayer player, CIVNPCEntity npc) {
        if (player == null || npc == null || !player.isAlive() || !npc.isAlive() || npc.isRemoved()
                || npc.isInvisibleTo(player) || StoryEntityVisibility.shouldHide(npc, player)
                || DialogueSessionManager.INSTANCE.isInDialogue(player)) {
            return false;
        }

        long now = player.level().getGameTime();
        // A missing entry defaults to 0, so a first trigger always passes. For example, a trigger
        // at tick 100 stores 120. A press at tick 119 is swallowed because 120 > 119, and a press
        // at tick 120 proceeds.
        if (COOLDOWNS.getOrDefault(player.getUUID(), 0L) > now) {
            return true;
        }
        // The cooldown is stored before the dialogue is attempted, so a failed start still uses it
        // up.
        COOLDOWNS.put(player.getUUID(), now + COOLDOWN_TICKS);

        DialogueTree tree = ArcQuestAPI.getDialogueTree(DIALOGUE_ID);
        // Start counts as successful only if the tree is registered and the session manager
        // returns a non-null session.
        boolean started = tree != null && DialogueSessionManager.INSTANCE.startDialogue(player, npc, DIALOGUE_ID, new DialogueContext()) != null;
        if (!started) {
            CIVNpcEmotes.play(player, npc, CIVNpcExpression.EXASPERATED);
        }
        return true;
    }

    /**
     * Forgets the player's cooldown, so their next trigger is not throttled.
     */
    public static void cleanup(UUID playerId) {
        COOLDOWNS.remove(playerId);
    }
}
