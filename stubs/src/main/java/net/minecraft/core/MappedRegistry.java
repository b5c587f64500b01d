// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** A registry kept in maps, in the order of registration. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** With a default id: get gives the entry under it for an id that is not registered. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public T add(ResourceKey<T> entryKey, T value) {
        // This stub never freezes, so entries can be added at any time, unlike Minecraft, which
        // rejects additions once a registry is frozen.
        if (byId.containsKey(entryKey.location()) && byId.get(entryKey.location()).isBound()) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        }
        Holder.Reference<T> holder = byId.computeIfAbsent(entryKey.location(), id -> new Holder.Reference<>(entryKey, null));
        holder.bindValue(value);
        byValue.put(value, holder);
        return value;
    }

    private T valueOf(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder != null && holder.isBound() ? holder.value() : null;
    }

    @Override
    public T get(ResourceLocation id) {
        T value = id == null ? null : valueOf(id);
        // A default id acts as in Minecraft's defaulted registry: a missing or null id falls back
        // to the default entry, if that entry is bound.
        return value != null || defaultId == null ? value : valueOf(defaultId);
    }

    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : valueOf(id)); }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultId;
    }

    @Override public boolean containsKey(ResourceLocation id) { return valueOf(id) != null; }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        for (Holder.Reference<T> holder : byId.values()) if (holder.isBound()) entries.put(holder.key(), holder.value());
        return entries.entrySet();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id)).filter(Holder.Reference::isBound);
    }

    /** The entry's holder; one not yet registered is bound when it is. */
    @Override
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> entryKey) {
        // This stub creates an unbound holder for a key that is not registered, where Minecraft's
        // lookup throws for a missing key.
        return byId.computeIfAbsent(entryKey.location(), id -> new Holder.Reference<>(entryKey, null));
    }

    @Override public Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) { return getHolderOrThrow(entryKey); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().filter(Holder.Reference::isBound).map(Holder.Reference::value).iterator();
    }
}
