/*
 * Shows a one-off panel naming a quest, which slides in from the right, holds, then slides out and
 * fades. show() resolves the name and stamps the start time, render() is called each frame and
 * works out position and opacity from the time elapsed, and clear() resets the state once the 2000
 * ms run has ended. All state sits in two static fields, so calling show() again replaces the name
 * and restarts the animation. render() draws nothing until show() has been called.
 */
package com.garlania.civ.client.quest;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.arcadia.arc_quest.client.hud.HudAnimUtil;
import org.arcadia.arc_quest.client.hud.HudRenderUtil;
import org.arcadia.arc_quest.client.hud.StyledTextUtil;
import org.arcadia.arc_quest.client.hud.quest.toast.QuestToastManager;
import org.arcadia.arc_quest.quest.api.QuestDefinition;
import org.arcadia.arc_quest.quest.registry.QuestRegistry;

/**
 * 新任务的一次性进入/等待/退出提示。
 */
public final class AutoQuestTrackingToast {

    private static final long ENTER_MILLIS = 300L;
    private static final long HOLD_MILLIS = 1_400L;
    private static final long EXIT_MILLIS = 300L;
    /**
     * 300 + 1400 + 300 = 2000 ms from show() until the toast stops being active.
     */
    private static final long TOTAL_MILLIS = ENTER_MILLIS + HOLD_MILLIS + EXIT_MILLIS;
    private static final int WIDTH = 220;
    private static final int HEIGHT = 36;
    private static final int THEME = 0x8CD8FF;
    /**
     * Null means no toast. It is shared with startedAt by every method here.
     */
    private static Component questName;
    private static long startedAt;

    private AutoQuestTrackingToast() {
    }

    public static void show(ResourceLocation questId) {
        QuestDefinition def = QuestRegistry.get(questId);
        // A quest that is not in the registry still gets a panel, labelled with its raw id string.
        questName = def == null ? Component.literal(questId.toString()) : def.getDisplayName();
        startedAt = Util.getMillis();
    }

    public static boolean isActive() {
        // Both conditions are needed: a cleared toast has startedAt 0, and a stale name is ignored
        // after 2000 ms.
        return questName != null && Util.getMillis() - startedAt < TOTAL_MILLIS;
    }

    public static void clear() {
        questName = null;
        startedAt = 0L;
    }

    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        // Expired state is wiped here, so the next frame returns early without reading the clock
        // against an old start time.
        if (!isActive()) {
            clear();
            return;
        }
        long elapsed = Util.getMillis() - startedAt;
        float ease;
        float horizontalOffset;
        // Enter phase. For example, at elapsed 150 the progress is 0.5 and the offset is (1 -
        // ease) * 250. At ease 0 the offset is the full 250 (WIDTH + 30), which places the panel
        // past the right edge.
        if (elapsed < ENTER_MILLIS) {
            float progress = elapsed / (float) ENTER_MILLIS;
            ease = HudAnimUtil.easeOutQuintic(progress);
            horizontalOffset = (1.0f - ease) * (WIDTH + 30.0f);
        } else if (elapsed < ENTER_MILLIS + HOLD_MILLIS) {
            ease = 1.0f;
            horizontalOffset = 0.0f;
        } else {
            // Exit phase. For example, at elapsed 1850 the progress is (1850 - 1700) / 300 = 0.5.
            // The clamp keeps the progress at 1 or below. The ease drops toward 0, which both
            // fades the panel and slides it back out.
            float progress = Math.min(1.0f,
                    (elapsed - ENTER_MILLIS - HOLD_MILLIS) / (float) EXIT_MILLIS);
            ease = 1.0f - HudAnimUtil.easeInQuartic(progress);
            horizontalOffset = (1.0f - ease) * (WIDTH + 30.0f);
        }

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        float scale = HudRenderUtil.getUniversalUiScale(screenWidth, screenHeight);
        // The pose is scaled by scale below, so positions are in unscaled units. The screen width
        // is divided by the scale to match.
        float virtualWidth = screenWidth / scale;
        // With the offset at 0, the panel's right edge sits 16 units in from the virtual right
        // edge.
        int x = (int) (virtualWidth - WIDTH - 16.0f + horizontalOffset);
        // The panel is moved down by whatever offset QuestToastManager reports, on top of an
        // 8-unit top margin.
        int y = 8 + QuestToastManager.getPushDownOffset();

        graphics.pose().pushPose();
        // The z translation and the disabled depth test let the panel draw over earlier GUI
        // output.
        graphics.pose().translate(0, 0, 4800);
        graphics.pose().scale(scale, scale, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        // Every alpha passed here scales with ease: at full ease they are 136, 255 and 80, and all
        // of them reach 0 when ease is 0.
        HudRenderUtil.drawToastPanel(graphics, x, y, WIDTH, HEIGHT, 0x121212, Math.round(136.0f * ease),
                THEME, Math.round(255.0f * ease), 3, Math.round(80.0f * ease));
        int alpha = Math.round(255 * ease);
        Component label = Component.translatable("gui.incandescentveritycore.auto_quest_tracking.title");
        // The quest name is cut to a single line of 188 px (WIDTH - 32) so it stays inside the
        // panel.
        FormattedCharSequence fittedQuestName = StyledTextUtil.fitSingleLine(font, questName, WIDTH - 32);
        HudRenderUtil.drawDualText(graphics, font, x + 10, y + 6, label.getString(),
                fittedQuestName, HudAnimUtil.withAlpha(THEME, alpha),
                HudAnimUtil.withAlpha(0xFFFFFF, alpha), 1.0f);
        // The render state and the pose are restored in reverse order. popPose must pair with the
        // pushPose above.
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        graphics.pose().popPose();
    }
}
