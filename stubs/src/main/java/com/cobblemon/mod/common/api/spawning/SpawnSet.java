// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.spawning;

/** A file of spawn entries. */
public class SpawnSet {
}
