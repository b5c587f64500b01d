package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.data.player.CIVPlayerDataManager.BoolData;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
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

    /**
     * Checks that the host's client draws the entity only while the player's flag is on; then discards
     * the entity and puts the flag back.
     */
    static void drawnOnlyWhileFlagIsOn(ExampleHost host, ServerPlayer player, BoolData flag, Entity entity) {
        boolean flagBefore = flag.get(player);
        try {
            flag.put(player, false);
            List<Entity> drawn = rendered(() -> host.tick(1));
            Entity seen = Minecraft.getInstance().level.getEntity(entity.getId());
            assertFalse(drawn.contains(seen));
            flag.put(player, true);
            assertTrue(rendered(() -> host.tick(1)).contains(seen));
        } finally {
            entity.discard();
            flag.put(player, flagBefore);
            host.tick(1);
        }
    }
}
