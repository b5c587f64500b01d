/*
 * Picks the third professor's dialogue per player from a fixed priority: daily commission, tracked
 * or active quests, prologue phases, the grass report, the dark and fire chapter ids, then a fixed
 * fallback. getDialogueId calls getQuestDialogue, which reads the player's quest record and
 * returns the first matching chapter's answer. Talk needs the display flag plus the base checks.
 * On the server, tick returns the NPC to a fixed position on a 100-tick schedule.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.prologue.CIVPrologueContinuationSetup;
import com.garlania.civ.quest.prologue.CIVPrologueSetup;
import com.garlania.civ.quest.sidequest.CIVUltraBeastCollectionSideQuestSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public class ProfGarlania3Entity extends CIVNPCEntity {

    public ProfGarlania3Entity(EntityType<? extends ProfGarlania3Entity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable("entity.incandescentveritycore.prof_garlania");
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }
        // The same 100-tick check as the other professors, using this variant's position.
        if (shouldAutoResetPosition() && tickCount % 100 == 0 && needsPositionReset(WorldUtils.profGarlania3ResearchInstitute)) {
            resetPosition(WorldUtils.profGarlania3ResearchInstitute);
        }
    }

    @Override
    public boolean canDialogueWith(Player player) {
        return CIVPlayerDataManager.displayProfGarlania3ResearchInstitute.get(player) && super.canDialogueWith(player);
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // Daily commission dialogue outranks every story quest and phase.
        String dailyDialogue = CIVDailyCommissionSetup.getProfGarlania3DialogueId(player);
        if (dailyDialogue != null) {
            return dailyDialogue;
        }

        // A null here falls through to the phase checks below.
        String questDialogue = getQuestDialogue(player);
        if (questDialogue != null) {
            return questDialogue;
        }

        if (CIVPrologueSetup.isPhaseActive(player, "talk_doctor3")) {
            return "incandescentveritycore:doctor3_quest";
        }
        if (CIVPrologueContinuationSetup.isFinalLabPhaseActive(player, "talk_doctor3_final")) {
            return "incandescentveritycore:doctor3_pokedex";
        }
        if (CIVGrassGymChapterSetup.isPhaseActive(player, "report_badge")) {
            return CIVGrassGymChapterSetup.DOCTOR3_REPORT_DIALOGUE;
        }
        // Asked again even when getQuestDialogue skipped the dark chapter, since this setup may
        // give an id without that quest being tracked or active.
        String darkChapterDefault = CIVDarkGymChapterSetup.getDoctor3DialogueId(player);
        if (darkChapterDefault != null) {
            return darkChapterDefault;
        }
        String fireChapterDefault = CIVFireGymChapterSetup.getDoctor3DialogueId(player);
        if (fireChapterDefault != null) {
            return fireChapterDefault;
        }
        // Fallback when no earlier source gives an id.
        return "incandescentveritycore:doctor3_default";
    }

    private static String getQuestDialogue(ServerPlayer player) {
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        String trackedQuestId = quests.getTrackedQuestId();
        // The ultra beast side quest matches only when it is tracked, while the gym chapters below
        // also match when they are merely active.
        if (CIVUltraBeastCollectionSideQuestSetup.QUEST_ID.equals(trackedQuestId)) {
            return CIVUltraBeastCollectionSideQuestSetup.getDoctorDialogueId(player);
        }
        // Order is dark, fire, then ground, so an active dark chapter wins even when fire is
        // tracked. A matching branch returns its setup's id even if null, which ends this lookup
        // and lets getDialogueId go on.
        if (CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST.equals(trackedQuestId)
                || quests.isQuestActive(CIVDarkGymChapterSetup.DARK_GYM_CHAPTER_QUEST)) {
            return CIVDarkGymChapterSetup.getDoctor3DialogueId(player);
        }
        if (CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST.equals(trackedQuestId)
                || quests.isQuestActive(CIVFireGymChapterSetup.FIRE_GYM_CHAPTER_QUEST)) {
            return CIVFireGymChapterSetup.getDoctor3DialogueId(player);
        }
        if (CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST.equals(trackedQuestId)
                || quests.isQuestActive(CIVGroundGymChapterSetup.GROUND_GYM_CHAPTER_QUEST)) {
            return CIVGroundGymChapterSetup.getDoctor3DialogueId(player);
        }
        return null;
    }
}
