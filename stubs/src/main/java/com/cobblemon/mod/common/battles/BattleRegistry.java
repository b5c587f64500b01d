// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import net.minecraft.server.level.ServerPlayer;

import java.util.UUID;

/** The running battles; none run here. */
public final class BattleRegistry {
    private BattleRegistry() {}

    public static PokemonBattle getBattle(UUID id) { return null; }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) { return null; }
}
