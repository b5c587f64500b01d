package com.garlania.example;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** What the host's client frames draw. */
final class ClientFrames {
    private ClientFrames() {}

    /** The living entities that the frames drawn while the action runs render. */
    @SuppressWarnings("rawtypes")
    static List<Entity> rendered(Runnable action) {
        List<Entity> rendered = new ArrayList<>();
        Consumer<RenderLivingEvent.Post> watch = event -> rendered.add(event.getEntity());
        NeoForge.EVENT_BUS.addListener(RenderLivingEvent.Post.class, watch);
        try {
            action.run();
        } finally {
            NeoForge.EVENT_BUS.unregister(watch);
        }
        return rendered;
    }
}
