// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.questmarker.api;

public final class MarkActivations {
    private MarkActivations() {
    }

    public static MarkActivation always() {
        return (player, data) -> true;
    }

    public static MarkActivation never() {
        return (player, data) -> false;
    }
}
