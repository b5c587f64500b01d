// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.guide.runtime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

/** Unlocks guides for a player. */
public class GuideUnlockService {
    /** True if the guide was newly unlocked. */
    public boolean grant(ServerPlayer player, ResourceLocation guideId) {
        return ArcQuestPlayerManager.getOrCreate(player).getUnlockedGuides().add(guideId);
    }
}
