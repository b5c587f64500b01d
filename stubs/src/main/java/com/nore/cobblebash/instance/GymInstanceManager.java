// Stand-in for CobbleBash (not available here): only the members this project calls.
package com.nore.cobblebash.instance;

import java.util.UUID;

public final class GymInstanceManager {
    private GymInstanceManager() {}

    /** The player's running gym instance, or null. */
    public static GymInstance getActive(UUID playerId) { return null; }
}
