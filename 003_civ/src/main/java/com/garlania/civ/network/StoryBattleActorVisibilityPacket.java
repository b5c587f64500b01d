/*
 * Sends three lists of entity UUIDs to the client, which passes them to StoryTrainerUtils to set
 * which story actors are shown. A hand-written codec stores each list as a var-int count followed
 * by its UUIDs. The lists go in the order hidden dialogue actors, temporary battle actors, owned
 * battle actors. Both reading and writing enforce the 256-entry limit, so an oversized list fails
 * at whichever end meets it.
 */
package com.garlania.civ.network;

import com.garlania.civ.util.cobblemon.StoryTrainerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 剧情期间的实体显示状态，每组最多 256 个 UUID。
 */
public record StoryBattleActorVisibilityPacket(List<UUID> hiddenDialogueActors,
                                               List<UUID> temporaryBattleActors,
                                               List<UUID> ownedBattleActors) implements CustomPacketPayload {
    public static final Type<StoryBattleActorVisibilityPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "story_battle_actor_visibility"));

    /**
     * A custom codec is used so each list's length can be checked with a clear error message.
     * decode must read the lists in exactly the order encode writes them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StoryBattleActorVisibilityPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public StoryBattleActorVisibilityPacket decode(RegistryFriendlyByteBuf buffer) {
                    return new StoryBattleActorVisibilityPacket(
                            readUuidList(buffer),
                            readUuidList(buffer),
                            readUuidList(buffer)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, StoryBattleActorVisibilityPacket packet) {
                    writeUuidList(buffer, packet.hiddenDialogueActors());
                    writeUuidList(buffer, packet.temporaryBattleActors());
                    writeUuidList(buffer, packet.ownedBattleActors());
                }
            };

    /**
     * Reads one count-prefixed list and returns an unmodifiable copy of it.
     */
    private static List<UUID> readUuidList(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // The count is checked before any memory is set aside, so a negative or huge count from
        // the wire cannot force a large allocation. For example, a count of 300 throws here.
        if (size < 0 || size > 256) {
            throw new IllegalArgumentException("Invalid story actor UUID list size: " + size);
        }
        ArrayList<UUID> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(buffer.readUUID());
        }
        // Decoded lists are unmodifiable. The record has no compact constructor, so lists built on
        // the sending side are kept as they were passed in.
        return List.copyOf(values);
    }

    private static void writeUuidList(RegistryFriendlyByteBuf buffer, List<UUID> values) {
        // An oversized list throws on the sender, before any bytes are written, instead of failing
        // later on the client.
        if (values.size() > 256) {
            throw new IllegalArgumentException("Too many story actor UUIDs: " + values.size());
        }
        buffer.writeVarInt(values.size());
        // Each UUID is written as two longs, 16 bytes. A full list of 256 therefore takes 4096
        // bytes plus a two-byte count.
        values.forEach(buffer::writeUUID);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Visibility is updated on the client main thread, with the three lists passed in the order
     * they were decoded.
     */
    public static void handleClient(StoryBattleActorVisibilityPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> StoryTrainerUtils.setClientBattleActorVisibility(
                packet.hiddenDialogueActors(),
                packet.temporaryBattleActors(),
                packet.ownedBattleActors()
        ));
    }
}
