package syvinia.minecraft.mod.cobbleeffortvr.pool;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;

/** Shared stat ordering and cap constants used by commands and server handling. */
public final class EvStats {

    /**
     * Index order shared by the allocate packet's statIndex, LANG_KEYS and the command stat names.
     * Reordering changes what every index means.
     */
    public static final Stat[] ORDER = {
            Stats.HP, Stats.ATTACK, Stats.DEFENCE,
            Stats.SPEED, Stats.SPECIAL_DEFENCE, Stats.SPECIAL_ATTACK
    };

    /** Cobblemon lang keys for each stat, parallel to {@link #ORDER}. */
    public static final String[] LANG_KEYS = {
            "cobblemon.ui.stats.hp", "cobblemon.ui.stats.atk", "cobblemon.ui.stats.def",
            "cobblemon.ui.stats.speed", "cobblemon.ui.stats.sp_def", "cobblemon.ui.stats.sp_atk"
    };

    /**
     * Cap per single stat and cap on the sum of all six stats.
     */
    public static final int MAX_STAT = 252;
    public static final int MAX_TOTAL = 510;

    private EvStats() {}
}
