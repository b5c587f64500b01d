// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.network;

/** The client's copy of quest state; it tracks no quest on this side. */
public final class ClientQuestCache {
    public static final ClientQuestCache INSTANCE = new ClientQuestCache();

    public String getTrackedQuestId() {
        return null;
    }
}
