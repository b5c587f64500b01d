// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.api;

import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;

/** A condition on a player's quest data. */
@FunctionalInterface
public interface ICondition {
    boolean test(ArcQuestPlayer data);

    static ICondition flagSet(String flag) {
        return data -> data.hasFlag(flag);
    }

    default ICondition and(ICondition other) {
        return data -> test(data) && other.test(data);
    }
}
