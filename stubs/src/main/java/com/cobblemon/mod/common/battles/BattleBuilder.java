// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.server.level.ServerPlayer;

/** Starts battles; there is no battle engine here, so none starts. */
public final class BattleBuilder {
    public static final BattleBuilder INSTANCE = new BattleBuilder();

    private BattleBuilder() {}

    /** Player against a wild Pokémon. */
    public BattleStartResult pve(ServerPlayer player, PokemonEntity pokemon) { return new BattleStartResult(); }

    /** Player against an NPC. */
    public BattleStartResult pvn(ServerPlayer player, NPCEntity npc) { return new BattleStartResult(); }
}
