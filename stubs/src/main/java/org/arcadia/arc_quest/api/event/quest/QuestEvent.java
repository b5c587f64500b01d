// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.quest;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** A quest happening for a player. */
public abstract class QuestEvent extends Event {
    private final ServerPlayer player;
    private final ResourceLocation questId;

    protected QuestEvent(ServerPlayer player, ResourceLocation questId) {
        this.player = player;
        this.questId = questId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ResourceLocation getQuestId() {
        return questId;
    }
}
