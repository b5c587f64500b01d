// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client;

/** How far the frame being drawn is between two ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);

    float getRealtimeDeltaTicks();
}
