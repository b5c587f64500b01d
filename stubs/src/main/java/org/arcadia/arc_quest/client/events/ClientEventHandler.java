// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.client.events;

import net.minecraft.client.KeyMapping;

public final class ClientEventHandler {
    public static final KeyMapping KEY_OPEN_JOURNAL = new KeyMapping("key.arc_quest.open_journal", 74, "key.categories.arc_quest");

    private ClientEventHandler() {
    }
}
