// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.dungeon;

public class DungeonDimensionEntry {
    public boolean isAllowMultiplePayment() { return false; }
}
