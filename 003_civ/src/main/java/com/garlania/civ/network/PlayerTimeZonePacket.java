/*
 * The client reports its time zone id, and the server validates it, stores it for daily
 * commissions and then resyncs that player's commission state. The checks run in order: the sender
 * must be a server player, the id must be non-blank and at most 64 characters long, and ZoneId.of
 * must accept it. Any failed check drops the packet with no reply.
 */
package com.garlania.civ.network;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;

import java.time.DateTimeException;
import java.time.ZoneId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerTimeZonePacket(String zoneId) implements CustomPacketPayload {
    public static final Type<PlayerTimeZonePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "player_time_zone"));
    /**
     * This limit is checked after decoding. STRING_UTF8 on its own accepts far longer strings, up
     * to 32767 characters.
     */
    private static final int MAX_ZONE_ID_LENGTH = 64;

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerTimeZonePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PlayerTimeZonePacket::zoneId,
            PlayerTimeZonePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(PlayerTimeZonePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            String value = packet.zoneId();
            // A null, empty or whitespace-only value stops here. So does a 65-character string,
            // before it reaches the parser.
            if (value == null || value.isBlank() || value.length() > MAX_ZONE_ID_LENGTH) {
                return;
            }
            try {
                // The call is made only to validate the id: "Europe/Paris" passes, while
                // "Not/AZone" throws a DateTimeException subclass and ends the task. The stored
                // value is the original string, not the parsed ZoneId.
                ZoneId.of(value);
            } catch (DateTimeException exception) {
                return;
            }
            // The zone is stored before synchronizePlayer runs, so the resync already uses the new
            // zone.
            CIVPlayerDataManager.dailyCommissionTimeZone.put(player, value);
            CIVDailyCommissionSetup.synchronizePlayer(player);
        });
    }
}
