// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.quest;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class QuestProgressChangedEvent extends QuestEvent {
    private final int oldProgress;
    private final int newProgress;

    public QuestProgressChangedEvent(ServerPlayer player, ResourceLocation questId, int oldProgress, int newProgress) {
        super(player, questId);
        this.oldProgress = oldProgress;
        this.newProgress = newProgress;
    }

    public int getOldProgress() {
        return oldProgress;
    }

    public int getNewProgress() {
        return newProgress;
    }
}
