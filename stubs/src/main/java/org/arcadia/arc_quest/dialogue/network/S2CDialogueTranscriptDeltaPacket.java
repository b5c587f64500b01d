// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.network;

public final class S2CDialogueTranscriptDeltaPacket {
    private S2CDialogueTranscriptDeltaPacket() {
    }

    public record Entry() {
    }
}
