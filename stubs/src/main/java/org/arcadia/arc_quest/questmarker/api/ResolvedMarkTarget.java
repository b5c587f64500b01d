// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.questmarker.api;

/** Where a resolved marker points: a position, and the entity it follows if any (entityId -1 for none). */
public record ResolvedMarkTarget(double x, double y, double z, String dimension, int entityId, String entityUuid,
                                 String label, QuestMarkerData.EntityAttachPoint attachPoint) {

    public static ResolvedMarkTarget position(double x, double y, double z, String dimension) {
        return new ResolvedMarkTarget(x, y, z, dimension, -1, "", "", QuestMarkerData.EntityAttachPoint.HEAD);
    }
}
