// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.client.gui.battle;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The battle screen. */
public class BattleGUI extends Screen {
    public BattleGUI() { super(Component.translatable("cobblemon.ui.battle")); }
}
