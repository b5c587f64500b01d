/*
 * Shows a queued, animated popup announcing an accepted adventure quest. Calling show either makes
 * a notice active and stamps its start time or appends it to a FIFO queue. Every frame, render
 * measures the active notice's age and moves to the next queued notice once the 5000 ms lifetime
 * ends. It derives reveal, alpha and offset from the enter, hold or exit phase, lays out wrapped
 * text in a scaled virtual space, and draws the panel before the text. The active notice, its
 * start time and the queue are static and shared by show, render and clear.
 */
package com.garlania.civ.client.quest;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.arcadia.arc_quest.client.events.ClientEventHandler;
import org.arcadia.arc_quest.client.hud.HudAnimUtil;
import org.arcadia.arc_quest.client.hud.HudRenderUtil;
import org.arcadia.arc_quest.quest.api.QuestCategory;

/**
 * Temporary adventure notification rendered in the upper middle area of the screen.
 */
public final class AdventureQuestAcceptedOverlay {
    /**
     * The phases are 420 ms of entry, 4180 ms of hold and 400 ms of exit, giving a total of 5000
     * ms per notice.
     */
    private static final long ENTER_MILLIS = 420L;
    private static final long HOLD_MILLIS = 4180L;
    private static final long EXIT_MILLIS = 400L;
    private static final long TOTAL_MILLIS = ENTER_MILLIS + HOLD_MILLIS + EXIT_MILLIS;
    /**
     * Bounds for the panel width, which render further caps to the screen.
     */
    private static final int MIN_WIDTH = 250;
    private static final int MAX_WIDTH = 340;
    private static final int MAX_TITLE_LINES = 2;
    private static final int MAX_DESCRIPTION_LINES = 4;
    private static final int THEME = QuestCategory.ADVENTURE.getThemeColor();
    /**
     * Plain RGB. Alpha is added per use through withAlpha.
     */
    private static final int BACKGROUND = 0x11141D;
    private static final Deque<Notice> QUEUE = new ArrayDeque<>();

    private static Notice active;
    /**
     * The Util.getMillis value when the active notice began, or 0 when none is active.
     */
    private static long startedAt;

    private AdventureQuestAcceptedOverlay() {
    }

    /**
     * The first notice starts timing at once. Later ones wait in order and start only when render
     * finds the current one expired.
     */
    public static void show(Component questTitle, Component questDescription) {
        Notice notice = new Notice(questTitle.copy(), questDescription.copy());
        if (active == null) {
            active = notice;
            startedAt = Util.getMillis();
        } else {
            QUEUE.addLast(notice);
        }
    }

    public static boolean isActive() {
        return active != null;
    }

    public static void clear() {
        active = null;
        QUEUE.clear();
        startedAt = 0L;
    }

    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        if (active == null) {
            return;
        }

        // With startedAt 1000 and now 6000, age is 5000, so the next queued notice starts. It is
        // stamped with the current time, so any overshoot is not carried over.
        long age = Util.getMillis() - startedAt;
        if (age >= TOTAL_MILLIS) {
            active = QUEUE.pollFirst();
            if (active == null) {
                startedAt = 0L;
                return;
            }
            startedAt = Util.getMillis();
            age = 0L;
        }

