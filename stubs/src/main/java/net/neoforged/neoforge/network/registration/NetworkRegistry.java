// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The registered payload types with their codecs and handlers, for each direction. A payload is
 * delivered in this process: encoded through its codec, decoded again and handed to the handler.
 */
public final class NetworkRegistry {
    public enum Direction { TO_SERVER, TO_CLIENT }

    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                        IPayloadHandler<T> handler) {}

    private static final Map<Direction, Map<ResourceLocation, Entry<?>>> ENTRIES = new HashMap<>();

    private NetworkRegistry() {}

    public static <T extends CustomPacketPayload> void register(Direction direction, CustomPacketPayload.Type<T> type,
                                                                StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                IPayloadHandler<T> handler) {
        Map<ResourceLocation, Entry<?>> byId = ENTRIES.computeIfAbsent(direction, d -> new HashMap<>());
        if (byId.containsKey(type.id()) && byId.get(type.id()).handler != null && handler != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered " + direction);
        }
        if (handler != null || !byId.containsKey(type.id())) byId.put(type.id(), new Entry<>(codec, handler));
    }

    /** The ids of the payloads registered for one direction. */
    public static java.util.Set<ResourceLocation> registered(Direction direction) {
        return ENTRIES.getOrDefault(direction, Map.of()).keySet();
    }

    public static boolean isRegistered(Direction direction, ResourceLocation id) {
        return ENTRIES.getOrDefault(direction, Map.of()).containsKey(id);
    }

    /** Encodes and decodes the payload through its codec, then runs its handler for the given player. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(Direction direction, T payload, Player player) {
        Entry<T> entry = (Entry<T>) ENTRIES.getOrDefault(direction, Map.of()).get(payload.type().id());
        if (entry == null) {
            throw new IllegalStateException("Unknown payload " + payload.type().id() + " sent " + direction);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        entry.codec.encode(buffer, payload);
        T received = entry.codec.decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        }
        if (entry.handler == null) return;
        entry.handler.handle(received, new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
