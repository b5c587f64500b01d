package com.garlania.civ.integration.beyonddimensions;

import com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet;

import net.minecraft.server.level.ServerPlayer;

/**
 * Gives each player a Beyond Dimensions net, the storage network that the smartphone's ender
 * action opens (EnderActionMixin).
 */
public final class CIVBeyondDimensions {
    private CIVBeyondDimensions() {
    }

    /**
     * Called at first join. A player who already owns or belongs to a net keeps it.
     */
    public static void addBeyondDimensionNet(ServerPlayer player) {
        if (DimensionsNet.getNetFromPlayer(player) == null) {
            DimensionsNet.createNewNetForPlayer(player);
        }
    }
}
