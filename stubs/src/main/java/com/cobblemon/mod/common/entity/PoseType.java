// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.entity;

/** How a Pokémon is posed. */
public enum PoseType { STAND, WALK, SLEEP, PROFILE }
