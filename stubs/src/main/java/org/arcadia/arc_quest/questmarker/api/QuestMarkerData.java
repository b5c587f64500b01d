// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.questmarker.api;

/** A marker as shown to a player; questId and phaseId are null when unbound, followEntityId -1 for none. */
public class QuestMarkerData {
    private final String id;
    private final String questId;
    private final String phaseId;
    private final String dimension;
    private final double worldX;
    private final double worldY;
    private final double worldZ;
    private final int followEntityId;
    private final boolean active;

    public QuestMarkerData(String id, String questId, String phaseId, String dimension, double worldX, double worldY,
                           double worldZ, int followEntityId, boolean active) {
        this.id = id;
        this.questId = questId;
        this.phaseId = phaseId;
        this.dimension = dimension;
        this.worldX = worldX;
        this.worldY = worldY;
        this.worldZ = worldZ;
        this.followEntityId = followEntityId;
        this.active = active;
    }

    public String getId() { return id; }

    public boolean isActive() { return active; }

    public boolean hasQuestBinding() { return questId != null; }

    public String getQuestId() { return questId; }

    public boolean hasPhaseBinding() { return phaseId != null; }

    public String getPhaseId() { return phaseId; }

    public String getDimension() { return dimension; }

    public double getWorldX() { return worldX; }

    public double getWorldY() { return worldY; }

    public double getWorldZ() { return worldZ; }

    public boolean hasEntityBinding() { return followEntityId >= 0; }

    public int getFollowEntityId() { return followEntityId; }

    /** Where on a followed entity the marker sits. */
    public enum EntityAttachPoint { HEAD }
}
