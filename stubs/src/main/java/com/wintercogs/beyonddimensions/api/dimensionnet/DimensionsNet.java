// Stand-in for Beyond Dimensions (not available here): only the members this project calls.
package com.wintercogs.beyonddimensions.api.dimensionnet;

import net.minecraft.server.level.ServerPlayer;

/** A player's dimension storage network. */
public class DimensionsNet {
    /** The player's net, or null if it has none. */
    public static DimensionsNet getNetFromPlayer(ServerPlayer player) { return null; }

    public static DimensionsNet createNewNetForPlayer(ServerPlayer player) { return new DimensionsNet(); }
}
