/*
 * Adds civ$abandonPhase to QuestRuntimeData through CIVQuestRuntimeDataAccess. The method removes
 * an active phase's id from every shadowed per-phase collection and marks the data dirty.
 */
package com.garlania.civ.mixin.arc_quest;

import com.garlania.civ.quest.CIVQuestRuntimeDataAccess;

import it.unimi.dsi.fastutil.objects.Object2ByteOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = QuestRuntimeData.class, remap = false)
public abstract class QuestRuntimeDataMixin implements CIVQuestRuntimeDataAccess {

    @Shadow @Final private ObjectOpenHashSet<String> activePhaseIds;
    @Shadow @Final private ObjectOpenHashSet<String> pendingManualAdvancePhaseIds;
    @Shadow @Final private Object2ObjectOpenHashMap<String, int[]> phaseProgress;
    @Shadow private boolean isDirty;
    @Shadow @Final private Object2ByteOpenHashMap<String> phaseCompletionCache;
    @Shadow @Final private Object2ByteOpenHashMap<String> enterConditionCache;

    @Override
    public boolean civ$abandonPhase(String phaseId) {
        // If the phase was not active, the method returns false and leaves pending, progress and
        // cache entries as they are.
        if (!activePhaseIds.remove(phaseId)) {
            return false;
        }
        pendingManualAdvancePhaseIds.remove(phaseId);
        phaseProgress.remove(phaseId);
        // Clears both cached results so that stale values are not reused if the phase is entered
        // again; removeByte is fastutil's primitive-valued removal.
        phaseCompletionCache.removeByte(phaseId);
        enterConditionCache.removeByte(phaseId);
        // Set only after an actual removal, so a no-op call never marks the data dirty.
        isDirty = true;
        return true;
    }
}
