// Stand-in for the library in com.garlania.cobblebashscreen (not available here): only the members this project calls.
package com.garlania.cobblebashscreen.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Posted on NeoForge's bus when a simulated gym is cleared. */
public abstract class TrainingSimulatorGymClearedEvent extends Event {
    private final ServerPlayer player;

    protected TrainingSimulatorGymClearedEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public static class Post extends TrainingSimulatorGymClearedEvent {
        public Post(ServerPlayer player) {
            super(player);
        }
    }
}
