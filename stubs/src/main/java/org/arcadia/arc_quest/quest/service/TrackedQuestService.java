// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.service;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import org.arcadia.arc_quest.api.event.quest.TrackedQuestChangedEvent;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

import java.util.Objects;

public final class TrackedQuestService {
    private TrackedQuestService() {
    }

    /**
     * Tracks an active quest (null stops tracking) and posts the server-side change; false if the
     * quest is not active or already tracked.
     */
    public static boolean setTrackedQuest(ServerPlayer player, String questId) {
        ArcQuestPlayer data = ArcQuestPlayerManager.getOrCreate(player);
        if (questId != null && !data.isQuestActive(questId) || Objects.equals(questId, data.getTrackedQuestId())) {
            return false;
        }
        data.setTrackedQuestId(questId);
        NeoForge.EVENT_BUS.post(new TrackedQuestChangedEvent(player, questId, true));
        return true;
    }
}
