// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.stats;

/** One counted statistic: a type and the thing counted. */
public record Stat<T>(StatType<T> type, T value) {
}
