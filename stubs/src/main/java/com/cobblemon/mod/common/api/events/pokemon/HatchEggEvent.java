// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.api.events.pokemon;

import net.minecraft.server.level.ServerPlayer;

public final class HatchEggEvent {
    private HatchEggEvent() {}

    /** An egg hatched for a player. */
    public static class Post {
        private final ServerPlayer player;

        public Post(ServerPlayer player) { this.player = player; }

        public ServerPlayer getPlayer() { return player; }
    }
}
