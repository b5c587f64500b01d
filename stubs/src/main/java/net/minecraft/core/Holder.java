// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A reference to a registry entry. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return () -> value; }

    /** An entry of a registry, known by its key; its value is bound once registered. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        void bindValue(T value) { this.value = value; }

        public boolean isBound() { return value != null; }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
