// Stand-in for MineChat (not available here): only the members this project calls.
package net.shelmarow.mine_chat.chat.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MineChatGlobeScreen extends Screen {
    public MineChatGlobeScreen() {
        super(Component.literal("MineChat"));
    }
}
