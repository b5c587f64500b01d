// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.storage.player;

/** A kind of per-player data, saved on its own. */
public record PlayerInstancedDataStoreType(String id) {
}
