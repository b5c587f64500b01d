/*
 * Carries a player's name and a compact text form of their Cobblemon party to the client, where
 * HallOfFameOverlay displays it. fromParty builds the packet on the server from the player's live
 * party storage.
 */
package com.garlania.civ.network;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.client.cinematic.HallOfFameOverlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HallOfFamePacket(String playerName, List<String> party) implements CustomPacketPayload {
    public static final Type<HallOfFamePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "hall_of_fame"));
    /**
     * The codec limits the party list to 6 strings, matching the cap that fromParty enforces; a
     * seventh entry would make encoding throw.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HallOfFamePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, HallOfFamePacket::playerName,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(6)), HallOfFamePacket::party,
                    HallOfFamePacket::new);

    public static HallOfFamePacket fromParty(ServerPlayer player) {
        List<String> encoded = new ArrayList<>(6);
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            String species = pokemon.getSpecies().getResourceIdentifier().toString();
            // Each entry is the species resource id, a tab, then the aspects joined by commas. For
            // example, species "ns:name" with aspects "a" and "b" becomes "ns:name\ta,b", and with
            // no aspects the entry ends right after the tab.
            encoded.add(species + "\t" + String.join(",", pokemon.getAspects()));
            // Stopping at six keeps the list within the codec's limit, even if the party iterator
            // yields more.
            if (encoded.size() == 6) {
                break;
            }
        }
        // List.copyOf hands the record an unmodifiable list, and that copy is what gets encoded.
        return new HallOfFamePacket(player.getGameProfile().getName(), List.copyOf(encoded));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(HallOfFamePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> HallOfFameOverlay.show(packet.playerName(), packet.party()));
    }
}
