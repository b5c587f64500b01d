// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.storage.player;

import java.util.HashMap;
import java.util.Map;

/** Which class reads each extension name back from saved player data. */
public final class PlayerDataExtensionRegistry {
    public static final PlayerDataExtensionRegistry INSTANCE = new PlayerDataExtensionRegistry();

    private final Map<String, Class<? extends PlayerDataExtension>> extensions = new HashMap<>();

    private PlayerDataExtensionRegistry() {}

    public void register(String name, Class<? extends PlayerDataExtension> extension, boolean replace) {
        if (!replace && extensions.containsKey(name)) {
            throw new IllegalArgumentException("A player data extension named " + name + " is already registered");
        }
        extensions.put(name, extension);
    }

    public Class<? extends PlayerDataExtension> get(String name) { return extensions.get(name); }
}
