// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.guide.api;

import net.minecraft.network.chat.Component;

/** A guide text. */
public final class GuideText {
    private final Component text;

    private GuideText(Component text) {
        this.text = text;
    }

    public static GuideText translatable(String key) {
        return new GuideText(Component.translatable(key));
    }

    public static GuideText component(Component text) {
        return new GuideText(text);
    }

    public Component resolve() {
        return text;
    }
}
