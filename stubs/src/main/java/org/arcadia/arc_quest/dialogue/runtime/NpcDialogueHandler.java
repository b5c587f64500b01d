// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.runtime;

/** ArcQuest's listener for NPC interaction; it has no listeners here. */
public final class NpcDialogueHandler {
    private NpcDialogueHandler() {
    }
}
