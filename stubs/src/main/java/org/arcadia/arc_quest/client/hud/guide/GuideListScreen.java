// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.hud.guide;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GuideListScreen extends Screen {
    public GuideListScreen() {
        super(Component.empty());
    }
}
