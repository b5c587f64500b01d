// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

import java.util.function.Supplier;

/** A kind of data attached to entities: its default value, its serializer and whether it survives death. */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final IAttachmentSerializer<?, T> serializer;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    T createDefault() { return defaultValue.get(); }

    boolean isSerializable() { return serializer != null; }

    boolean copiesOnDeath() { return copyOnDeath; }

    @SuppressWarnings("unchecked")
    Tag write(Object value, HolderLookup.Provider provider) { return serializer.write((T) value, provider); }

    @SuppressWarnings("unchecked")
    T read(IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider) {
        return ((IAttachmentSerializer<Tag, T>) serializer).read(holder, tag, provider);
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private IAttachmentSerializer<?, T> serializer;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> serialize(IAttachmentSerializer<?, T> serializer) {
            this.serializer = serializer;
            return this;
        }

        /** Copies the value to the new player on respawn after death; needs a serializer. */
        public Builder<T> copyOnDeath() {
            if (serializer == null) throw new IllegalStateException("copyOnDeath needs a serializer");
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
