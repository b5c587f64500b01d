// Stand-in for Cobblemon Raid Dens (not available here): only the members this project calls.
package com.necro.raid.dens.common.data.raid;

import com.cobblemon.mod.common.pokemon.Species;

public class RaidBoss {
    public RaidType getType() { return RaidType.NONE; }

    public RaidTier getTier() { return new RaidTier(); }

    public Species getDisplaySpecies() { return null; }
}
