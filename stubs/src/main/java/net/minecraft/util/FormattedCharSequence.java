// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.util;

/** A line of text as it is laid out for drawing. */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
