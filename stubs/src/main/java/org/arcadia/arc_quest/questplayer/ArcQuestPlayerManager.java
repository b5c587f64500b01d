// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.questplayer;

import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps each player's quest state, by UUID, for the life of the process. */
public final class ArcQuestPlayerManager {
    private static final Map<UUID, ArcQuestPlayer> PLAYERS = new ConcurrentHashMap<>();

    private ArcQuestPlayerManager() {
    }

    public static ArcQuestPlayer getOrCreate(ServerPlayer player) {
        return PLAYERS.computeIfAbsent(player.getUUID(), id -> new ArcQuestPlayer());
    }
}
