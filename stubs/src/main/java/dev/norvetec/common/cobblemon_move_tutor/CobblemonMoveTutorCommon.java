// Stand-in for Cobblemon Move Tutor (not available here): only the members this project calls.
package dev.norvetec.common.cobblemon_move_tutor;

import dev.norvetec.common.cobblemon_move_tutor.config.CommonConfig;

public final class CobblemonMoveTutorCommon {
    private CobblemonMoveTutorCommon() {}

    /** The loaded common config, or null before it is loaded. */
    public static CommonConfig getCommonConfig() { return null; }
}