        float reveal;
        float panelAlpha;
        float textAlpha;
        float verticalOffset;
        // At age 210, progress is 0.5. Text alpha is then (0.5 - 0.22) / 0.78 ≈ 0.36, so text
        // begins fading in only after 22% of the entry phase.
        if (age < ENTER_MILLIS) {
            float progress = age / (float) ENTER_MILLIS;
            reveal = HudAnimUtil.easeOutQuintic(progress);
            panelAlpha = HudAnimUtil.easeOutCubic(progress);
            textAlpha = Mth.clamp((progress - 0.22F) / 0.78F, 0F, 1F);
            // The panel starts 12 units lower and rises to rest as the easing approaches 1.
            verticalOffset = 12F * (1F - HudAnimUtil.easeOutBack(progress));
        } else if (age < ENTER_MILLIS + HOLD_MILLIS) {
            reveal = 1F;
            panelAlpha = 1F;
            textAlpha = 1F;
            verticalOffset = 0F;
        } else {
            // At age 4800, progress is 0.5. The panel narrows, fades and drifts up by as much as
            // 10 units.
            float progress = Math.min(1F, (age - ENTER_MILLIS - HOLD_MILLIS) / (float) EXIT_MILLIS);
            float eased = HudAnimUtil.easeInQuartic(progress);
            reveal = 1F - eased;
            panelAlpha = 1F - HudAnimUtil.easeInCubic(progress);
            textAlpha = 1F - eased;
            verticalOffset = -10F * eased;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        // Layout happens in virtual units of screen size divided by scale, and the pose is scaled
        // back up by scale. A screen width of 1920 at scale 2 gives 960.
        float scale = HudRenderUtil.getUniversalUiScale(screenWidth, screenHeight);
        int virtualWidth = Math.round(screenWidth / scale);
        int virtualHeight = Math.round(screenHeight / scale);
        Component title = Component.translatable("gui.incandescentveritycore.adventure_quest_received.title",
                active.title());
        Component summary = Component.translatable("gui.incandescentveritycore.adventure_quest_received.summary");
        Component open = Component.translatable("gui.incandescentveritycore.adventure_quest_received.open",
                ClientEventHandler.KEY_OPEN_JOURNAL.getTranslatedKeyMessage());

        // Content width is the wider of title + 68 and hint + 52, clamped to 250..340. That result
        // is capped to virtual width - 32, which is never below 220. A virtual width of 240 yields
        // a 220 panel despite MIN_WIDTH. Text gets the panel width less 34.
        int maxWidth = Math.max(220, virtualWidth - 32);
        int contentWidth = Math.max(font.width(title) + 68, font.width(open) + 52);
        int panelWidth = Math.min(maxWidth, Mth.clamp(contentWidth, MIN_WIDTH, MAX_WIDTH));
        int textWidth = panelWidth - 34;

        List<FormattedCharSequence> titleLines = limitedLines(font, title, textWidth, MAX_TITLE_LINES);
        List<FormattedCharSequence> descriptionLines = limitedLines(font, active.description(), textWidth,
                MAX_DESCRIPTION_LINES);
        List<FormattedCharSequence> openLines = limitedLines(font, open, textWidth, 2);

        // Header height is 24 + 12 per title line, and summary height is 18 + 11 per description
        // line. At least one summary line is reserved for the "..." placeholder. The hint section
        // is 14 + 10 per line.
        int headerHeight = 24 + titleLines.size() * 12;
        int summaryHeight = 18 + Math.max(1, descriptionLines.size()) * 11;
        int openHeight = 14 + openLines.size() * 10;
        int panelHeight = headerHeight + summaryHeight + openHeight;

        int centerX = virtualWidth / 2;
        int panelX = centerX - panelWidth / 2;
        // The panel is centred at 30% of the virtual height, shifted by the animation offset, and
        // never placed above y = 24.
        int panelY = Math.max(24,
                Math.round(virtualHeight * 0.30F - panelHeight / 2F + verticalOffset));
        // The panel widens from the centre with reveal, while text keeps the full-width layout.
        // The minimum of 4 matches the early return in drawArcQuestPanel, so a collapsed panel
        // draws nothing.
        int animatedWidth = Math.max(4, Math.round(panelWidth * reveal));
        int animatedX = centerX - animatedWidth / 2;
        int contentAlpha = Math.round(255F * textAlpha);

        graphics.pose().pushPose();
        // The high z lifts the popup above other HUD layers. With depth testing off, draw order
        // decides overlap. Depth testing and blending are restored before popPose.
        graphics.pose().translate(0F, 0F, 9500F);
        graphics.pose().scale(scale, scale, 1F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        drawArcQuestPanel(graphics, animatedX, panelY, animatedWidth, panelHeight, panelAlpha, age, reveal);
        // Text is skipped while nearly transparent.
        if (textAlpha > 0.02F) {
            int firstSeparatorY = panelY + headerHeight;
            int secondSeparatorY = firstSeparatorY + summaryHeight;
            // The separators grow outward from the centre as text fades in.
            int separatorHalf = Math.round((panelWidth - 34) * textAlpha / 2F);
            int separatorColor = HudAnimUtil.withAlpha(THEME, Math.round(115F * textAlpha));
            graphics.fill(centerX - separatorHalf, firstSeparatorY, centerX + separatorHalf,
                    firstSeparatorY + 1, separatorColor);
            graphics.fill(centerX - separatorHalf, secondSeparatorY, centerX + separatorHalf,
                    secondSeparatorY + 1, separatorColor);

            // Content slides up to rest, moving by as much as 8 units while fading in.
            float contentOffset = (1F - textAlpha) * 8F;
            drawScaledCenteredText(graphics, font,
                    Component.translatable("gui.incandescentveritycore.adventure_quest_received.system"),
                    centerX, Math.round(panelY + 7 + contentOffset), HudAnimUtil.withAlpha(THEME,
                            Math.round(205F * textAlpha)), 0.72F);

            int lineY = Math.round(panelY + 18 + contentOffset);
            for (FormattedCharSequence line : titleLines) {
                drawCenteredLine(graphics, font, line, centerX, lineY,
                        HudAnimUtil.withAlpha(0xFFFFFF, contentAlpha), 1.08F);
                lineY += 12;
            }

            lineY = Math.round(firstSeparatorY + 5 + contentOffset);
            drawScaledCenteredText(graphics, font, summary, centerX, lineY,
                    HudAnimUtil.withAlpha(THEME, Math.round(220F * textAlpha)), 0.78F);
            lineY += 11;
            if (descriptionLines.isEmpty()) {
                drawScaledCenteredText(graphics, font, Component.literal("..."), centerX, lineY,
                        HudAnimUtil.withAlpha(0xC8CDD6, contentAlpha), 0.92F);
            } else {
                for (FormattedCharSequence line : descriptionLines) {
                    drawCenteredLine(graphics, font, line, centerX, lineY,
                            HudAnimUtil.withAlpha(0xD3D7DF, contentAlpha), 0.92F);
                    lineY += 11;
                }
            }

            lineY = Math.round(secondSeparatorY + 7 + contentOffset);
            // The pulse is 0.82 + 0.18·sin², so it ranges from 0.82 to 1 with a period of π·230,
            // about 723 ms.
            float pulse = 0.82F + 0.18F * (float) Math.sin(age / 230F) * (float) Math.sin(age / 230F);
            for (FormattedCharSequence line : openLines) {
                drawCenteredLine(graphics, font, line, centerX, lineY,
                        HudAnimUtil.withAlpha(THEME, Math.round(255F * textAlpha * pulse)), 0.86F);
                lineY += 10;
            }
        }

        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        graphics.pose().popPose();
    }

    /**
     * Draw order is an offset shadow, a gradient body, the theme edge and borders, corner
     * brackets, a top rhombus, a scan line, and rising sparks. Later items paint over earlier
     * ones.
     */
    private static void drawArcQuestPanel(GuiGraphics graphics, int x, int y, int width, int height,
                                          float alpha, long age, float reveal) {
        if (width <= 4) {
            return;
        }

        int right = x + width;
        int bottom = y + height;

        graphics.fill(x + 3, y + 4, right + 3, bottom + 4,
                HudAnimUtil.withAlpha(0x000000, Math.round(90F * alpha)));
        graphics.fillGradient(x, y, right, bottom,
                HudAnimUtil.withAlpha(0x181D29, Math.round(238F * alpha)),
                HudAnimUtil.withAlpha(BACKGROUND, Math.round(246F * alpha)));

        HudRenderUtil.drawCyberneticEdge(graphics, x, y, height, THEME, Math.round(255F * alpha));
        graphics.fill(right - 1, y + 5, right, bottom - 5, HudAnimUtil.withAlpha(THEME, Math.round(70F * alpha)));

        graphics.fill(x + 4, y, right, y + 1, HudAnimUtil.withAlpha(THEME, Math.round(150F * alpha)));
        graphics.fill(x + 4, bottom - 1, right, bottom, HudAnimUtil.withAlpha(THEME, Math.round(120F * alpha)));

        int bracketColor = HudAnimUtil.withAlpha(0xFFFFFF, Math.round(185F * alpha));
        drawBracket(graphics, x + 4, y + 4, 1, 1, bracketColor);
        drawBracket(graphics, right - 4, y + 4, -1, 1, bracketColor);
        drawBracket(graphics, x + 4, bottom - 4, 1, -1, bracketColor);
        drawBracket(graphics, right - 4, bottom - 4, -1, -1, bracketColor);

        float time = age / 1000F;
        HudRenderUtil.drawBreathingRhombus(graphics, x + width / 2, y, THEME, time, alpha);

        // The scan line sweeps left to right every 1600 ms. Its 12-unit trail is clipped at the
        // left inset and fades with reveal.
        int scanX = x + 7 + Math.round((width - 14) * ((age % 1_600L) / 1_600F));
        graphics.fill(Math.max(x + 7, scanX - 12), y + 2, scanX, y + 4,
                HudAnimUtil.withAlpha(0xFFFFFF, Math.round(95F * alpha * reveal)));

        // Six sparks sit at offsets (index - 2.5) × 17 from the centre, that is ±42.5, ±25.5 and
        // ±8.5 before rounding. Each rises 5 units above the top edge and fades over a 700 ms
        // cycle, with phases staggered by 0.31.
        for (int index = 0; index < 6; index++) {
            float phase = ((age / 700F) + index * 0.31F) % 1F;
            int sparkX = x + width / 2 + Math.round((index - 2.5F) * 17F);
            int sparkY = y - 5 - Math.round(phase * 5F);
            int sparkAlpha = Math.round(95F * alpha * (1F - phase));
            graphics.fill(sparkX, sparkY, sparkX + 1, sparkY + 2, HudAnimUtil.withAlpha(THEME, sparkAlpha));
        }
    }

    /**
     * Draws an L-shaped corner with a 10-unit horizontal arm and a 7-unit vertical arm, each 1
     * unit thick. The direction arguments of ±1 point the arms into the panel.
     */
    private static void drawBracket(GuiGraphics graphics, int x, int y, int horizontalDirection,
                                    int verticalDirection, int color) {
        int horizontal = 10;
        int vertical = 7;
        graphics.fill(horizontalDirection > 0 ? x : x - horizontal,
                verticalDirection > 0 ? y : y - 1,
                horizontalDirection > 0 ? x + horizontal : x,
                verticalDirection > 0 ? y + 1 : y,
                color);
        graphics.fill(horizontalDirection > 0 ? x : x - 1,
                verticalDirection > 0 ? y : y - vertical,
                horizontalDirection > 0 ? x + 1 : x,
                verticalDirection > 0 ? y + vertical : y,
                color);
    }

    /**
     * Translating before scaling makes the -width/2 offset, which is in unscaled font units,
     * centre the text on centerX after scaling.
     */
    private static void drawScaledCenteredText(GuiGraphics graphics, Font font, Component text,
                                               int centerX, int y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0F);
        graphics.pose().scale(scale, scale, 1F);
        graphics.drawString(font, text, -font.width(text) / 2, 0, color, true);
        graphics.pose().popPose();
    }

    private static void drawCenteredLine(GuiGraphics graphics, Font font, FormattedCharSequence line,
                                         int centerX, int y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0F);
        graphics.pose().scale(scale, scale, 1F);
        graphics.drawString(font, line, -font.width(line) / 2, 0, color, true);
        graphics.pose().popPose();
    }

    /**
     * Wraps to at least 1 unit of width. When there are too many lines, it keeps the first
     * maxLines - 1 and ends with "...". For example, 6 description lines with a limit of 4 become
     * 3 lines plus "...".
     */
    private static List<FormattedCharSequence> limitedLines(Font font, Component component, int maxWidth,
                                                            int maxLines) {
        List<FormattedCharSequence> result = font.split(component, Math.max(1, maxWidth));
        if (result.size() <= maxLines) {
            return result;
        }

        List<FormattedCharSequence> limited = new ArrayList<>(result.subList(0, maxLines - 1));
        limited.add(font.split(Component.literal("..."), Math.max(1, maxWidth)).getFirst());
        return limited;
    }

    private record Notice(Component title, Component description) {
    }
}
