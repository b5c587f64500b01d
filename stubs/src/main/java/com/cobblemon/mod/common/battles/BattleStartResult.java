// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.battles;

/** What came of an attempt to start a battle; this base kind means it did not start. */
public class BattleStartResult {
}
