// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class PortalSpawnManager {
    private PortalSpawnManager() {}

    /** The active portal with this id, or null. */
    public static Object getActivePortalById(String portalId) { return null; }

    public static void registerCreativePortal(ServerLevel level, BlockPos pos) {}
}
