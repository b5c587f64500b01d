package com.garlania.civ.data.player;

import com.garlania.civ.integration.rct.CIVDifficultyService;

import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks whether every gym leader, elite and the champion was first beaten on HARD. The store is
 * CIVPlayerDataManager.allHardClearProgress: bit n marks milestone n as won once, bit 32 + n marks
 * that this first win was on HARD. Later wins change nothing.
 */
public final class CIVAllHardClearTracker {
    private static final int HARD_SHIFT = 32;

    private CIVAllHardClearTracker() {
    }

    public static void recordFirstVictory(ServerPlayer player, Milestone milestone) {
        long progress = CIVPlayerDataManager.allHardClearProgress.get(player);
        long wonBit = 1L << milestone.ordinal();
        if ((progress & wonBit) != 0) {
            return;
        }
        progress |= wonBit;
        if (CIVDifficultyService.isHard(player)) {
            progress |= wonBit << HARD_SHIFT;
        }
        CIVPlayerDataManager.allHardClearProgress.put(player, progress);
    }

    public static boolean isComplete(ServerPlayer player) {
        long allHard = ((1L << Milestone.values().length) - 1) << HARD_SHIFT;
        return (CIVPlayerDataManager.allHardClearProgress.get(player) & allHard) == allHard;
    }

    /**
     * The ordinal is the stored bit, so constants may only be appended.
     */
    public enum Milestone {
        ROCK_GYM,
        GRASS_GYM,
        GHOST_GYM,
        ICE_GYM,
        GROUND_GYM,
        FIRE_GYM,
        DARK_GYM,
        ELECTRIC_GYM,
        STEEL_ELITE,
        DRAGON_ELITE,
        PSYCHIC_ELITE,
        FLYING_ELITE,
        CHAMPION
    }
}
