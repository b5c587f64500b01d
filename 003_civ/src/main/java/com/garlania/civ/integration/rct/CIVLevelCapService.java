/*
 * Computes the highest level a player's Pokemon may reach from story progress and difficulty, with
 * a config switch that lifts the cap to 100.
 */
package com.garlania.civ.integration.rct;

import com.garlania.civ.CIVConfig;
import com.garlania.civ.data.player.CIVPlayerDataManager;

import net.minecraft.world.entity.player.Player;

public final class CIVLevelCapService {

    public static final int MAX_LEVEL = 100;
    public static final int CHAMPION_CHALLENGE_CAP = 80;

    private CIVLevelCapService() {
    }

    public static int getLevelCap(Player player) {
        if (CIVConfig.isLevelCapDisabled()) return MAX_LEVEL;
        return getProgressionLevelCap(player);
    }

    /**
     * Level cap implied purely by which gyms/E4/league the player has beaten — independent of
     * the {@code disableLevelCap} config.
     */
    public static int getProgressionLevelCap(Player player) {
        if (CIVPlayerDataManager.defeatedLeagueChampion.get(player)) {
            return MAX_LEVEL;
        }

        // Checks run in progression order and each later reward overwrites base, so the last
        // milestone in this order wins; for example, having both the ice and ground rewards gives
        // 49.
        int base = 16;
        if (CIVPlayerDataManager.receivedRockGymRewards.get(player)) base = 23;
        if (CIVPlayerDataManager.receivedGrassGymRewards.get(player)) base = 27;
        if (CIVPlayerDataManager.receivedGhostGymRewards.get(player)) base = 36;
        if (CIVPlayerDataManager.receivedIceGymRewards.get(player)) base = 42;
        if (CIVPlayerDataManager.receivedGroundGymRewards.get(player)) base = 49;
        if (CIVPlayerDataManager.receivedFireGymRewards.get(player)) base = 57;
        if (CIVPlayerDataManager.receivedDarkGymRewards.get(player)) base = 63;
        if (CIVPlayerDataManager.receivedElectricGymRewards.get(player)) base = 75;
        if (CIVPlayerDataManager.defeatedEliteFour.get(player)) base = CHAMPION_CHALLENGE_CAP;

        // Difficulty adjusts the base: easy adds 5 (75 becomes 80), hard lowers only the ghost-gym
        // cap of 36 to 35, and baby removes the cap.
        return switch (CIVDifficultyService.get(player)) {
            case BABY -> MAX_LEVEL;
            case EASY -> Math.min(MAX_LEVEL, base + 5);
            case HARD -> base == 36 ? base - 1 : base;
            case NORMAL -> base;
        };
    }
}
