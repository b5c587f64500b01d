// Stand-in for Cobblemon Ultra Wormholes (not available here): only the members this project calls.
package ultra.wormholes.battle;

public class UltraBossInstance {
}
