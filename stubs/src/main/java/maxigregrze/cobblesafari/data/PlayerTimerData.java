// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.data;

/** A player's timer in one dungeon dimension. */
public class PlayerTimerData {
    private final String dimensionId;
    private int remainingTicks;

    public PlayerTimerData(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionId() { return dimensionId; }

    public int getRemainingTicks() { return remainingTicks; }

    public void setRemainingTicks(int remainingTicks) { this.remainingTicks = remainingTicks; }

    public void setActive(boolean active) {}

    public void setLastResetTimestamp(long timestamp) {}
}
