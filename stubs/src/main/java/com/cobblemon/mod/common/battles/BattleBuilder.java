// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.battles.actor.NPCBattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

/** Starts battles of a player's party against a side; see {@link BattleRegistry#start}. */
public final class BattleBuilder {
    public static final BattleBuilder INSTANCE = new BattleBuilder();

    private BattleBuilder() {}

    /** Player against a wild Pokémon. */
    public BattleStartResult pve(ServerPlayer player, PokemonEntity pokemon) {
        // Cobblemon returns an errored start when the player has no Pokémon fit to fight or the
        // wild Pokémon is already battling; this stub makes neither check and leaves refusal to
        // BattleRegistry.start.
        return BattleRegistry.start(new BattleSide(player(player)),
                new BattleSide(new PokemonBattleActor(new BattlePokemon(pokemon.getPokemon()), pokemon)));
    }

    /** Player against an NPC and its party. */
    public BattleStartResult pvn(ServerPlayer player, NPCEntity npc) {
        NPCPartyStore party = npc.getParty();
        return BattleRegistry.start(new BattleSide(player(player)),
                new BattleSide(new NPCBattleActor(npc, party == null ? new ArrayList<>() : team(party))));
    }

    private static PlayerBattleActor player(ServerPlayer player) {
        return new PlayerBattleActor(player, team(Cobblemon.INSTANCE.getStorage().getParty(player)));
    }

    private static List<BattlePokemon> team(Iterable<Pokemon> pokemon) {
        List<BattlePokemon> team = new ArrayList<>();
        pokemon.forEach(member -> team.add(new BattlePokemon(member)));
        return team;
    }
}
