// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.dungeon;

public class DungeonConfig {
    public String getId() { return ""; }

    public int getTimerDurationTicks() { return 0; }
}
