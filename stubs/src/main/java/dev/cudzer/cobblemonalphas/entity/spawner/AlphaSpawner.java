// Stand-in for Cobblemon Alphas (not available here): only the members this project calls.
package dev.cudzer.cobblemonalphas.entity.spawner;

public class AlphaSpawner {
}
