// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.storage.player;

import com.google.gson.JsonObject;

/** A mod's own data saved inside a player's general data, under its name. */
public interface PlayerDataExtension {
    Companion Companion = new Companion();

    String name();

    JsonObject serialize();

    PlayerDataExtension deserialize(JsonObject json);

    final class Companion {
        private Companion() {}

        /** The JSON key that holds an extension's name. */
        public String getNAME_KEY() { return "name"; }
    }
}
