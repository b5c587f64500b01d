// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.BiPredicate;

/** Whether a line or choice is shown to the player. */
public interface DialogueCondition {
    boolean test(ServerPlayer player, Entity npc);

    record CustomCondition(BiPredicate<ServerPlayer, Entity> predicate) implements DialogueCondition {
        public static CustomCondition create(BiPredicate<ServerPlayer, Entity> predicate) {
            return new CustomCondition(predicate);
        }

        @Override
        public boolean test(ServerPlayer player, Entity npc) {
            return predicate.test(player, npc);
        }
    }

    record Not(DialogueCondition condition) implements DialogueCondition {
        @Override
        public boolean test(ServerPlayer player, Entity npc) {
            return !condition.test(player, npc);
        }
    }
}
