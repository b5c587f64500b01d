/*
 * Answers quest tracking and activity checks from the per-player state that
 * ArcQuestPlayerManager.getOrCreate returns, creating that state when absent. canProgress and
 * isActive apply identical logic. Each method returns false for a null quest id.
 */
package com.garlania.civ.quest;

import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVQuestTracking {
    private CIVQuestTracking() {
    }

    public static boolean isTracked(ServerPlayer player, String questId) {
        return questId != null && questId.equals(ArcQuestPlayerManager.getOrCreate(player).getTrackedQuestId());
    }

    public static boolean canProgress(ServerPlayer player, String questId) {
        return player != null && questId != null && ArcQuestPlayerManager.getOrCreate(player).isQuestActive(questId);
    }

    public static boolean isActive(ServerPlayer player, String questId) {
        return player != null && questId != null && ArcQuestPlayerManager.getOrCreate(player).isQuestActive(questId);
    }
}
