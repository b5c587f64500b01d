// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft;

public final class Util {
    private Util() {}

    /** A monotonic clock in milliseconds. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
