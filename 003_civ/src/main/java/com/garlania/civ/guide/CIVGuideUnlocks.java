/*
 * Turns short guide paths into full guide ids through CIVGameplayGuides.guideId and forwards
 * grants and unlock checks to the quest library. grant and grantAll ignore null or empty input,
 * drop duplicates while keeping first-seen order, and call one shared GuideUnlockService once for
 * each id. isUnlocked reads the player's quest data directly rather than going through the
 * service.
 */
package com.garlania.civ.guide;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.guide.runtime.GuideUnlockService;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVGuideUnlocks {
    /**
     * A single service instance is shared by every grant call.
     */
    private static final GuideUnlockService UNLOCK_SERVICE = new GuideUnlockService();

    private CIVGuideUnlocks() {}

    public static ResourceLocation id(String path) {
        return CIVGameplayGuides.guideId(path);
    }

    public static void grant(ServerPlayer player, String... guidePaths) {
        if (player == null || guidePaths == null || guidePaths.length == 0) {
            return;
        }

        // Blank paths are filtered out before they are mapped to ids; for example, grant(player,
        // "a", "a", " ") grants a only once.
        LinkedHashSet<ResourceLocation> guideIds = new LinkedHashSet<>(Arrays.stream(guidePaths)
                .filter(path -> path != null && !path.isBlank())
                .map(CIVGuideUnlocks::id)
                .toList());
        for (ResourceLocation guideId : guideIds) {
            UNLOCK_SERVICE.grant(player, guideId);
        }
    }

    public static void grantAll(ServerPlayer player, Collection<ResourceLocation> guideIds) {
        if (player == null || guideIds == null || guideIds.isEmpty()) {
            return;
        }
        for (ResourceLocation guideId : new LinkedHashSet<>(guideIds)) {
            // Null ids inside the collection are skipped rather than passed to the service.
            if (guideId == null) {
                continue;
            }
            UNLOCK_SERVICE.grant(player, guideId);
        }
    }

    public static boolean isUnlocked(ServerPlayer player, String guidePath) {
        // Returns false for a null player or path instead of reaching the quest data.
        return player != null
                && guidePath != null
                && ArcQuestPlayerManager.getOrCreate(player).isGuideUnlocked(id(guidePath));
    }
}
