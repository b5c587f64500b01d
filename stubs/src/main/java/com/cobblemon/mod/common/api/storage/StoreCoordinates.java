// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

/** Where a Pokémon is stored: the store and the position in it. */
public record StoreCoordinates(PlayerPartyStore getStore, PartyPosition getPosition) {
}
