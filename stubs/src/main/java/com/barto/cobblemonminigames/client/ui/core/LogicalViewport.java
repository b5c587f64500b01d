// Stand-in for Cobblemon Minigames (not available here): only the members this project calls.
package com.barto.cobblemonminigames.client.ui.core;

public class LogicalViewport {
    public int toLogicalX(int x) { return x; }

    public int toLogicalY(int y) { return y; }
}
