// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.underground.network;

import java.util.UUID;

public final class UndergroundPayloads {
    private UndergroundPayloads() {}

    public record MineActionPayload(UUID sessionId) {}
}
