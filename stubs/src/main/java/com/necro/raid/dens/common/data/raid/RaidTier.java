// Stand-in for Cobblemon Raid Dens (not available here): only the members this project calls.
package com.necro.raid.dens.common.data.raid;

public class RaidTier {
    public String getStars() { return ""; }
}
