/*
 * Decides whether a dialogue may open without a click, passing only when the target is alive in
 * the player's level, within radius, in line of sight, and roughly in front of the player
 * horizontally.
 */
package com.garlania.civ.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared visibility checks for dialogues that should open without clicking.
 */
public final class StoryDialogueTriggerUtils {
    /**
     * cos 70° ≈ 0.342, so a target passes when the horizontal angle between the look direction and
     * the target is at most 70° to either side.
     */
    private static final double MIN_HORIZONTAL_VIEW_DOT = Math.cos(Math.toRadians(70.0D));

    private StoryDialogueTriggerUtils() {
    }

    public static boolean canAutoTrigger(ServerPlayer player, Entity target, double radius) {
        if (target == null || !target.isAlive() || target.level() != player.level()) {
            return false;
        }
        // Squared values avoid a square root; a radius of 5 compares against 25.
        if (target.distanceToSqr(player) > radius * radius) {
            return false;
        }
        if (!player.hasLineOfSight(target)) {
            return false;
        }

        // The player should naturally be looking toward the NPC; small up/down differences do not matter.
        Vec3 toTarget = target.position().subtract(player.position());
        Vec3 horizontalToTarget = new Vec3(toTarget.x, 0.0D, toTarget.z);
        // A target straight above or below has no horizontal direction, so it is accepted.
        if (horizontalToTarget.lengthSqr() < 1.0E-6D) {
            return true;
        }

        Vec3 look = player.getViewVector(1.0F);
        Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
        // Looking straight up or down gives no horizontal heading, so the target is accepted.
        if (horizontalLook.lengthSqr() < 1.0E-6D) {
            return true;
        }
        // Vertical parts are dropped so pitch is ignored; with the target due east, looking
        // north-east gives a dot of about 0.707 and passes, while looking north gives 0 and fails.
        return horizontalLook.normalize().dot(horizontalToTarget.normalize()) >= MIN_HORIZONTAL_VIEW_DOT;
    }
}
