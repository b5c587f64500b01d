// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreManager;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PlayerInstancedDataStoreManager playerDataManager = new PlayerInstancedDataStoreManager();
    private final PokemonStoreManager storage = new PokemonStoreManager();

    private Cobblemon() {}

    public PlayerInstancedDataStoreManager getPlayerDataManager() { return playerDataManager; }

    public PokemonStoreManager getStorage() { return storage; }
}
