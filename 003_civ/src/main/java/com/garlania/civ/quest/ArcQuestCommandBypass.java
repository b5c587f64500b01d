package com.garlania.civ.quest;

import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;

/**
 * Marks the current thread as active while CIV accepts a quest on a player's behalf.
 */
public final class ArcQuestCommandBypass {
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private ArcQuestCommandBypass() {
    }

    public static boolean acceptQuest(ServerPlayer player, String questId) {
        // The flag holds only during this synchronous call on this thread. remove() in finally
        // clears it even if acceptQuest throws.
        ACTIVE.set(true);
        try {
            return QuestProgressHandler.acceptQuest(player, questId);
        } finally {
            ACTIVE.remove();
        }
    }

    /**
     * True only while acceptQuest above is running on the same thread.
     */
    public static boolean isActive() {
        return ACTIVE.get();
    }
}
