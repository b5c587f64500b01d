// Stand-in for Architectury API 13 on NeoForge (not available here): only the members this project calls; it hands on to the NeoForge stand-ins.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

public interface PlayerEvent {
    /** Fired from NeoForge's PlayerLoggedInEvent. */
    Event<PlayerJoin> PLAYER_JOIN = Hooks.forward(EventFactory.createLoop(PlayerJoin.class));

    interface PlayerJoin {
        void join(ServerPlayer player);
    }

    final class Hooks {
        private Hooks() {}

        static Event<PlayerJoin> forward(Event<PlayerJoin> event) {
            NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent.class, e -> {
                if (e.getEntity() instanceof ServerPlayer player) event.invoker().join(player);
            });
            return event;
        }
    }
}
