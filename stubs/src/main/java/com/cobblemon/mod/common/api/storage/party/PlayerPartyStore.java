// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

/** A player's party: six slots, any of them empty. */
public class PlayerPartyStore implements Iterable<Pokemon> {
    private final UUID playerUUID;
    private final MinecraftServer server;
    private final Pokemon[] slots = new Pokemon[6];

    public PlayerPartyStore(UUID playerUUID, MinecraftServer server) {
        this.playerUUID = playerUUID;
        this.server = server;
    }

    /** A party not tied to a running server. */
    public PlayerPartyStore(UUID playerUUID) { this(playerUUID, null); }

    public UUID getPlayerUUID() { return playerUUID; }

    public ServerPlayer getOnlinePlayer() { return server == null ? null : server.getPlayerList().getPlayer(playerUUID); }

    /** The Pokémon in a slot (0 to 5), or null. */
    public Pokemon get(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : null; }

    /** The Pokémon with this UUID, or null. */
    public Pokemon get(UUID uuid) {
        for (Pokemon pokemon : this) if (pokemon.getUuid().equals(uuid)) return pokemon;
        return null;
    }

    /**
     * Puts the Pokémon in the first empty slot; when the party is full it goes to the online
     * player's PC, and the answer is whether the PC took it.
     */
    public boolean add(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = pokemon;
                pokemon.setStore(this);
                return true;
            }
        }
        ServerPlayer player = getOnlinePlayer();
        return player != null && Cobblemon.INSTANCE.getStorage().getPC(player).add(pokemon);
    }

    /** Takes the Pokémon out of its slot; false when it is not in this party. */
    public boolean remove(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == pokemon) {
                slots[i] = null;
                pokemon.setStore(null);
                return true;
            }
        }
        return false;
    }

    /** Heals every Pokémon in the party. */
    public void heal() { forEach(Pokemon::heal); }

    public int occupied() { return (int) Arrays.stream(slots).filter(Objects::nonNull).count(); }

    @Override
    public Iterator<Pokemon> iterator() { return Arrays.stream(slots).filter(Objects::nonNull).iterator(); }
}
