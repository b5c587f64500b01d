/*
 * Forces full rain and 0.65 thunder on the client level while active. Before overriding, it saves
 * that level's own rain and thunder levels, and restores them when deactivated, when the level
 * changes, or when there is no level. tick() must run regularly to keep reapplying the override.
 * setActive(false) restores at once.
 */
package com.garlania.civ.client.quest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class LegendaryCrisisWeatherClient {

    private static boolean active;
    /**
     * True once previousRain and previousThunder hold a snapshot of savedLevel.
     */
    private static boolean saved;
    private static ClientLevel savedLevel;
    private static float previousRain;
    private static float previousThunder;

    private LegendaryCrisisWeatherClient() {}

    public static void setActive(boolean value) {
        active = value;
        if (!value) {
            restore();
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            restore();
            // Having no level also cancels the effect, so a later level starts with the override
            // off.
            active = false;
            return;
        }
        if (!active) {
            return;
        }

        // On a switch to another level, the old level gets its weather back before the new level's
        // values are snapshotted.
        if (saved && savedLevel != level) {
            restore();
        }
        // The snapshot is taken only once per level, so the forced values are never saved as the
        // "previous" ones.
        if (!saved) {
            previousRain = level.getRainLevel(1.0f);
            previousThunder = level.getThunderLevel(1.0f);
            savedLevel = level;
            saved = true;
        }

        // The override is reapplied on every tick while active.
        level.setRainLevel(1.0f);
        level.setThunderLevel(0.65f);
    }

    private static void restore() {
        // Restoring twice is harmless, because the first call clears saved.
        if (saved && savedLevel != null) {
            savedLevel.setRainLevel(previousRain);
            savedLevel.setThunderLevel(previousThunder);
        }
        saved = false;
        savedLevel = null;
    }
}
