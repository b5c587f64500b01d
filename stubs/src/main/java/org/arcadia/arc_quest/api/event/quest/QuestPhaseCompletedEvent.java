// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.quest;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class QuestPhaseCompletedEvent extends QuestEvent {
    private final String phaseId;

    public QuestPhaseCompletedEvent(ServerPlayer player, ResourceLocation questId, String phaseId) {
        super(player, questId);
        this.phaseId = phaseId;
    }

    public String getPhaseId() {
        return phaseId;
    }
}
