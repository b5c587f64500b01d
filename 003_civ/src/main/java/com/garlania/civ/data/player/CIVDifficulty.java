package com.garlania.civ.data.player;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Story difficulty. The id is what CIVPlayerDataManager.difficulty stores.
 */
public enum CIVDifficulty {
    BABY,
    EASY,
    NORMAL,
    HARD;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("difficulty.incandescentveritycore." + id());
    }

    /**
     * Matches the id ignoring case; null, "" and unknown text give NORMAL.
     */
    public static CIVDifficulty parse(String id) {
        for (CIVDifficulty difficulty : values()) {
            if (difficulty.id().equalsIgnoreCase(id)) {
                return difficulty;
            }
        }
        return NORMAL;
    }
}
