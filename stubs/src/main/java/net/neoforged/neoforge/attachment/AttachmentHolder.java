// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the attachments of one holder. They are saved by the id their type has in
 * {@link NeoForgeRegistries#ATTACHMENT_TYPES}; types without a serializer are not saved.
 */
public class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }

    @Override
    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }

    /** The serializable attachments, each under its type's id. */
    public CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        attachments.forEach((type, value) -> {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            Tag written = type.isSerializable() && id != null ? type.write(value, provider) : null;
            if (written != null) tag.put(id.toString(), written);
        });
        return tag;
    }

    /** Reads back what {@link #serializeAttachments} wrote; unknown ids are skipped. */
    public void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null && type.isSerializable()) attachments.put(type, type.read(this, tag.get(key), provider));
        }
    }

    /** On respawn after death: copies, through their serializers, the attachments whose type copies on death. */
    public void copyAttachmentsOnDeath(HolderLookup.Provider provider, AttachmentHolder dead) {
        dead.attachments.forEach((type, value) -> {
            Tag written = type.copiesOnDeath() ? type.write(value, provider) : null;
            if (written != null) attachments.put(type, type.read(this, written, provider));
        });
    }
}
