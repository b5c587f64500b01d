// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud.dialogue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The dialogue screen; at scale 1 here. */
public class DialogueScreen extends Screen {
    public DialogueScreen() {
        super(Component.empty());
    }

    public float getUiScale() {
        return 1F;
    }

    public int getScaledWidth() {
        return width;
    }

    public int getScaledHeight() {
        return height;
    }
}
