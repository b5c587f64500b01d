// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.underground;

public class MiningSession {
    public boolean isComplete() { return false; }
}
