// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.guide.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A group of guides. */
public record GuideGroupDefinition(ResourceLocation id, Component title, int sortOrder, int color) {
}
