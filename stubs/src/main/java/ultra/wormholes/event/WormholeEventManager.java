// Stand-in for Cobblemon Ultra Wormholes (not available here): only the members this project calls.
package ultra.wormholes.event;

import net.minecraft.server.level.ServerPlayer;

public final class WormholeEventManager {
    private WormholeEventManager() {}

    public static boolean hasActiveEvent() { return false; }

    public static void triggerNow(ServerPlayer player, String forcedSpecies) {}
}
