// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.network;

/** The dialogue shown on the client; none here. */
public final class ClientDialogueCache {
    public static final ClientDialogueCache INSTANCE = new ClientDialogueCache();

    public DialogueSessionData getCurrentSession() {
        return null;
    }

    public static final class DialogueSessionData {
        public String treeId;
        public String nodeId;
        public int entityId;
    }
}
