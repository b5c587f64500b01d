// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.underground;

import java.util.UUID;

public final class UndergroundMinigame {
    private UndergroundMinigame() {}

    /** The running session with this id, or null. */
    public static MiningSession getSession(UUID sessionId) { return null; }
}
