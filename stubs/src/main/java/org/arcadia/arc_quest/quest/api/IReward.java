// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.api;

import net.minecraft.server.level.ServerPlayer;

/** A quest reward. */
public interface IReward {
    void grant(ServerPlayer player);
}
