// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.starter;

import net.minecraft.server.level.ServerPlayer;

/** Offers players their starter Pokémon; the choice screen is not here. */
public class StarterHandler {
    public void requestStarterChoice(ServerPlayer player) {}
}
