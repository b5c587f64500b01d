// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.network;

/** Why a quest request was refused, or OK. */
public final class QuestRejectCodeDictionary {
    private QuestRejectCodeDictionary() {
    }

    public enum Code { OK, QUEST_NOT_FOUND, ALREADY_ACTIVE, ALREADY_COMPLETED, UNLOCK_CONDITION_NOT_MET, PHASE_NOT_ACTIVE }
}
