/*
 * Finds the nearest living story dialogue actor with a given role around a player, or null when
 * none is in range.
 */
package com.garlania.civ.util;

import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.StoryDialogueActorRole;

import java.util.Comparator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

public final class StoryDialogueActorUtils {
    private StoryDialogueActorUtils() {}

    public static AbstractStoryDialogueActorEntity find(ServerPlayer player, StoryDialogueActorRole role, double radius) {
        // The box spans radius*2 on x and z but only radius in height, centred on the player's
        // feet; a radius of 8 gives 16×8×16, reaching 4 blocks up and down. The closest match is
        // chosen by squared distance.
        return player.serverLevel().getEntitiesOfClass(
                        AbstractStoryDialogueActorEntity.class,
                        AABB.ofSize(player.position(), radius * 2, radius, radius * 2),
                        actor -> actor.isAlive() && actor.getRole() == role)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }
}
