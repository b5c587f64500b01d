// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.battle;

public enum BattleFormat {
    GEN_9_SINGLES, GEN_9_DOUBLES, GEN_9_MULTI;

    public com.cobblemon.mod.common.battles.BattleFormat getCobblemonBattleFormat() {
        return new com.cobblemon.mod.common.battles.BattleFormat();
    }
}
