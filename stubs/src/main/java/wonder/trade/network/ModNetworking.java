// Stand-in for Cobblemon Wonder Trade (not available here): only the members this project calls.
package wonder.trade.network;

import net.minecraft.server.level.ServerPlayer;

public final class ModNetworking {
    private ModNetworking() {}

    public static void openWonderTradeScreen(ServerPlayer player) {}
}
