// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.network.chat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * The game sends components as NBT through its component codec. This stub writes its own layout
 * and keeps only the key or text, arguments, colour, bold, italic and siblings, so its bytes
 * differ from the game's.
 */
public final class ComponentSerialization {
    private ComponentSerialization() {}

    /** A component with its translation key and arguments (or literal text), style and siblings. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private static void write(FriendlyByteBuf buffer, Component component) {
        MutableComponent c = component instanceof MutableComponent m ? m : Component.literal(component.getString());
        boolean translatable = c.getKey() != null;
        buffer.writeBoolean(translatable);
        buffer.writeUtf(translatable ? c.getKey() : c.getContents());
        if (translatable) {
            buffer.writeVarInt(c.getArgs().length);
            for (Object arg : c.getArgs()) {
                buffer.writeBoolean(arg instanceof Component);
                if (arg instanceof Component argument) write(buffer, argument);
                else buffer.writeUtf(String.valueOf(arg));
            }
        }
        Style style = c.getStyle();
        buffer.writeInt(style.color() == null ? -1 : style.color());
        buffer.writeBoolean(style.bold());
        buffer.writeBoolean(style.italic());
        buffer.writeVarInt(c.getSiblings().size());
        for (Component sibling : c.getSiblings()) write(buffer, sibling);
    }

    private static Component read(FriendlyByteBuf buffer) {
        boolean translatable = buffer.readBoolean();
        String text = buffer.readUtf();
        MutableComponent c;
        if (translatable) {
            Object[] args = new Object[buffer.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = buffer.readBoolean() ? read(buffer) : buffer.readUtf();
            c = Component.translatable(text, args);
        } else {
            c = Component.literal(text);
        }
        int color = buffer.readInt();
        c.setStyle(new Style(color == -1 ? null : color, buffer.readBoolean(), buffer.readBoolean()));
        for (int i = buffer.readVarInt(); i > 0; i--) c.append(read(buffer));
        return c;
    }
}
