/*
 * Filters the collection returned by QuestMarkerManager.all according to the quest HUD's tracked
 * quest and phase, and returns the result as a new list.
 */
package com.garlania.civ.mixin.arc_quest;

import java.util.Collection;

import org.arcadia.arc_quest.client.hud.QuestHudOverlay;
import org.arcadia.arc_quest.client.hud.questmarker.QuestMarkerManager;
import org.arcadia.arc_quest.questmarker.api.QuestMarkerData;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = QuestMarkerManager.class, remap = false)
public abstract class QuestMarkerManagerMixin {
    private static final String CHAPTER_ONE_QUEST_ID = "incandescentveritycore:chapter1_lapilaz_city";

    @Inject(method = "all", at = @At("RETURN"), cancellable = true)
    private void civ$onlyExposeTrackedQuestMarkers(CallbackInfoReturnable<Collection<QuestMarkerData>> cir) {
        String trackedQuestId = QuestHudOverlay.INSTANCE.getTrackedQuestId();
        String trackedPhaseId = QuestHudOverlay.INSTANCE.getTrackedPhaseId();
        // Quest-bound markers survive only for the tracked quest, so with no tracked id none
        // survive. For the chapter-one quest, phase-bound markers survive only if no phase is
        // tracked or their phase matches it. Unbound markers always pass. toList() returns an
        // unmodifiable list.
        cir.setReturnValue(cir.getReturnValue().stream()
                .filter(marker -> !marker.hasQuestBinding() || marker.getQuestId().equals(trackedQuestId))
                .filter(marker -> !CHAPTER_ONE_QUEST_ID.equals(marker.getQuestId())
                        || !marker.hasPhaseBinding()
                        || trackedPhaseId == null
                        || trackedPhaseId.equals(marker.getPhaseId()))
                .toList());
    }
}
