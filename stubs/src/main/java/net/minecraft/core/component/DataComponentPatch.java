// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.core.component;

/** Changes to a set of data components. */
public final class DataComponentPatch {
    private DataComponentPatch() {}

    public static class Builder {
        public <T> Builder set(DataComponentType<T> type, T value) { return this; }
    }
}
