/*
 * Server-side Xiao Yao NPC whose dialogue depends on story progress across several chapters.
 * getDialogueId asks the dark, fire and ground gym chapter setups in that order and returns the
 * first non-null id. When all three return null, it falls back to the prologue final-lab phase.
 * Talking also needs the per-player display flag, and every 100 ticks the server may return the
 * NPC to its research-institute position.
 */
package com.garlania.civ.entity;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.quest.chapter6.CIVGroundGymChapterSetup;
import com.garlania.civ.quest.chapter7.CIVFireGymChapterSetup;
import com.garlania.civ.quest.chapter8.CIVDarkGymChapterSetup;
import com.garlania.civ.quest.prologue.CIVPrologueContinuationSetup;
import com.garlania.civ.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class XiaoYao4Entity extends CIVNPCEntity implements XiaoYaoNpc {
    private static final String TRANSLATION_KEY = "entity.incandescentveritycore.xiao_yao";

    public XiaoYao4Entity(EntityType<? extends XiaoYao4Entity> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    public Component getTypeName() {
        return Component.translatable(TRANSLATION_KEY);
    }

    @Override
    public String getDialogueId(ServerPlayer player) {
        // The latest chapter is asked first. If several chapters report a dialogue at once, the
        // dark-gym id wins over fire, and fire wins over ground.
        String darkChapterDialogue = CIVDarkGymChapterSetup.getXiaoYao4DialogueId(player);
        if (darkChapterDialogue != null) {
            return darkChapterDialogue;
        }

        String fireChapterDialogue = CIVFireGymChapterSetup.getXiaoYao4DialogueId(player);
        if (fireChapterDialogue != null) {
            return fireChapterDialogue;
        }

        String groundChapterDialogue = CIVGroundGymChapterSetup.getXiaoYao4DialogueId(player);
        if (groundChapterDialogue != null) {
            return groundChapterDialogue;
        }

        // This is the fallback used only when no gym chapter returned an id. It yields
        // xiaoyao4_final_lab during the talk_xiaoyao4 phase and null otherwise.
        return CIVPrologueContinuationSetup.isFinalLabPhaseActive(player, "talk_xiaoyao4")
                ? "incandescentveritycore:xiaoyao4_final_lab" : null;
    }

    @Override
    public void tick() {
        super.tick();
        // The target position is read only when all the cheap gates pass: server side, auto-reset
        // enabled and a tick count that is a multiple of 100.
        if (!this.level().isClientSide && shouldAutoResetPosition() && this.tickCount % 100 == 0) {
            BlockPos target = WorldUtils.xiaoYao4ResearchInstitute;
            if (needsPositionReset(target)) {
                resetPosition(target);
            }
        }
    }

    @Override
    public boolean canDialogueWith(Player player) {
        // Without the display flag for this placement, the player cannot talk to this NPC at all.
        return CIVPlayerDataManager.displayXiaoYao4ResearchInstitute.get(player) && super.canDialogueWith(player);
    }
}
