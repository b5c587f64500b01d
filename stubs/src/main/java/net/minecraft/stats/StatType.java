// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.stats;

/** A kind of statistic kept per item, block or the like. */
public class StatType<T> {
    public Stat<T> get(T value) { return new Stat<>(this, value); }
}
