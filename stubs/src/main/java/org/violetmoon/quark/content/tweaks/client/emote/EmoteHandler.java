// Stand-in for Quark 4 (not available here): only the members this project calls.
package org.violetmoon.quark.content.tweaks.client.emote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EmoteHandler {
    /** How long each emote's timelines run here: two seconds of frames at 20 a second. */
    private static final int EMOTE_FRAMES = 40;

    /** The known emotes by name: the ones that this project's NPC expressions name, registered at load. */
    public static final Map<String, EmoteDescriptor> emoteMap = new HashMap<>();

    static {
        for (String name : List.of("wave", "cheer", "clap", "yes", "no", "think", "weep", "shrug", "facepalm", "point",
                "dance", "salute")) {
            emoteMap.put(name, new EmoteDescriptor(EMOTE_FRAMES));
        }
    }

    private EmoteHandler() {}
}
