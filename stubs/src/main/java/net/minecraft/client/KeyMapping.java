// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** A named key binding in a category; counts presses until they are consumed. */
public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String getName() { return name; }
    public String getCategory() { return category; }

    /** The bound key's name: the character for letter and digit keys (GLFW codes are ASCII there), else its code. */
    public Component getTranslatedKeyMessage() {
        return Component.literal(Character.isLetterOrDigit(defaultKey) ? String.valueOf((char) defaultKey) : "key " + defaultKey);
    }

    /** Records one press of the key. */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
