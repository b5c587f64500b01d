// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.net.serverhandling.battle;

public final class BattleSelectActionsHandler {
    private BattleSelectActionsHandler() {}
}
