// Stand-in for the library in com.garlania.cobblebashscreen (not available here): only the members this project calls.
package com.garlania.cobblebashscreen.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on NeoForge's bus when a player opens the training simulator. */
public abstract class TrainingSimulatorOpenEvent extends Event {
    private final ServerPlayer player;

    protected TrainingSimulatorOpenEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    /** Before the screen opens; cancelling keeps it closed. */
    public static class Pre extends TrainingSimulatorOpenEvent implements ICancellableEvent {
        public Pre(ServerPlayer player) {
            super(player);
        }
    }
}
