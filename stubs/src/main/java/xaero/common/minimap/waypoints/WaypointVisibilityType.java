// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.common.minimap.waypoints;

public enum WaypointVisibilityType { LOCAL, WORLD_MAP_LOCAL }
