/*
 * Raises a packet to every player tracking the chunk of a newly spawned raid den, carrying the
 * den's dimension id and block position.
 */
package com.garlania.civ.integration.cobblemonraiddens;

import com.necro.raid.dens.common.events.RaidEvents;
import com.garlania.civ.network.RaidDenDiscoveredPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends a packet to the players tracking the chunk whenever a raid den spawns. */
public final class CIVRaidDenWaypoints {
    /**
     * Guards register() so repeated calls add only one subscriber and each spawn sends one packet
     * per tracking player.
     */
    private static boolean registered;

    private CIVRaidDenWaypoints() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        RaidEvents.RAID_DEN_SPAWN.subscribe(event -> {
            BlockPos pos = event.getBlockPos();
            // The chunk is derived from the den position, so only clients that have that chunk
            // loaded receive it.
            PacketDistributor.sendToPlayersTrackingChunk(event.getLevel(), new ChunkPos(pos),
                    new RaidDenDiscoveredPacket(event.getLevel().dimension().location(), pos));
        });
    }
}
