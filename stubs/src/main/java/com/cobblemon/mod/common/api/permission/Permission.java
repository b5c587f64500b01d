// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.permission;

/** A permission node and the vanilla permission level that stands in for it. */
public interface Permission {
    PermissionLevel getLevel();
}
