// Stand-in for Xaero's World Map 1.39 (not available here): only the members this project calls.
package xaero.map;

import net.minecraft.client.KeyMapping;

public class WorldMapSession {
    /** The running world map session, or null. */
    public static WorldMapSession getCurrentSession() { return null; }

    public boolean isUsable() { return false; }

    public ControlsHandler getControlsHandler() { return new ControlsHandler(); }

    public static class ControlsHandler {
        public void keyDown(KeyMapping key, boolean tickEnd, boolean repeat) {}
    }
}
