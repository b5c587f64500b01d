// Stand-in for the library in com.garlania.cobblebashscreen (not available here): only the members this project calls.
package com.garlania.cobblebashscreen.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Posted on NeoForge's bus when a gym or Elite Four challenge starts in the simulator. */
public abstract class TrainingSimulatorChallengeStartedEvent extends Event {
    private final ServerPlayer player;
    private final String gymId;
    private final boolean eliteFour;

    protected TrainingSimulatorChallengeStartedEvent(ServerPlayer player, String gymId, boolean eliteFour) {
        this.player = player;
        this.gymId = gymId;
        this.eliteFour = eliteFour;
    }

    public ServerPlayer getPlayer() { return player; }

    public String getGymId() { return gymId; }

    public boolean isEliteFour() { return eliteFour; }

    public static class Post extends TrainingSimulatorChallengeStartedEvent {
        public Post(ServerPlayer player, String gymId, boolean eliteFour) {
            super(player, gymId, eliteFour);
        }
    }
}
