package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.client.cinematic.HallOfFameOverlay;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.data.player.CIVPlayerDataManager.BoolData;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.network.StoryCameraPositionFocusPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.callback.JadeRayTraceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The client's frame after each tick, and Jade's plugin.
 */
class CIVClientFrameTest {
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();
    private final Minecraft minecraft = Minecraft.getInstance();

    @Test
    void aStoryCameraFocusTurnsDevsViewTowardItsPointOverTheNextTicks() {
        LocalPlayer view = minecraft.player;
        float yawBefore = view.getYRot();
        float pitchBefore = view.getXRot();
        try {
            view.setYRot(0.0F);
            view.setXRot(0.0F);
            Vec3 eye = view.getEyePosition();
            PacketDistributor.sendToPlayer(dev, new StoryCameraPositionFocusPacket(eye.x + 10, eye.y + 10, eye.z, 24));
            host.tick(12);
            assertTrue(view.getYRot() < -1.0F && view.getYRot() > -89.0F, "turning: " + view.getYRot());
            host.tick(12);
            assertEquals(-90.0F, view.getYRot(), 0.01F, "facing the point, east");
            assertEquals(-45.0F, view.getXRot(), 0.01F, "looking up at it");
        } finally {
            view.setYRot(yawBefore);
            view.setXRot(pitchBefore);
        }
    }

    @Test
    void theHallOfFameEffectTakesTheNextFramesHud() {
        List<Boolean> hudCancelled = new ArrayList<>();
        Consumer<RenderGuiEvent.Pre> watch = event -> hudCancelled.add(event.isCanceled());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiEvent.Pre.class, watch);
        HallOfFameOverlay.clear();
        try {
            host.tick(1);
            assertEquals(List.of(false), hudCancelled);
            host.run("civcore debug hall_of_fame_effect_test");
            hudCancelled.clear();
            host.tick(1);
            assertEquals(List.of(true), hudCancelled, "the overlay plays in the HUD's place");
        } finally {
            NeoForge.EVENT_BUS.unregister(watch);
            HallOfFameOverlay.clear();
        }
    }

    @Test
    void jadesKeptCallbackDropsAHiddenStoryNpcAndKeepsAShownOne() {
        ClientLevel level = minecraft.level;
        BoolData flag = CIVPlayerDataManager.displayProfGarlania1ResearchInstitute;
        boolean flagBefore = flag.get(dev);
        Entity professor = CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get().create(level);
        EntityAccessor lookedAt = () -> professor;
        level.addFreshEntity(professor);
        try {
            assertEquals(1, host.jade().rayTraceCallbacks().size());
            JadeRayTraceCallback callback = host.jade().rayTraceCallbacks().getFirst();
            flag.put(dev, false);
            host.tick(1);
            assertNull(callback.onRayTrace(new EntityHitResult(professor), lookedAt, lookedAt), "no tooltip for a hidden NPC");
            flag.put(dev, true);
            host.tick(1);
            assertSame(lookedAt, callback.onRayTrace(new EntityHitResult(professor), lookedAt, lookedAt));
        } finally {
            level.removeEntity(professor);
            flag.put(dev, flagBefore);
            host.tick(1);
        }
    }
}
