// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.core;

/** A reference to a registry entry. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return () -> value; }
}
