// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud.quest.toast;

/** Quest toasts; none is shown here. */
public final class QuestToastManager {
    private QuestToastManager() {
    }

    /** How far other toasts are pushed down by quest toasts. */
    public static int getPushDownOffset() {
        return 0;
    }
}
