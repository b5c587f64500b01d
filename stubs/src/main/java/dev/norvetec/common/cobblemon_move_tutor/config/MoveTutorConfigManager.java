// Stand-in for Cobblemon Move Tutor (not available here): only the members this project calls.
package dev.norvetec.common.cobblemon_move_tutor.config;

public class MoveTutorConfigManager {
    public static MoveTutorConfigManager getCommonConfigManager() { return new MoveTutorConfigManager(); }

    public void saveConfig() {}
}
