// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: keeps its value (up to the maximum length) and tells the responder of each change. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public String getValue() { return value; }

    public void setValue(String text) {
        String clipped = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (clipped.equals(value)) return;
        value = clipped;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /** Typed characters go at the end of the value. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!active || value.length() >= maxLength) return false;
        setValue(value + codePoint);
        return true;
    }

    public void setBordered(boolean bordered) {}
    public void setTextColor(int color) {}
    public void setTextColorUneditable(int color) {}
    public void setCanLoseFocus(boolean canLoseFocus) {}
    public void setHint(Component hint) {}
    public void setCursorPosition(int position) {}

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
