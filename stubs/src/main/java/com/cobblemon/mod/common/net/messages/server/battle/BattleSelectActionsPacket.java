// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.net.messages.server.battle;

import com.cobblemon.mod.common.battles.ShowdownActionResponse;

import java.util.List;

/** The actions a player chose in battle. */
public class BattleSelectActionsPacket {
    private final List<ShowdownActionResponse> showdownActionResponses;

    public BattleSelectActionsPacket(List<ShowdownActionResponse> showdownActionResponses) {
        this.showdownActionResponses = showdownActionResponses;
    }

    public List<ShowdownActionResponse> getShowdownActionResponses() { return showdownActionResponses; }
}
