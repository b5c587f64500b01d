/*
 * Caches which entities in the client level are hidden from the local player, so per-entity checks
 * become a set lookup. refresh rebuilds the cache by asking StoryEntityVisibility.shouldHide about
 * every renderable entity except the player. The snapshot is volatile and replaced whole, so a
 * reader always sees a level and a set that were built together.
 */
package com.garlania.civ.client;

import com.garlania.civ.util.StoryEntityVisibility;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

public final class ClientStoryEntityVisibility {
    private static final Snapshot EMPTY = new Snapshot(null, Set.of());
    private static volatile Snapshot snapshot = EMPTY;

    private ClientStoryEntityVisibility() {
    }

    public static void refresh(ClientLevel level, LocalPlayer player) {
        // A missing player or level, or a player in a different level, clears the cache so nothing
        // is hidden.
        if (level == null || player == null || player.level() != level) {
            snapshot = EMPTY;
            return;
        }
        // An identity-based set compares entities by reference, not by equals.
        Set<Entity> hidden = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == player) {
                continue;
            }
            if (StoryEntityVisibility.shouldHide(entity, player)) {
                hidden.add(entity);
            }
        }
        snapshot = new Snapshot(level, hidden);
    }

    public static boolean shouldHide(Entity entity) {
        Snapshot current = snapshot;
        // The level check makes a snapshot left over from a previous level return false.
        return entity.level() == current.level() && current.hiddenEntities().contains(entity);
    }

    private record Snapshot(ClientLevel level, Set<Entity> hiddenEntities) {
    }
}
