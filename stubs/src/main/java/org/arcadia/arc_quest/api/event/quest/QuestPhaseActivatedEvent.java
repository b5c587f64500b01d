// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.quest;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** The quest moved from one phase (null at the start) to another. */
public class QuestPhaseActivatedEvent extends QuestEvent {
    private final String fromPhaseId;
    private final String toPhaseId;

    public QuestPhaseActivatedEvent(ServerPlayer player, ResourceLocation questId, String fromPhaseId, String toPhaseId) {
        super(player, questId);
        this.fromPhaseId = fromPhaseId;
        this.toPhaseId = toPhaseId;
    }

    public String getFromPhaseId() {
        return fromPhaseId;
    }

    public String getToPhaseId() {
        return toPhaseId;
    }
}
