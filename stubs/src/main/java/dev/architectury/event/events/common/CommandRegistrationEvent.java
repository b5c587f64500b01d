// Stand-in for Architectury API 13 on NeoForge (not available here): only the members this project calls; it hands on to the NeoForge stand-ins.
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public interface CommandRegistrationEvent {
    /** Fired from NeoForge's RegisterCommandsEvent. */
    Event<CommandRegistrationEvent> EVENT = Hooks.forward(EventFactory.createLoop(CommandRegistrationEvent.class));

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registry,
                  Commands.CommandSelection selection);

    final class Hooks {
        private Hooks() {}

        static Event<CommandRegistrationEvent> forward(Event<CommandRegistrationEvent> event) {
            NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e ->
                    event.invoker().register(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection()));
            return event;
        }
    }
}
