// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

/** Changes to a set of data components. */
public final class DataComponentPatch {
    private DataComponentPatch() {}

    public static class Builder {
        private final Map<DataComponentType<?>, Object> values = new HashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            values.put(type, value);
            return this;
        }

        /** The values set so far. */
        public Map<DataComponentType<?>, Object> values() { return values; }
    }
}
