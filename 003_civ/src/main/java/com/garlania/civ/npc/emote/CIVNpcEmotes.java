/*
 * Sends an NPC expression to one viewing player as a packet. For ANGRY it also spawns
 * angry-villager particles through the server level, so they are broadcast from the level rather
 * than sent only to the viewer. stop is play with STOP.
 */
package com.garlania.civ.npc.emote;

import com.garlania.civ.entity.CIVNPCEntity;
import com.garlania.civ.network.NpcEmotePacket;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CIVNpcEmotes {
    private CIVNpcEmotes() {
    }

    public static void play(ServerPlayer viewer, CIVNPCEntity npc, CIVNpcExpression expression) {
        // Returns without doing anything if any argument is null, the viewer has no connection, or
        // the NPC has been removed.
        if (viewer == null || viewer.connection == null || npc == null || expression == null || npc.isRemoved())
            return;
        PacketDistributor.sendToPlayer(viewer, NpcEmotePacket.of(npc, expression));
        if (expression == CIVNpcExpression.ANGRY && npc.level() instanceof ServerLevel level) {
            // Spawns 7 particles 0.25 above eye height, spread 0.35, 0.2 and 0.35 on the three
            // axes, at speed 0.02.
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER, npc.getX(), npc.getEyeY() + 0.25, npc.getZ(),
                    7, 0.35, 0.2, 0.35, 0.02);
        }
    }

    public static void stop(ServerPlayer viewer, CIVNPCEntity npc) {
        play(viewer, npc, CIVNpcExpression.STOP);
    }
}
