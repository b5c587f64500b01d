// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.quest;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class QuestCompletedEvent extends QuestEvent {
    public QuestCompletedEvent(ServerPlayer player, ResourceLocation questId) {
        super(player, questId);
    }
}
