// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.dungeon;

public final class DungeonDimensions {
    private DungeonDimensions() {}

    public static DungeonConfig getDungeonById(String id) { return null; }

    public static DungeonConfig getRandomDungeon() { return new DungeonConfig(); }
}
