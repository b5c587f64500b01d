// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.core.component;

/** The type of a value an item stack may carry; types are compared by identity. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
