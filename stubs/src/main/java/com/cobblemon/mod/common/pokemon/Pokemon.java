// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import java.util.UUID;

/** One Pokémon: species, level, EVs and IVs, and the party it is in. */
public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species;
    private int level = 1;
    private String nickname;
    private final EVs evs = new EVs();
    private final EVs ivs = new EVs();
    private PlayerPartyStore store;

    public UUID getUuid() { return uuid; }
    public void setUuid(UUID uuid) { this.uuid = uuid; }
    public Species getSpecies() { return species; }
    public void setSpecies(Species species) { this.species = species; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public EVs getEvs() { return evs; }
    public EVs getIvs() { return ivs; }
    public void setNickname(String nickname) { this.nickname = nickname; }

    /** The nickname, or else the species' name. */
    public MutableComponent getDisplayName(boolean showTitle) {
        if (nickname != null) return Component.literal(nickname);
        return Component.literal(species == null ? "?" : species.getName());
    }

    /** The party that holds this Pokémon, set when it is added to one. */
    public void setStore(PlayerPartyStore store) { this.store = store; }

    public UUID getOwnerUUID() { return store == null ? null : store.getPlayerUUID(); }

    /** The owner, while the owner is online. */
    public ServerPlayer getOwnerPlayer() { return store == null ? null : store.getOnlinePlayer(); }
}
