// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class StyledTextUtil {
    private StyledTextUtil() {
    }

    /** The text as one line; it is not cut to maxWidth here. */
    public static FormattedCharSequence fitSingleLine(Font font, Component text, int maxWidth) {
        return text.getVisualOrderText();
    }
}
