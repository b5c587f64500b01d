// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.data;

import net.minecraft.world.entity.Entity;

import java.util.UUID;

/** Who an NPC is talking with; no NPC is ever talking here. */
public final class DialogueNpcStateManager {
    private DialogueNpcStateManager() {
    }

    public static State get(Entity npc) {
        return null;
    }

    public static void clear(Entity npc) {
    }

    public record State(UUID conversingPlayer) {
    }
}
