// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.guide.registry;

import net.minecraft.resources.ResourceLocation;
import org.arcadia.arc_quest.guide.api.GuideDefinition;
import org.arcadia.arc_quest.guide.api.GuideGroupDefinition;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The registered guides by id, the guide groups, and which group each guide is in. */
public final class GuideRegistry {
    private static final Map<ResourceLocation, GuideDefinition> GUIDES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, GuideGroupDefinition> GROUPS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> GUIDE_GROUPS = new LinkedHashMap<>();

    private GuideRegistry() {
    }

    public static void register(GuideDefinition guide) {
        GUIDES.put(guide.getId(), guide);
    }

    public static GuideDefinition get(ResourceLocation id) {
        return GUIDES.get(id);
    }

    public static Collection<GuideDefinition> getAll() {
        return GUIDES.values();
    }

    public static void registerGroup(GuideGroupDefinition group) {
        GROUPS.put(group.id(), group);
    }

    public static void assignGuideToGroup(ResourceLocation guideId, ResourceLocation groupId) {
        GUIDE_GROUPS.put(guideId, groupId);
    }
}
