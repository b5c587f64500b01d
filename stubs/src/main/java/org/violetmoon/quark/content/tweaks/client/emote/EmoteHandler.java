// Stand-in for Quark 4 (not available here): only the members this project calls.
package org.violetmoon.quark.content.tweaks.client.emote;

import java.util.Map;

public final class EmoteHandler {
    /** The known emotes by name; none here. */
    public static final Map<String, EmoteDescriptor> emoteMap = Map.of();

    private EmoteHandler() {}
}
