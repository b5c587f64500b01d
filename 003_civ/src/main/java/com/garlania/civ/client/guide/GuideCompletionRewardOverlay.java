/*
 * Shows a centered, animated panel announcing a guide completion reward, one reward at a time,
 * with later rewards held in a first-in first-out queue. show either starts the entry animation at
 * once or enqueues the reward. render advances the animation from wall-clock time on each frame
 * and then draws the panel. requestDismiss switches to the exit animation, and when that finishes
 * advance pops the next queued reward. All state is static, and clear resets it entirely.
 */
package com.garlania.civ.client.guide;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.arcadia.arc_quest.client.hud.HudAnimUtil;
import org.arcadia.arc_quest.client.hud.HudRenderUtil;

public final class GuideCompletionRewardOverlay {
    /**
     * Durations in seconds, fed to advanceByDuration together with the per-frame elapsed time.
     */
    private static final float ENTER_DURATION_SECONDS = 0.28f;
    private static final float EXIT_DURATION_SECONDS = 0.20f;

    /**
     * Pending rewards only; the reward currently on screen lives in active and is not kept here.
     */
    private static final Deque<Reward> QUEUE = new ArrayDeque<>();

    private static Reward active;
    private static AnimationState animationState = AnimationState.ENTERING;
    /**
     * Runs from 0 towards 1 within the current state and is reset to 0 on each state change.
     */
    private static float animationProgress;
    /**
     * Zero means no reference time, so the next updateAnimation only records a timestamp and does
     * not advance.
     */
    private static long lastRenderNanos;

    private GuideCompletionRewardOverlay() {
    }

    public static void show(int completedCount, int amount, List<Component> guideTitles) {
        // List.copyOf takes a snapshot, so later changes to the caller's list do not alter a
        // queued reward; it also rejects null titles.
        Reward reward = new Reward(completedCount, amount, List.copyOf(guideTitles));
        if (active == null) {
            active = reward;
            beginEntry();
        } else {
            QUEUE.addLast(reward);
        }
    }

    public static boolean isActive() {
        return active != null;
    }

    public static void clear() {
        active = null;
        QUEUE.clear();
        animationProgress = 0.0f;
        animationState = AnimationState.ENTERING;
        lastRenderNanos = 0L;
    }

    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        if (active == null) {
            return;
        }

