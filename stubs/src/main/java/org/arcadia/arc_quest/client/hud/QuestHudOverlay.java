// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud;

/** The quest HUD; it tracks no quest on this side. */
public final class QuestHudOverlay {
    public static final QuestHudOverlay INSTANCE = new QuestHudOverlay();

    public String getTrackedQuestId() {
        return null;
    }

    public String getTrackedPhaseId() {
        return null;
    }
}
