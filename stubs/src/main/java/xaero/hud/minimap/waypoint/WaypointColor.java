// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.hud.minimap.waypoint;

public enum WaypointColor {
    WHITE, GRAY, RED, DARK_RED, GOLD, YELLOW, LIME, AQUA, BLUE, PINK, PURPLE, DARK_PURPLE
}
