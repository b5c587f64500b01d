/*
 * Moves the sending player between the overworld and the ultra space dimension through the
 * wormhole teleporter, with the work run on the server thread. The payload has no fields. Players
 * without the smartphone ultra space flag are ignored, and a player in a battle or in any third
 * dimension gets a message instead of a teleport. The result message is sent only when the
 * teleporter reports success.
 */
package com.garlania.civ.network;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.cobblemon.pokemon_ultra_space.world.USDimensions;
import com.garlania.cobblemon.pokemon_ultra_space.world.portal.USWormholeTeleporter;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UltraSpaceTeleportPacket() implements CustomPacketPayload {
    public static final ResourceKey<Level> ULTRA_SPACE = USDimensions.ULTRA_SPACE;
    public static final Type<UltraSpaceTeleportPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "ultra_space_teleport"));
    /**
     * The record has no fields, so the unit codec writes no bytes and always decodes to this one
     * shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UltraSpaceTeleportPacket> STREAM_CODEC = StreamCodec.unit(new UltraSpaceTeleportPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(UltraSpaceTeleportPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A player without the app flag is dropped silently and gets no message.
            if (context.player() instanceof ServerPlayer player && CIVPlayerDataManager.smartphoneUltraSpaceApp.get(player)) {
                if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
                    player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.ultra_space.teleport_in_battle"), true);
                    return;
                }
                ResourceKey<Level> current = player.level().dimension();
                ResourceKey<Level> destinationKey;
                // The direction comes from the current dimension. The overworld leads to ultra
                // space and ultra space leads back to the overworld; anywhere else, such as the
                // nether, gets the wrong-dimension message.
                if (Level.OVERWORLD.equals(current)) {
                    destinationKey = ULTRA_SPACE;
                } else if (ULTRA_SPACE.equals(current)) {
                    destinationKey = Level.OVERWORLD;
                } else {
                    player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.ultra_space.wrong_dimension"), true);
                    return;
                }
                // getLevel returns null when the server has no level for the key. The destination
                // is only checked here and is not passed on, since the teleporter receives the
                // player's current level.
                ServerLevel destination = player.server.getLevel(destinationKey);
                if (destination == null) {
                    player.sendSystemMessage(Component.translatable("msg.incandescentveritycore.ultra_space.dimension_missing"), true);
                    return;
                }
                // When teleport returns false nothing is sent. On success, the message key depends
                // on which way the player went.
                if (USWormholeTeleporter.teleport(player.serverLevel(), player)) {
                    player.sendSystemMessage(Component.translatable(destinationKey.equals(ULTRA_SPACE)
                            ? "msg.incandescentveritycore.ultra_space.entered"
                            : "msg.incandescentveritycore.ultra_space.returned"), true);
                }
            }
        });
    }
}
