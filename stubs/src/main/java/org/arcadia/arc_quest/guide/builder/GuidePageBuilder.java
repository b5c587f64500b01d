// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.guide.builder;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.arcadia.arc_quest.guide.api.GuideDefinition;
import org.arcadia.arc_quest.guide.api.GuideText;

/** Builds one guide page. */
public final class GuidePageBuilder {
    private GuideText description;
    private ResourceLocation image;
    private int width;
    private int height;

    private GuidePageBuilder() {
    }

    public static GuidePageBuilder create() {
        return new GuidePageBuilder();
    }

    public GuidePageBuilder description(GuideText text) {
        this.description = text;
        return this;
    }

    public GuidePageBuilder description(Component text) {
        return description(GuideText.component(text));
    }

    /** No image on this page. */
    public GuidePageBuilder none() {
        this.image = null;
        return this;
    }

    public GuidePageBuilder image(ResourceLocation texture, int width, int height) {
        this.image = texture;
        this.width = width;
        this.height = height;
        return this;
    }

    GuideDefinition.Page build() {
        return new GuideDefinition.Page(description, image, width, height);
    }
}
