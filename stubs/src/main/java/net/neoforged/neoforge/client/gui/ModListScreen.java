// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lists the loaded mods. */
public class ModListScreen extends Screen {
    public ModListScreen(Screen parentScreen) { super(Component.translatable("fml.menu.mods.title")); }
}
