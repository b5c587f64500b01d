// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.guide.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A guide category of the guide book; the last two values are not used here. */
public record GuideCategory(ResourceLocation id, Component title, int color, int sortOrder, boolean hidden,
                            Object icon) {
}
