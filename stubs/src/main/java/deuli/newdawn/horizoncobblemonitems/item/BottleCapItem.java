// Stand-in for Horizon Cobblemon Items (not available here): only the members this project calls.
package deuli.newdawn.horizoncobblemonitems.item;

public class BottleCapItem {
}
