/*
 * Wraps a progression change in before-and-after level cap reads and sends the client a packet
 * only when the cap rose, for example from 23 to 27.
 */
package com.garlania.civ.integration.rct;

import com.garlania.civ.network.LevelCapUnlockedPacket;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CIVLevelCapUnlockNotifier {

    private CIVLevelCapUnlockNotifier() {
    }

    public static void runUnlock(ServerPlayer player, Runnable progressionUpdate) {
        int previous = CIVLevelCapService.getLevelCap(player);
        progressionUpdate.run();
        int current = CIVLevelCapService.getLevelCap(player);
        if (current > previous) {
            PacketDistributor.sendToPlayer(player, new LevelCapUnlockedPacket(previous, current));
        }
    }
}
