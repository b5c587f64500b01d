// Stand-in for Beyond Dimensions (not available here): only the members this project calls.
package com.wintercogs.beyonddimensions.api.dimensionnet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** A player's dimension storage network; each player has at most one. */
public class DimensionsNet {
    private static final Map<UUID, DimensionsNet> NETS = new ConcurrentHashMap<>();

    /** The player's net, or null if it has none. */
    public static DimensionsNet getNetFromPlayer(ServerPlayer player) { return NETS.get(player.getUUID()); }

    /** A new net for the player, which becomes the player's net. */
    public static DimensionsNet createNewNetForPlayer(ServerPlayer player) {
        DimensionsNet net = new DimensionsNet();
        NETS.put(player.getUUID(), net);
        return net;
    }
}
