// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** Chat text: a literal or a translation with arguments, followed by its siblings. */
public interface Component extends Message {
    /** This component's own text, without siblings. */
    String getContents();

    java.util.List<Component> getSiblings();

    Style getStyle();

    MutableComponent copy();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    /** The text as one line laid out for drawing. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() { return this::getString; }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    /** A key binding's name; shown as the translation of the binding's key. */
    static MutableComponent keybind(String name) { return translatable(name); }

    static MutableComponent empty() { return literal(""); }
}
