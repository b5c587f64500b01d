// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.storage.player;

import com.cobblemon.mod.common.api.pokedex.PokedexManager;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player data: kept in memory while the player is online, and saved as JSON (here in memory,
 * standing for the save folder). A player's data is read back from what was saved when it is next used.
 */
public class PlayerInstancedDataStoreManager {
    private final Map<UUID, GeneralPlayerData> loaded = new HashMap<>();
    private final Map<UUID, JsonObject> saved = new HashMap<>();
    private final Map<UUID, PokedexManager> pokedexes = new HashMap<>();

    public PlayerInstancedDataStoreManager() {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> loaded.remove(e.getEntity().getUUID()));
    }

    public GeneralPlayerData getGenericData(ServerPlayer player) { return getGenericData(player.getUUID()); }

    public GeneralPlayerData getGenericData(UUID uuid) {
        return loaded.computeIfAbsent(uuid, id -> saved.containsKey(id)
                ? GeneralPlayerData.fromJson(saved.get(id)) : new GeneralPlayerData(id));
    }

    public PokedexManager getPokedexData(ServerPlayer player) {
        return pokedexes.computeIfAbsent(player.getUUID(), id -> new PokedexManager());
    }

    public void saveSingle(InstancedPlayerData data, PlayerInstancedDataStoreType type) {
        if (data instanceof GeneralPlayerData general) saved.put(general.getUuid(), general.toJson());
    }
}
