// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.api.event.guide;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** The player finished reading a guide. */
public class GuideCompletedEvent extends Event {
    private final ServerPlayer player;
    private final ResourceLocation guideId;

    public GuideCompletedEvent(ServerPlayer player, ResourceLocation guideId) {
        this.player = player;
        this.guideId = guideId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ResourceLocation getGuideId() {
        return guideId;
    }
}
