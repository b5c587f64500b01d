// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.guide.builder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import org.arcadia.arc_quest.guide.api.GuideCategory;
import org.arcadia.arc_quest.guide.api.GuideDefinition;
import org.arcadia.arc_quest.guide.api.GuideText;

import java.util.ArrayList;
import java.util.List;

/** Builds a guide definition; pages keep the order they are added in. */
public final class GuideBuilder {
    private final ResourceLocation id;
    private GuideCategory category;
    private GuideText title;
    private GuideText summary;
    private Item icon;
    private int sortOrder;
    private boolean unlockPopup;
    private final List<GuideDefinition.Page> pages = new ArrayList<>();

    private GuideBuilder(ResourceLocation id) {
        this.id = id;
    }

    public static GuideBuilder create(ResourceLocation id) {
        return new GuideBuilder(id);
    }

    public GuideBuilder category(GuideCategory category) {
        this.category = category;
        return this;
    }

    public GuideBuilder title(GuideText title) {
        this.title = title;
        return this;
    }

    public GuideBuilder summary(GuideText summary) {
        this.summary = summary;
        return this;
    }

    public GuideBuilder icon(Item icon) {
        this.icon = icon;
        return this;
    }

    public GuideBuilder sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public GuideBuilder unlockPopup() {
        this.unlockPopup = true;
        return this;
    }

    public GuideBuilder renderLargeIconOnIntro() {
        return this;
    }

    public GuideBuilder page(GuidePageBuilder page) {
        pages.add(page.build());
        return this;
    }

    public GuideDefinition build() {
        return new GuideDefinition(id, category, title, summary, icon, sortOrder, unlockPopup, List.copyOf(pages));
    }
}
