// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.questmarker.api;

import net.minecraft.server.level.ServerPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;

/** When a quest marker switches on or off for a player. */
@FunctionalInterface
public interface MarkActivation {
    boolean test(ServerPlayer player, ArcQuestPlayer data);
}
