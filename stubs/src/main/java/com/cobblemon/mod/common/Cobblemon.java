// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.starter.StarterHandler;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreManager;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PlayerInstancedDataStoreManager playerDataManager = new PlayerInstancedDataStoreManager();
    private final PokemonStoreManager storage = new PokemonStoreManager();
    private final StarterHandler starterHandler = new StarterHandler();

    private Cobblemon() {}

    public PlayerInstancedDataStoreManager getPlayerDataManager() { return playerDataManager; }

    public PokemonStoreManager getStorage() { return storage; }

    public StarterHandler getStarterHandler() { return starterHandler; }
}
