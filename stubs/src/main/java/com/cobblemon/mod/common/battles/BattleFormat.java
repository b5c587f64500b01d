// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

public class BattleFormat {
    public int getAdjustLevel() { return 0; }
}
