// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.ai.config;

public class RCTBattleAIConfig {
    public static class Builder {
        public Builder withItemBias(double itemBias) { return this; }

        public Builder withMaxSelectMargin(double maxSelectMargin) { return this; }

        public RCTBattleAIConfig build() { return new RCTBattleAIConfig(); }
    }
}
