/*
 * Carries a destination number from client to server and teleports the sending player to one of
 * three story locations. The number travels as a var-int, and handleServer defers its work to the
 * server thread. There it refuses a player who is in a battle, checks that player's unlock flag
 * for the destination, and closes any open container before calling the matching teleport. An
 * unknown number fails the unlock check, so the player only sees the locked message.
 */
package com.garlania.civ.network;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StoryDimensionTeleportPacket(int destination) implements CustomPacketPayload {
    public static final int RESEARCH_INSTITUTE = 0;
    public static final int LAPILAZ_CITY = 1;
    public static final int GYMS = 2;
    public static final Type<StoryDimensionTeleportPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "story_dimension_teleport"));
    /**
     * Writes the single int field as a var-int and rebuilds the record through its constructor, so
     * the int constants above are the values sent over the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StoryDimensionTeleportPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            StoryDimensionTeleportPacket::destination,
            StoryDimensionTeleportPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(StoryDimensionTeleportPacket msg, IPayloadContext context) {
        // Defers the body to the main server thread, where player data and teleports are handled.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // The battle check runs before the unlock check, so a player in a battle gets only
                // the battle message, even for a locked destination.
                if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
                    player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.story_teleport.in_battle"), true);
                    return;
                }

                // The research institute is always open, and the other two read stored per-player
                // flags. Any other number, such as 5 or -1, counts as locked.
                boolean unlocked = switch (msg.destination()) {
                    case RESEARCH_INSTITUTE -> true;
                    case LAPILAZ_CITY -> CIVPlayerDataManager.canEnterLapilazCity.get(player);
                    case GYMS -> CIVPlayerDataManager.canEnterGyms.get(player);
                    default -> false;
                };
                if (!unlocked) {
                    player.sendSystemMessage(Component.translatable("dialogue.incandescentveritycore.teleport_anchor.locked_response"), true);
                    return;
                }

                // Closes whatever menu the player has open before the teleport runs.
                player.closeContainer();
                // There is no default branch because any other destination has already returned at
                // the unlock check.
                switch (msg.destination()) {
                    case RESEARCH_INSTITUTE -> WorldUtils.teleportToResearchInstitute(player);
                    case LAPILAZ_CITY -> WorldUtils.teleportToLapilazCity(player);
                    case GYMS -> WorldUtils.teleportToGyms(player);
                }
            }
        });
    }
}
