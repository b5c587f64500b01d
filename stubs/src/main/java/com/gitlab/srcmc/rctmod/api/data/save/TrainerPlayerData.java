// Stand-in for Radical Cobblemon Trainers (not available here): only the members this project calls.
package com.gitlab.srcmc.rctmod.api.data.save;

import java.util.Set;

public class TrainerPlayerData {
    public Set<String> getDefeatedTrainerIds() { return Set.of(); }

    public Set<String> getCompletedSeries() { return Set.of(); }

    public String getCurrentSeries() { return ""; }

    public int getLevelCap() { return 0; }
}
