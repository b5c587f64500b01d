// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.attachment;

/** Something that carries data attachments, one value per attachment type. */
public interface IAttachmentHolder {
    /** The value, created from the type's default when there is none yet. */
    <T> T getData(AttachmentType<T> type);

    /** Sets the value; returns the previous one, or null. */
    <T> T setData(AttachmentType<T> type, T data);

    boolean hasData(AttachmentType<?> type);

    /** Removes the value; returns it, or null. */
    <T> T removeData(AttachmentType<T> type);
}
