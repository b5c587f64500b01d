// Stand-in for Cobblemon Move Tutor (not available here): only the members this project calls.
package dev.norvetec.common.cobblemon_move_tutor.config;

public class CommonConfig {
    public CurrencyConfig currencyConfig;

    public static class CurrencyConfig {
        public String currencyType;
    }

    public static class TutorConfig {
        public boolean hideAlreadyKnownMoves;
    }
}
