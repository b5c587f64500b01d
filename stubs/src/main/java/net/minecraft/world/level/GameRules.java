// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

import java.util.HashMap;
import java.util.Map;

/** The game rules of a server, by key. */
public class GameRules {
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>(true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>(false);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>(true);
    public static final Key<BooleanValue> RULE_DISABLE_RAIDS = new Key<>(false);

    private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends BooleanValue> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }

    public static final class Key<T> {
        private final boolean defaultValue;

        private Key(boolean defaultValue) { this.defaultValue = defaultValue; }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        /**
         * The server is ignored here; Minecraft's set also runs the rule's change callback with
         * it.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }
}
