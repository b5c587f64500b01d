// Stand-in for Xaero's Minimap 24 (not available here): only the members this project calls.
package xaero.hud.minimap.radar.state;

public class RadarList {
}
