// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.api;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Function;

/** A dialogue text, resolved for a player and the NPC spoken to (either may be null). */
public final class DialogueText {
    private final NpcText text;

    private DialogueText(NpcText text) {
        this.text = text;
    }

    public static DialogueText translatable(String key, DialogueArg... args) {
        return new DialogueText((player, npc, dialogueNpc) -> Component.translatable(key,
                Arrays.stream(args).map(arg -> arg.value.apply(player)).toArray()));
    }

    public static DialogueText literal(String text) {
        return new DialogueText((player, npc, dialogueNpc) -> Component.literal(text));
    }

    public static DialogueText of(BiFunction<ServerPlayer, Entity, Component> text) {
        return new DialogueText((player, npc, dialogueNpc) -> text.apply(player, npc));
    }

    public static DialogueText of(NpcText text) {
        return new DialogueText(text);
    }

    public Component resolve(ServerPlayer player, Entity npc) {
        return text.apply(player, npc, npc instanceof IDialogueNpc dialogueNpc ? dialogueNpc : null);
    }

    /** Text that also sees the NPC as a dialogue NPC (null if it is not one). */
    @FunctionalInterface
    public interface NpcText {
        Component apply(ServerPlayer player, Entity npc, IDialogueNpc dialogueNpc);
    }

    /** An argument of a translatable text, computed for the player. */
    public static final class DialogueArg {
        private final Function<ServerPlayer, Object> value;

        private DialogueArg(Function<ServerPlayer, Object> value) {
            this.value = value;
        }

        public static DialogueArg playerName() {
            return new DialogueArg(player -> player == null ? "" : player.getName().getString());
        }

        public static DialogueArg of(Function<ServerPlayer, Object> value) {
            return new DialogueArg(value);
        }
    }
}