        // updateAnimation may finish the exit and advance into an empty queue, so active must be
        // checked again.
        updateAnimation();
        if (active == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int theme = 0xD85DCE;
        // Width is clamped to 220..340; for example, a 300-wide screen gives 272.
        int width = Math.min(340, Math.max(220, screenWidth - 28));
        int iconWidth = 32;
        int contentWidth = width - 32;
        // With screenHeight 240 and lineHeight 9, this gives 95 / 9 = 10 lines; it never drops
        // below 1.
        int maxEntryLines = Math.max(1, (screenHeight - 145) / font.lineHeight);
        EntryLayout entryLayout = buildEntryLayout(font, contentWidth, active.guideTitles(), maxEntryLines);
        List<FormattedCharSequence> entryLines = entryLayout.lines();
        // For example, 3 wrapped lines plus a "more" line at lineHeight 9 gives 17 + 36 = 53, so
        // the panel is 161 tall.
        int entriesHeight = active.guideTitles().isEmpty()
                ? 0
                : 13 + 4 + (entryLines.size() + (entryLayout.hiddenTitles() > 0 ? 1 : 0)) * font.lineHeight;
        int height = 108 + entriesHeight;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        float alpha = 1.0f;
        float scale = 1.0f;
        float translateY = 0.0f;
        // Entering fades alpha up, grows scale from 0.86 and slides up from 16 px below; exiting
        // fades out, shrinks by up to 8% and rises 12 px.
        if (animationState == AnimationState.ENTERING) {
            alpha = HudAnimUtil.easeOutCubic(animationProgress);
            scale = 0.86f + 0.14f * HudAnimUtil.easeOutBack(animationProgress);
            translateY = 16.0f * (1.0f - HudAnimUtil.easeOutCubic(animationProgress));
        } else if (animationState == AnimationState.EXITING) {
            alpha = 1.0f - HudAnimUtil.easeInCubic(animationProgress);
            scale = 1.0f - 0.08f * HudAnimUtil.easeInCubic(animationProgress);
            translateY = -12.0f * HudAnimUtil.easeInCubic(animationProgress);
        }
        int overlayAlpha = Math.round(255 * alpha);

        graphics.pose().pushPose();
        // Translating to the centre, scaling, then translating back makes the scale pivot on the
        // screen centre; the z of 4700 lifts the panel above other GUI layers.
        graphics.pose().translate(screenWidth / 2.0f, screenHeight / 2.0f + translateY, 4700.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.pose().translate(-screenWidth / 2.0f, -screenHeight / 2.0f, 0.0f);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        HudAnimUtil.drawFrame(
                graphics,
                x,
                y,
                width,
                height,
                HudAnimUtil.withAlpha(0x101318, Math.round(242 * alpha)),
                HudAnimUtil.withAlpha(0x58636F, Math.round(224 * alpha))
        );
        HudRenderUtil.drawCyberneticEdge(graphics, x, y, height, theme, overlayAlpha);

        int contentX = x + 16;
        int contentY = y + 13;
        int textX = contentX + iconWidth + 14;

        ItemStack icon = new ItemStack(Items.BOOK);
        // The shader colour carries the fade to the item icon and is restored afterwards so that
        // later rendering is not tinted.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
        graphics.pose().pushPose();
        graphics.pose().translate(contentX, contentY + 25, 0.0f);
        // Doubling the 16 px item fills the 32 px icon column.
        graphics.pose().scale(2.0f, 2.0f, 1.0f);
        graphics.renderItem(icon, 0, 0);
        graphics.pose().popPose();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        graphics.drawString(font, Component.translatable("gui.incandescentveritycore.guide_reward.title"), x + 16, y + 13, HudAnimUtil.withAlpha(theme, overlayAlpha), true);
        graphics.fill(x + 16, y + 28, x + width - 16, y + 29, HudAnimUtil.withAlpha(theme, Math.round(150 * alpha)));

        graphics.drawString(font, Component.translatable("gui.incandescentveritycore.guide_reward.count", active.completedCount()), textX, y + 41, HudAnimUtil.withAlpha(0xFFFFFF, overlayAlpha), true);
        graphics.drawString(font, Component.translatable("gui.incandescentveritycore.guide_reward.amount", active.amount()), textX, y + 59, HudAnimUtil.withAlpha(0xC6CDD5, overlayAlpha), false);

        if (!active.guideTitles().isEmpty()) {
            // Entry lines follow the header with a 6 px gap, in the order chosen by
            // buildEntryLayout.
            int entriesY = y + 78;
            graphics.drawString(font, Component.translatable("gui.incandescentveritycore.guide_reward.entries"), x + 16, entriesY, HudAnimUtil.withAlpha(theme, overlayAlpha), false);
            entriesY += font.lineHeight + 6;

            for (FormattedCharSequence entryLine : entryLines) {
                graphics.drawString(font, entryLine, x + 16, entriesY, HudAnimUtil.withAlpha(0xDDE3EA, overlayAlpha), false);
                entriesY += font.lineHeight;
            }
            // Reports how many titles were left out for lack of room.
            if (entryLayout.hiddenTitles() > 0) {
                graphics.drawString(
                        font,
                        Component.translatable("gui.incandescentveritycore.guide_reward.more", entryLayout.hiddenTitles()),
                        x + 16,
                        entriesY,
                        HudAnimUtil.withAlpha(0xAEB7C2, overlayAlpha),
                        false
                );
            }
        }

        Component dismissText = Component.translatable("gui.incandescentveritycore.guide_reward.dismiss");
        graphics.drawCenteredString(font, dismissText, x + width / 2, y + height - 20, HudAnimUtil.withAlpha(0xAEB7C2, overlayAlpha));

        RenderSystem.disableBlend();
        graphics.pose().popPose();
    }

    /**
     * Returns true only when this call starts the exit; calling it during ENTERING cuts the entry
     * short and restarts progress at 0.
     */
    public static boolean requestDismiss() {
        if (active == null || animationState == AnimationState.EXITING) {
            return false;
        }
        animationState = AnimationState.EXITING;
        animationProgress = 0.0f;
        return true;
    }

    /**
     * Called when the exit completes; it shows the next queued reward, or goes idle with the clock
     * reset.
     */
    private static void advance() {
        active = QUEUE.pollFirst();
        if (active == null) {
            animationProgress = 0.0f;
            lastRenderNanos = 0L;
        } else {
            beginEntry();
        }
    }

    /**
     * Stamping the current time makes the first frame measure elapsed time from show rather than
     * skipping a frame.
     */
    private static void beginEntry() {
        animationState = AnimationState.ENTERING;
        animationProgress = 0.0f;
        lastRenderNanos = System.nanoTime();
    }

    private static void updateAnimation() {
        long now = System.nanoTime();
        if (lastRenderNanos == 0L) {
            lastRenderNanos = now;
            return;
        }

        // Elapsed time is capped at 0.1 s, so a 2 s stall advances the animation by only 0.1 s and
        // the entry still spans at least 3 frames.
        float deltaSeconds = Math.min((now - lastRenderNanos) / 1_000_000_000f, 0.1f);
        lastRenderNanos = now;

        if (animationState == AnimationState.ENTERING) {
            animationProgress = HudAnimUtil.advanceByDuration(animationProgress, ENTER_DURATION_SECONDS, deltaSeconds);
            // VISIBLE persists until requestDismiss; progress is not used in that state.
            if (animationProgress >= 1.0f) {
                animationState = AnimationState.VISIBLE;
                animationProgress = 0.0f;
            }
        } else if (animationState == AnimationState.EXITING) {
            animationProgress = HudAnimUtil.advanceByDuration(animationProgress, EXIT_DURATION_SECONDS, deltaSeconds);
            if (animationProgress >= 1.0f) {
                advance();
            }
        }
    }

    /**
     * Wraps each title with a "- " prefix and adds titles greedily, stopping at the first one that
     * does not fit. While titles remain after the current one, a line is reserved for the "more"
     * notice. With maxLines 4 and three titles of 2 lines each, the first needs 0 + 2 + 1 = 3 and
     * fits, but the second needs 2 + 2 + 1 = 5 and does not, so 1 title is shown and 2 are hidden.
     */
    private static EntryLayout buildEntryLayout(Font font, int maxWidth, List<Component> guideTitles, int maxLines) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int displayedTitles = 0;
        for (Component guideTitle : guideTitles) {
            List<FormattedCharSequence> titleLines = font.split(Component.literal("- ").append(guideTitle.copy()), maxWidth);
            int reservedMoreLine = displayedTitles + 1 < guideTitles.size() ? 1 : 0;
            if (lines.size() + titleLines.size() + reservedMoreLine > maxLines) {
                break;
            }
            lines.addAll(titleLines);
            displayedTitles++;
        }
        // If even the first title is too long, its first maxLines lines are shown anyway so that
        // at least one title appears.
        if (displayedTitles == 0 && !guideTitles.isEmpty()) {
            List<FormattedCharSequence> firstTitle = font.split(Component.literal("- ").append(guideTitles.getFirst().copy()), maxWidth);
            lines.addAll(firstTitle.subList(0, Math.min(firstTitle.size(), maxLines)));
            displayedTitles = 1;
        }
        // The hidden count drives both the "more" line and the height budget in render.
        return new EntryLayout(List.copyOf(lines), guideTitles.size() - displayedTitles);
    }

    /**
     * guideTitles holds the snapshot taken in show.
     */
    private record Reward(int completedCount, int amount, List<Component> guideTitles) {
    }

    private record EntryLayout(List<FormattedCharSequence> lines, int hiddenTitles) {
    }

    /**
     * Progresses ENTERING, then VISIBLE, then EXITING; ENTERING may also jump straight to EXITING.
     */
    private enum AnimationState {
        ENTERING,
        VISIBLE,
        EXITING
    }
}
