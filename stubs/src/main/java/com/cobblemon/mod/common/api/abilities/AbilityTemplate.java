// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.abilities;

/** An ability as data defines it. */
public record AbilityTemplate(String getName) {
}
