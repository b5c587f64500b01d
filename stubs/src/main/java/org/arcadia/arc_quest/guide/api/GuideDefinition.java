// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.guide.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import java.util.List;

/** A guide as registered: its category, texts, icon and pages. */
public record GuideDefinition(ResourceLocation id, GuideCategory category, GuideText title, GuideText summary,
                              Item icon, int sortOrder, boolean unlockPopup, List<Page> pages) {

    public ResourceLocation getId() {
        return id;
    }

    public Component getTitle(ServerPlayer player, GuideTextContext context) {
        return title == null ? Component.literal(id.toString()) : title.resolve();
    }

    /** A page: its text, and an image (null for none) with its size. */
    public record Page(GuideText description, ResourceLocation image, int width, int height) {
    }
}
