// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.battle;

public class BattleRules {
    public static class Builder {
        public Builder withMaxItemUses(int maxItemUses) { return this; }

        public Builder withHealPlayers(boolean healPlayers) { return this; }

        public Builder withAdjustPlayerLevels(boolean adjust) { return this; }

        public Builder withAdjustNPCLevels(boolean adjust) { return this; }

        public BattleRules build() { return new BattleRules(); }
    }
}
