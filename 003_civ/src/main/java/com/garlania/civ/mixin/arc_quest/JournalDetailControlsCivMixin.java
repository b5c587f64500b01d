/*
 * Adds a "replay prologue" button to the quest journal's detail controls. The render hook runs
 * right after render calls shouldShowActiveBtns. It checks that the prologue quest is selected on
 * the ACTIVE tab with its first phase active, records the result in replayBtnShown, animates the
 * hover amount and draws the button. The mouseClicked hook reads that flag, repeats the quest and
 * tab checks against the screen's selected entry, and sends RetriggerProloguePacket to the server
 * when the click lands on the button. The click test relies on the flag left by the last render.
 * Both hooks compute the button rectangle separately, so a change to one must be copied to the
 * other.
 */
package com.garlania.civ.mixin.arc_quest;

import com.garlania.civ.network.RetriggerProloguePacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.client.hud.HudAnimUtil;
import org.arcadia.arc_quest.client.hud.quest.journal.JournalTypes;
import org.arcadia.arc_quest.client.hud.quest.journal.QuestJournalScreen;
import org.arcadia.arc_quest.client.hud.quest.journal.detail.JournalDetailControls;
import org.arcadia.arc_quest.client.hud.quest.journal.detail.JournalDetailPanel;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.api.QuestState;
import org.arcadia.arc_quest.quest.data.QuestRuntimeData;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = JournalDetailControls.class, remap = false)
public abstract class JournalDetailControlsCivMixin {

    @Shadow @Final private QuestJournalScreen screen;

    @Unique private static final String PROLOGUE_QUEST_ID = "incandescentveritycore:prologue";
    @Unique private static final String PROLOGUE_FIRST_PHASE = "prologue";
    /**
     * Eased hover amount from 0 to 1, carried across frames so the highlight fades in and out
     * instead of jumping.
     */
    @Unique private float replayBtnHover = 0;
    /**
     * Written by every render call and read by the click hook, so a click only counts if the
     * button was drawn on the last rendered frame.
     */
    @Unique private boolean replayBtnShown = false;

    @Inject(
            method = "render",
            at = @At(value = "INVOKE",
                    target = "Lorg/arcadia/arc_quest/client/hud/quest/journal/detail/JournalDetailControls;shouldShowActiveBtns(Lorg/arcadia/arc_quest/quest/data/QuestRuntimeData;)Z",
                    shift = At.Shift.AFTER)
    )
    private void renderReplayButton(GuiGraphics g, JournalTypes.QuestListEntry entry, QuestDefinition def,
                                     QuestRuntimeData runtime, int x, int y, int w, int h,
                                     int mx, int my, float dt, int activeTheme, CallbackInfo ci) {
        // Cleared before any early return so that every path that hides the button also disables
        // clicks.
        replayBtnShown = false;
        if (entry == null) return;
        if (!PROLOGUE_QUEST_ID.equals(entry.questId())) return;
        if (screen.getCurrentTab() != JournalTypes.Tab.ACTIVE || entry.state() != QuestState.ACTIVE) return;
        // A null runtime or an inactive "prologue" phase hides the button; the click hook does not
        // repeat this check and relies on the flag instead.
        if (runtime == null || !runtime.isPhaseActive(PROLOGUE_FIRST_PHASE)) return;
        replayBtnShown = true;

        int btnH = 20;
        // The button's bottom edge sits 32 above the panel's bottom. For example, y=10 and h=200
        // give btnY=158, so the button spans 158..178 vertically and x+8..x+148 horizontally.
        int btnY = y + h - btnH - 32;
        int btnW = 140;
        int btnX = x + 8;

        // Bounds are inclusive, so the edge pixels count as hovered, matching the click test
        // below.
        boolean hovered = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH;
        // Moves the hover amount toward 1 while hovered and toward 0 otherwise, at rate 8 scaled
        // by the frame delta dt.
        replayBtnHover = HudAnimUtil.step(replayBtnHover, hovered ? 1 : 0, 8, dt);

        // The label comes from a translation key resolved to a plain String, and the eased hover
        // value drives the highlight strength.
        JournalDetailPanel.drawCyberButton(g, screen, btnX, btnY, btnW, btnH,
                Component.translatable("dialogue.incandescentveritycore.replay_prologue").getString(),
                activeTheme, HudAnimUtil.easeOutCubic(replayBtnHover), hovered);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"))
    private void handleReplayClick(double mx, double my, int x, int y, int w, int h,
                                    CallbackInfoReturnable<Boolean> ci) {
        // mouseClicked receives no entry, so the selected entry is read from the screen, and the
        // index is range-checked before get() to avoid an out-of-bounds read.
        if (screen.getSelectedIndex() < 0 || screen.getSelectedIndex() >= screen.getCurrentEntries().size()) return;
        if (!replayBtnShown) return;
        JournalTypes.QuestListEntry entry = screen.getCurrentEntries().get(screen.getSelectedIndex());
        if (entry == null) return;
        if (!PROLOGUE_QUEST_ID.equals(entry.questId())) return;
        if (screen.getCurrentTab() != JournalTypes.Tab.ACTIVE || entry.state() != QuestState.ACTIVE) return;

        int btnH = 20;
        int btnY = y + h - btnH - 32;
        int btnW = 140;
        int btnX = x + 8;

        // The rectangle must match the one in render. The hook does not cancel, so the original
        // mouseClicked still runs after the packet is sent.
        if (mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH) {
            PacketDistributor.sendToServer(new RetriggerProloguePacket());
            screen.playClick();
        }
    }
}
