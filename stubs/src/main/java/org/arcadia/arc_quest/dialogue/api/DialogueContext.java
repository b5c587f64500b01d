// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.dialogue.api;

import java.util.HashMap;
import java.util.Map;

/** Named values a dialogue is started with. */
public class DialogueContext {
    private final Map<String, String> values = new HashMap<>();

    public DialogueContext put(String key, String value) {
        values.put(key, value);
        return this;
    }
}
