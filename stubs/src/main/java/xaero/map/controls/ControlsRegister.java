// Stand-in for Xaero's World Map 1.39 (not available here): only the members this project calls.
package xaero.map.controls;

import net.minecraft.client.KeyMapping;

public final class ControlsRegister {
    public static final KeyMapping keyOpenMap = new KeyMapping("gui.xaero_open_map", 77, "Xaero's World Map");

    private ControlsRegister() {}
}
