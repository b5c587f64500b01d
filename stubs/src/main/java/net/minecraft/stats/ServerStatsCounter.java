// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.stats;

/** A player's statistics; none are counted here. */
public class ServerStatsCounter {
    public int getValue(Stat<?> stat) { return 0; }
}
