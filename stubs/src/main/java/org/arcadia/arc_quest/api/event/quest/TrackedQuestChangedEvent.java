// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.quest;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** The player's tracked quest changed (questId null when none), on the server or the client side. */
public class TrackedQuestChangedEvent extends Event {
    private final Player player;
    private final String questId;
    private final boolean serverSide;

    public TrackedQuestChangedEvent(Player player, String questId, boolean serverSide) {
        this.player = player;
        this.questId = questId;
        this.serverSide = serverSide;
    }

    public Player getPlayer() {
        return player;
    }

    public String getQuestId() {
        return questId;
    }

    public boolean isServerSide() {
        return serverSide;
    }
}
