// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.util;

import java.util.Random;

/** The game's random numbers: java.util.Random. */
public class RandomSource extends Random {
    private RandomSource(long seed) { super(seed); }

    public static RandomSource create() { return new RandomSource(System.nanoTime()); }

    public static RandomSource create(long seed) { return new RandomSource(seed); }
}
