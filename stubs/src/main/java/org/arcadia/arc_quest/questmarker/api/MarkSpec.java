// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.questmarker.api;

import java.util.Map;

/** A quest marker: its label, what it points at, when it shows and how it is drawn. */
public record MarkSpec(String label, MarkableObject target, MarkActivation activateWhen, MarkActivation deactivateWhen,
                       QuestMarkerType type, int minDistance, int maxDistance, int fadeDistance, boolean showDistance,
                       boolean alwaysVisible, Map<String, String> extra) {

    public static MarkSpec of(String label, MarkableObject target) {
        return new MarkSpec(label, target, MarkActivations.always(), MarkActivations.never(), QuestMarkerType.LOCATION,
                0, 256, 20, true, false, Map.of());
    }
}
