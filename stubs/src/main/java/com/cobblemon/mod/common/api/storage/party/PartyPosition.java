// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.storage.party;

/** A slot of a party. */
public record PartyPosition(int getSlot) {
}
