// Stand-in for Cobblemon Raid Dens (not available here): only the members this project calls.
package com.necro.raid.dens.common.data.raid;

import com.cobblemon.mod.common.pokemon.Species;

/** A raid boss: its type, its tier and the species it shows. */
public class RaidBoss {
    private final RaidType type;
    private final RaidTier tier;
    private final Species displaySpecies;

    public RaidBoss(RaidType type, RaidTier tier, Species displaySpecies) {
        this.type = type;
        this.tier = tier;
        this.displaySpecies = displaySpecies;
    }

    public RaidType getType() { return type; }

    public RaidTier getTier() { return tier; }

    public Species getDisplaySpecies() { return displaySpecies; }
}
