// Stand-in for Radical Cobblemon Trainers (not available here): only the members this project calls.
package com.gitlab.srcmc.rctmod.world.entities;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A trainer mob of RCT. */
public abstract class TrainerMob extends PathfinderMob {
    protected TrainerMob(EntityType<? extends TrainerMob> type, Level level) {
        super(type, level);
    }

    public boolean canBattleAgainst(Entity opponent) { return false; }

    public void startBattleWith(Player player) {}

    public boolean isInBattle() { return false; }

    public boolean wasDefeatedBy(UUID playerId) { return false; }

    public boolean wasVictoriousAgainst(UUID playerId) { return false; }

    public long getCooldown() { return 0; }

    public String getTrainerId() { return ""; }
}
