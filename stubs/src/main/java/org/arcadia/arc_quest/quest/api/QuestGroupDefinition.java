// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A group of quests in the journal. */
public record QuestGroupDefinition(ResourceLocation id, Component displayName, int sortOrder, int color) {
    public ResourceLocation getId() {
        return id;
    }
}
