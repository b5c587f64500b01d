// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity's synced values by accessor, with what a client's copy of the entity is sent of them. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Map<EntityDataAccessor<?>, Object> values;
    private final Map<EntityDataAccessor<?>, Object> defaults;
    private final Set<EntityDataAccessor<?>> dirty = new HashSet<>();

    private SynchedEntityData(Map<EntityDataAccessor<?>, Object> values) {
        this.values = values;
        this.defaults = new HashMap<>(values);
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) { return (T) values.get(accessor); }

    /** Sets the value; a changed one is sent at the next tick. */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!Objects.equals(values.put(accessor, value), value)) dirty.add(accessor);
    }

    /** The values that differ from their defaults, as sent with the entity's spawn. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> sent = new ArrayList<>();
        values.forEach((accessor, value) -> {
            if (!Objects.equals(value, defaults.get(accessor))) sent.add(new DataValue<>(accessor.id(), value));
        });
        return sent;
    }

    /** The values changed since the last call, as sent each tick. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> sent = new ArrayList<>();
        for (EntityDataAccessor<?> accessor : dirty) sent.add(new DataValue<>(accessor.id(), values.get(accessor)));
        dirty.clear();
        return sent;
    }

    /** Takes the values sent for this entity's accessors. */
    public void assignValues(List<DataValue<?>> sent) {
        for (DataValue<?> value : sent) {
            for (EntityDataAccessor<?> accessor : values.keySet()) {
                if (accessor.id() == value.id()) values.put(accessor, value.value());
            }
        }
    }

    /** One synced value as sent: its accessor's id and the value. */
    public record DataValue<T>(int id, T value) {
    }

    /** Collects each accessor's default while an entity defines its synced data. */
    public static class Builder {
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(values); }
    }
}
