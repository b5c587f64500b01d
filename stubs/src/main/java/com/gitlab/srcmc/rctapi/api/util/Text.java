// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.util;

import net.minecraft.network.chat.Component;

/** A text that renders to a component. */
public class Text {
    private final String key;

    private Text(String key) {
        this.key = key;
    }

    public static Text translatable(String key) { return new Text(key); }

    public Component getComponent() { return Component.translatable(key); }
}
