// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.dungeon;

import java.util.Optional;

public final class PortalSpawnConfig {
    private PortalSpawnConfig() {}

    public static Optional<DungeonDimensionEntry> getDimensionConfig(String dimensionId) { return Optional.empty(); }
}
