// Stand-in for Cobblemon Raid Dens (not available here): only the members this project calls.
package com.necro.raid.dens.common.data.raid;

/** A raid's tier, by its stars. */
public class RaidTier {
    private final String stars;

    public RaidTier(String stars) { this.stars = stars; }

    public String getStars() { return stars; }
}
