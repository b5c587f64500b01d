// Stand-in for Radical Cobblemon Trainers (not available here): only the members this project calls.
package com.gitlab.srcmc.rctmod.api;

import com.gitlab.srcmc.rctmod.api.service.TrainerManager;

import net.minecraft.world.entity.player.Player;

public class RCTMod {
    private static final RCTMod INSTANCE = new RCTMod();

    private final TrainerManager trainerManager = new TrainerManager();

    public static RCTMod getInstance() { return INSTANCE; }

    public TrainerManager getTrainerManager() { return trainerManager; }

    public boolean isInBattle(Player player) { return false; }
}
