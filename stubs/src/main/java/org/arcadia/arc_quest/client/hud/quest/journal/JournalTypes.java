// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud.quest.journal;

import org.arcadia.arc_quest.quest.api.QuestState;

public final class JournalTypes {
    private JournalTypes() {
    }

    public enum Tab { ACTIVE, COMPLETED, FAILED }

    public record QuestListEntry(String questId, QuestState state) {
    }
}
