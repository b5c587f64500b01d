// Stand-in for Xaero's World Map 1.39 (not available here): only the members this project calls.
package xaero.map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import xaero.map.controls.ControlsRegister;

/** The world map of the client's world: there is one while the client is in a world. */
public class WorldMapSession {
    private static final WorldMapSession SESSION = new WorldMapSession();

    private final ControlsHandler controlsHandler = new ControlsHandler();

    /** The running world map session, or null when the client is in no world. */
    public static WorldMapSession getCurrentSession() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null || minecraft.player == null ? null : SESSION;
    }

    public boolean isUsable() { return getCurrentSession() == this; }

    public ControlsHandler getControlsHandler() { return controlsHandler; }

    /** Answers the map's keys: the open-map key opens the map's screen. */
    public static class ControlsHandler {
        public void keyDown(KeyMapping key, boolean tickEnd, boolean repeat) {
            if (key == ControlsRegister.keyOpenMap) Minecraft.getInstance().setScreen(new MapScreen());
        }
    }

    /** The world map's screen; nothing is drawn. */
    public static class MapScreen extends Screen {
        public MapScreen() { super(Component.translatable("gui.xaero_open_map")); }
    }
}
