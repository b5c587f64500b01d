// Stand-in for Cobblemon Battle Tower (not available here): only the members this project calls.
package battle.tower.data;

import java.util.UUID;

public final class TowerDataManager {
    private TowerDataManager() {}

    public static PlayerData getPlayerData(UUID playerId) { return new PlayerData(); }

    public static class PlayerData {
        public int getHighestFloor() { return 0; }
    }
}
