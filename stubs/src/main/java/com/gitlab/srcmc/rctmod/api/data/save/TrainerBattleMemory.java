// Stand-in for Radical Cobblemon Trainers (not available here): only the members this project calls.
package com.gitlab.srcmc.rctmod.api.data.save;

import net.minecraft.world.entity.player.Player;

public class TrainerBattleMemory {
    public int getDefeatByCount(String trainerId, Player player) { return 0; }
}
