// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.guide.api;

/** What a guide text is shown in; always empty here. */
public final class GuideTextContext {
    private static final GuideTextContext EMPTY = new GuideTextContext();

    private GuideTextContext() {
    }

    public static GuideTextContext empty() {
        return EMPTY;
    }
}
