/*
 * Picks the dialogue a story actor shows a player and handles the player's interaction with that
 * actor. getDialogueId switches over every StoryDialogueActorRole, asking the matching quest setup
 * class for an ID. For most gym leaders, a daily-commission dialogue takes priority over the
 * chapter dialogue, and legendary or chapter-10 dialogue comes first where it is checked.
 * handleInteraction uses the actor's own dialogue ID. When that ID is null, it queues a battle for
 * two roles, and otherwise starts dialogue if the actor allows it.
 */
package com.garlania.civ.quest.dialogue;

import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;
import com.garlania.civ.entity.StoryDialogueActorRole;
import com.garlania.civ.quest.chapter1.CIVChapter1Setup;
import com.garlania.civ.quest.chapter10.CIVEliteFourChapterSetup;
import com.garlania.civ.quest.chapter2.CIVRockGymChapterSetup;
import com.garlania.civ.quest.chapter3.CIVGrassGymChapterSetup;
import com.garlania.civ.quest.chapter4.CIVGhostGymChapterSetup;
import com.garlania.civ.quest.chapter5.CIVIceGymChapterSetup;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;
import com.garlania.civ.quest.chapter9.CIVElectricGymChapterSetup;
import com.garlania.civ.quest.daily.CIVDailyCommissionSetup;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestSetup;
import com.garlania.civ.quest.prologue.CIVPrologueBattleHandler;
import com.garlania.civ.quest.prologue.CIVPrologueContinuationSetup;

import net.minecraft.server.level.ServerPlayer;

public final class CIVStoryDialogueActorRouter {
    private CIVStoryDialogueActorRouter() {
    }

    public static String getDialogueId(ServerPlayer player, StoryDialogueActorRole role) {
        // This switch expression has no default, so adding a role to the enum without a case here
        // stops compilation.
        return switch (role) {
            case PROLOGUE_XIAO_3 -> CIVPrologueContinuationSetup.getXiaoYao3DialogueId(player);
            case CHAPTER_1_SHADOW_GRUNT -> CIVChapter1Setup.getShadowGruntDialogueId(player);
            // Legendary quest dialogue comes first, then daily commission, then the rock gym
            // chapter. The first non-null ID wins.
            case ROCK_LEADER -> {
                String legendary = CIVLegendaryQuestSetup.getSimonDialogueId(player);
                yield legendary != null ? legendary
                        : firstDailyOrChapter(CIVDailyCommissionSetup.getRockLeaderDialogueId(player),
                        CIVRockGymChapterSetup.getLeaderDialogueId(player));
            }
            case ROCK_XIAO_6 -> {
                // A chapter-10 research dialogue, when present, replaces the rock chapter's
                // dialogue for this role.
                String chapter10 = CIVEliteFourChapterSetup.getResearchXiaoDialogueId(player);
                yield chapter10 != null ? chapter10 : CIVRockGymChapterSetup.getXiaoYao6DialogueId(player);
            }
            case GRASS_LEADER -> firstDailyOrChapter(CIVDailyCommissionSetup.getGrassLeaderDialogueId(player),
                    CIVGrassGymChapterSetup.getLeaderDialogueId(player));
            case GHOST_CAVE_LEADER -> CIVGhostGymChapterSetup.getCaveLeaderDialogueId(player);
            // Both admin roles share one dialogue source.
            case GHOST_ADMIN_1, GHOST_ADMIN_2 -> CIVGhostGymChapterSetup.getShadowAdminDialogueId(player);
            case GHOST_GYM_LEADER -> firstDailyOrChapter(CIVDailyCommissionSetup.getGhostLeaderDialogueId(player),
                    CIVGhostGymChapterSetup.getGymLeaderDialogueId(player));
            case ICE_LEADER -> firstDailyOrChapter(CIVDailyCommissionSetup.getIceLeaderDialogueId(player),
                    CIVIceGymChapterSetup.getLeaderDialogueId(player));
            case GROUND_LEADER -> firstDailyOrChapter(CIVDailyCommissionSetup.getGroundLeaderDialogueId(player),
                    CIVGroundGymChapterSetup.getLeaderDialogueId(player));
            case FIRE_LEADER -> firstDailyOrChapter(CIVDailyCommissionSetup.getFireLeaderDialogueId(player),
                    CIVFireGymChapterSetup.getLeaderDialogueId(player));
            case DARK_LEADER -> firstDailyOrChapter(CIVDailyCommissionSetup.getDarkLeaderDialogueId(player),
                    CIVDarkGymChapterSetup.getLeaderDialogueId(player));
            case ELECTRIC_LEADER -> firstDailyOrChapter(CIVDailyCommissionSetup.getElectricLeaderDialogueId(player),
                    CIVElectricGymChapterSetup.getLeaderDialogueId(player));
            case ELECTRIC_XIAO_13 -> CIVElectricGymChapterSetup.getArenaXiaoDialogueId(player);
            case LOST_CASTLE_GRUNT -> CIVEliteFourChapterSetup.getLostCastleGruntDialogueId(player);
        };
    }

    /**
     * Null means the daily source has nothing for the player, so the chapter ID is used, which may
     * itself be null.
     */
    private static String firstDailyOrChapter(String dailyDialogue, String chapterDialogue) {
        return dailyDialogue != null ? dailyDialogue : chapterDialogue;
    }

    /**
     * Returns true on every path, including when the role is hidden and nothing happens.
     */
    public static boolean handleInteraction(ServerPlayer player, AbstractStoryDialogueActorEntity actor) {
        if (!actor.getRole().isVisibleTo(player)) {
            return true;
        }
        String dialogueId = actor.getDialogueId(player);
        // A null ID means there is no dialogue to show. For the prologue and chapter-1 roles, this
        // is when the interaction starts a queued battle instead.
        if (dialogueId == null) {
            if (actor.getRole() == StoryDialogueActorRole.PROLOGUE_XIAO_3) {
                CIVPrologueBattleHandler.queueXiaoYaoTrainerBattle(player, actor);
                return true;
            }
            if (actor.getRole() == StoryDialogueActorRole.CHAPTER_1_SHADOW_GRUNT) {
                CIVChapter1Setup.queueShadowBattle(player, actor);
                return true;
            }
            return true;
        }
        // Dialogue starts only when the actor permits it. The interaction still counts as handled
        // otherwise.
        if (actor.canDialogueWith(player)) {
            actor.startDialogueWith(player);
        }
        return true;
    }
}
