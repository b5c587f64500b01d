// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.permission;

/** Vanilla permission levels 0 to 4. */
public enum PermissionLevel {
    NONE(0), CHEAT_COMMANDS_AND_COMMAND_BLOCKS(2);

    private final int numericalValue;

    PermissionLevel(int numericalValue) { this.numericalValue = numericalValue; }

    public int getNumericalValue() { return numericalValue; }
}
