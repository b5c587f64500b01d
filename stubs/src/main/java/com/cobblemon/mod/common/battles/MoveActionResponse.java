// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

/** Use a move, maybe with a gimmick. */
public class MoveActionResponse extends ShowdownActionResponse {
    private String gimmickID;

    public MoveActionResponse(String gimmickID) { this.gimmickID = gimmickID; }

    public String getGimmickID() { return gimmickID; }
    public void setGimmickID(String gimmickID) { this.gimmickID = gimmickID; }
}
