// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.permission;

/** Vanilla permission levels 0 to 4. */
public enum PermissionLevel {
    NONE, SPAWN_PROTECTION_BYPASS, CHEAT_COMMANDS_AND_COMMAND_BLOCKS, MULTIPLAYER_MANAGEMENT, ALL_COMMANDS;

    public int getNumericalValue() { return ordinal(); }
}
