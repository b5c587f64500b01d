// Stand-in for Xaero's World Map 1.39 (not available here): only the members this project calls.
package xaero.map.mods.gui;

public class WaypointRenderer {
}
