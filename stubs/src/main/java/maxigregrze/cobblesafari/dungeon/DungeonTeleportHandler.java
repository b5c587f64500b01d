// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.dungeon;

public class DungeonTeleportHandler {
    public record DungeonPrepResult(boolean isReEntry, int timerTicks, String dimensionId) {}
}
