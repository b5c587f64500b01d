// Stand-in for Architectury API 13 on NeoForge (not available here): only the members this project calls; it hands on to the NeoForge stand-ins.
package dev.architectury.networking;

import dev.architectury.utils.Env;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Payload registration and sending, handed on to NeoForge's payload registry and distributor. */
public final class NetworkManager {
    private NetworkManager() {}

    public enum Side { S2C, C2S }

    public static Side s2c() { return Side.S2C; }

    public static Side c2s() { return Side.C2S; }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);

        Env getEnvironment();
    }

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        Env env = side == Side.C2S ? Env.SERVER : Env.CLIENT;
        NetworkRegistry.register(side == Side.C2S ? NetworkRegistry.Direction.TO_SERVER : NetworkRegistry.Direction.TO_CLIENT,
                type, codec, (payload, context) -> receiver.receive(payload, new PacketContext() {
                    @Override public Player getPlayer() { return context.player(); }
                    @Override public void queue(Runnable runnable) { context.enqueueWork(runnable); }
                    @Override public Env getEnvironment() { return env; }
                }));
    }

    public static <T extends CustomPacketPayload> void registerS2CPayloadType(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        NetworkRegistry.register(NetworkRegistry.Direction.TO_CLIENT, type, codec, null);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
