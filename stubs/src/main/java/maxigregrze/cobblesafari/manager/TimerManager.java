// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.manager;

import maxigregrze.cobblesafari.data.PlayerTimerData;

import net.minecraft.server.level.ServerPlayer;

public final class TimerManager {
    private TimerManager() {}

    public static PlayerTimerData getOrCreateData(ServerPlayer player, String dimensionId) {
        return new PlayerTimerData(dimensionId);
    }

    public static void savePlayerData(ServerPlayer player, PlayerTimerData timer) {}
}
