// Stand-in for Radical Cobblemon Trainers (not available here): only the members this project calls.
package com.gitlab.srcmc.rctmod.api.service;

import com.gitlab.srcmc.rctmod.api.data.pack.TrainerMobData;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerBattleMemory;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerPlayerData;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Trainer and player data as RCT keeps it; fresh, empty records here, but the player's party as it is. */
public class TrainerManager {
    public TrainerMobData getData(TrainerMob trainer) { return new TrainerMobData(); }

    public TrainerMobData getData(String trainerId) { return new TrainerMobData(); }

    public TrainerPlayerData getData(Player player) { return new TrainerPlayerData(); }

    public TrainerBattleMemory getBattleMemory(TrainerMob trainer) { return new TrainerBattleMemory(); }

    public int getPlayerLevel(Player player) { return 0; }

    /** The player's party Pokémon that can fight (not fainted). */
    public int getActivePokemon(Player player) {
        int active = 0;
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty((ServerPlayer) player)) {
            if (!pokemon.isFainted()) active++;
        }
        return active;
    }
}
