// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Finds registry entries by key. */
public interface HolderGetter<T> {
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);
}
