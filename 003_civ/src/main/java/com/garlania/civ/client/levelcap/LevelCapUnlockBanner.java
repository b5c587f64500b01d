/*
 * Queues level-cap increases and shows each one as an animated banner near the top of the HUD. The
 * banner slides in, runs a lock-opening transform while the shown level counts from the old cap to
 * the new one, holds, then fades out. show either starts an unlock at once or queues it behind the
 * active one. render is called each frame and derives every visual from wall-clock milliseconds
 * since begin; it moves to the next queued unlock when the total time runs out and plays chime
 * sounds as the transform progresses. All state is static and shared, and begin and clear reset
 * it.
 */
package com.garlania.civ.client.levelcap;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.arcadia.arc_quest.client.hud.HudAnimUtil;
import org.arcadia.arc_quest.client.hud.HudRenderUtil;

public final class LevelCapUnlockBanner {
    private static final long ENTER_MILLIS = 480L;
    private static final long TRANSFORM_MILLIS = 1500L;
    private static final long HOLD_MILLIS = 2900L;
    private static final long EXIT_MILLIS = 420L;
    /**
     * Total lifetime is 480 + 1500 + 2900 + 420 = 5300 ms; render only tests the enter and exit
     * bounds against elapsed, so the transform and hold lengths act here through the total and the
     * exit start at 4880 ms.
     */
    private static final long TOTAL_MILLIS = ENTER_MILLIS + TRANSFORM_MILLIS + HOLD_MILLIS + EXIT_MILLIS;

    private static final int MIN_WIDTH = 300;
    private static final int MAX_WIDTH = 460;
    private static final int HEIGHT = 78;

    private static final int PANEL_TOP = 0xFAFDFF;
    private static final int PANEL_BOTTOM = 0xD5E0EB;
    private static final int THEME = 0xD99A12;
    private static final int THEME_LIGHT = 0xFFF0A1;
    private static final int FRAME_DARK = 0x67450A;
    private static final int TITLE_TEXT = 0x704900;
    private static final int BODY_TEXT = 0x18263A;

    /**
     * Unlocks that arrive while one is showing wait here and are served in arrival order.
     */
    private static final Deque<Unlock> QUEUE = new ArrayDeque<>();
    private static Unlock active;
    private static long startedAt;
    /**
     * Highest tenth-step chime already played for the active unlock; 10 means the final sound has
     * played and no more ticks follow.
     */
    private static int lastSoundStep;
    private static boolean finalSoundPlayed;

    private LevelCapUnlockBanner() {
    }

    public static void show(int previousCap, int currentCap) {
        // Equal or lower caps are dropped, so every Unlock has currentCap greater than
        // previousCap; repeated identical calls are not merged and each shows its own banner.
        if (currentCap <= previousCap) {
            return;
        }

        Unlock unlock = new Unlock(previousCap, currentCap);
        if (active == null) {
            begin(unlock);
        } else {
            QUEUE.addLast(unlock);
        }
    }

    public static boolean isActive() {
        return active != null;
    }

    /**
     * Drops the active banner and everything queued at once, with no exit animation.
     */
    public static void clear() {
        active = null;
        QUEUE.clear();
        startedAt = 0L;
        lastSoundStep = 0;
        finalSoundPlayed = false;
    }

    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        if (active == null) {
            return;
        }

        long elapsed = Util.getMillis() - startedAt;
        // An expired banner is replaced in the same frame, and elapsed restarts at 0 so the next
        // one draws its first frame now; with an empty queue nothing is drawn this frame.
        if (elapsed >= TOTAL_MILLIS) {
            Unlock next = QUEUE.pollFirst();
            if (next == null) {
                active = null;
                startedAt = 0L;
                return;
            }

            begin(next);
            elapsed = 0L;
        }

        float visibility;
        float offsetY;
        // Enter phase: the panel starts 54 units above its resting place and eases down while
        // fading in.
        if (elapsed < ENTER_MILLIS) {
            float progress = elapsed / (float) ENTER_MILLIS;
            float eased = HudAnimUtil.easeOutBack(progress);
            visibility = HudAnimUtil.easeOutCubic(progress);
            offsetY = -54.0F * (1.0F - eased);
        } else if (elapsed < TOTAL_MILLIS - EXIT_MILLIS) {
            visibility = 1.0F;
            offsetY = 0.0F;
        } else {
            // Exit phase runs from 4880 to 5300 ms; for example elapsed 5090 gives (5090 - 5300 +
            // 420) / 420 = 0.5, and min caps the result at 1.
            float progress = Math.min(1.0F, (elapsed - TOTAL_MILLIS + EXIT_MILLIS) / (float) EXIT_MILLIS);
            float eased = HudAnimUtil.easeInCubic(progress);
            visibility = 1.0F - eased;
            offsetY = -40.0F * eased;
        }

        // The transform starts 216 ms in (0.45 of the enter time) and finishes 1500 ms later at
        // 1716 ms; for example elapsed 966 gives (966 - 216) / 1500 = 0.5.
        float rawUnlock = Mth.clamp((elapsed - ENTER_MILLIS * 0.45F) / TRANSFORM_MILLIS, 0.0F, 1.0F);
        float unlockProgress = HudAnimUtil.easeOutCubic(rawUnlock);
        // For caps 20 to 30 at unlockProgress 0.5 this shows Lv.25, so the number visibly counts
        // up.
        int displayedCap = Math.round(Mth.lerp(unlockProgress, active.previousCap(), active.currentCap()));

        Minecraft minecraft = Minecraft.getInstance();
        playUnlockSounds(minecraft, rawUnlock);
        Font font = minecraft.font;

        // Coordinates below are virtual: screen size is divided by the scale here and the pose is
        // scaled back up by the same factor.
        float uiScale = HudRenderUtil.getUniversalUiScale(screenWidth, screenHeight);
        int virtualWidth = Math.round(screenWidth / uiScale);
        int virtualHeight = Math.round(screenHeight / uiScale);

        Component title = Component.translatable("gui.incandescentveritycore.level_cap_unlocked.title");
        Component changeText = Component.translatable(
                "gui.incandescentveritycore.level_cap_unlocked.change",
                active.previousCap(),
                active.currentCap()
        );
        Component oldText = Component.literal("Lv." + active.previousCap());
        Component newText = Component.literal("Lv." + active.currentCap());

        // This reserves width for the transform row: 40 for the lock, the old label at 1.08x, a 12
        // gap, a 30 arrow, a 12 gap, and the new label at 1.38x. transformScale still shrinks the
        // row each frame if the live sizes exceed width - 28.
        int transformWidth = 40
                + Math.round(font.width(oldText) * 1.08F)
                + 12
                + 30
                + 12
                + Math.round(font.width(newText) * 1.38F);
        // Panel width must fit the widest of the transform row plus margin, the title at 1.18x
        // plus 44, and the change line plus 40.
        int neededTextWidth = Math.max(transformWidth + 36,
                Math.max(Math.round(font.width(title) * 1.18F) + 44, font.width(changeText) + 40));
        // Width is clamped to 300..460, then capped at the virtual width minus 28 but never below
        // 240; for example a virtual width of 250 gives width 240 and x 5.
        int maxAllowed = Math.max(240, virtualWidth - 28);
        int width = Math.min(maxAllowed, Mth.clamp(neededTextWidth, MIN_WIDTH, MAX_WIDTH));
        int x = (virtualWidth - width) / 2;
        // Centred on 22% of the virtual height and moved by the animation offset, but never higher
        // than 14.
        int y = Math.max(14, Math.round(virtualHeight * 0.22F - HEIGHT / 2.0F + offsetY));
        int cx = x + width / 2;
        int opacity = Math.round(255.0F * visibility);

        graphics.pose().pushPose();
        // The large z offset and the disabled depth test keep the banner on top of other HUD
        // drawing.
        graphics.pose().translate(0.0F, 0.0F, 10000.0F);
        graphics.pose().scale(uiScale, uiScale, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        drawEpicPanel(graphics, x, y, width, visibility, unlockProgress);

        // Title grows to at most 1.18x and shrinks to fit within width minus 36; the max with 1
        // avoids division by zero for an empty title.
        float titleScale = Math.min(1.18F, (width - 36) / (float) Math.max(1, font.width(title)));
        drawScaledCenteredText(graphics, font, title, cx, y + 8, HudAnimUtil.withAlpha(TITLE_TEXT, opacity), titleScale);

        float oldScale = 1.08F - unlockProgress * 0.18F;
        // Half a sine wave over rawUnlock 0.72..1.0 adds up to 0.16 to the new label's scale; at
        // 0.86 it is sin(0.5π) × 0.16 = 0.16, and it returns to 0 at 1.0.
        float finalPulse = rawUnlock > 0.72F
                ? (float) Math.sin((rawUnlock - 0.72F) / 0.28F * Math.PI) * 0.16F
                : 0.0F;
        float newScale = 1.02F + unlockProgress * 0.30F + finalPulse;
        Component newTextNow = Component.literal("Lv." + displayedCap);
        float oldWidth = font.width(oldText) * oldScale;
        // Measured from the label currently shown, so the row width follows the counting digits
        // and is recomputed every frame.
        float scaledNewWidth = font.width(newTextNow) * newScale;
        float scaledTransformWidth = 40.0F + oldWidth + 12.0F + 30.0F + 12.0F + scaledNewWidth;
        float transformScale = Math.min(1.0F, (width - 28.0F) / scaledTransformWidth);

        // Centres the scaled row on cx; inside this nested pose, positions are in unscaled row
        // units starting at 0.
        float startX = cx - scaledTransformWidth * transformScale / 2.0F;
        graphics.pose().pushPose();
        graphics.pose().translate(startX, y + 24, 0.0F);
        graphics.pose().scale(transformScale, transformScale, 1.0F);

        // Lock sits in the first 40 units of the row, matching the 40 reserved in the width sums.
        int lockX = 14;
        int lockY = 23;
        drawUnlockSparks(graphics, lockX, lockY, elapsed, rawUnlock, visibility);
        drawLock(graphics, lockX, lockY, unlockProgress, visibility);

        float cursor = 40.0F;
        // The old label fades to 60% of the panel opacity as the transform completes.
        int oldAlpha = Math.round(opacity * (1.0F - unlockProgress * 0.40F));
        drawScaledCenteredText(graphics, font, oldText, Math.round(cursor + oldWidth / 2.0F), 17,
                HudAnimUtil.withAlpha(BODY_TEXT, oldAlpha), oldScale);

        cursor += oldWidth + 12.0F;
        drawArrow(graphics, Math.round(cursor + 15.0F), 22, unlockProgress, visibility);

        // 42 is the 30 arrow plus the 12 gap, matching scaledTransformWidth.
        cursor += 42.0F;
        int newCenter = Math.round(cursor + scaledNewWidth / 2.0F);
        drawFinalBurst(graphics, newCenter, 22, elapsed, rawUnlock, visibility);
        // The new label switches to the title colour only once the transform has fully finished.
        drawScaledCenteredText(graphics, font, newTextNow, newCenter, 16,
                HudAnimUtil.withAlpha(unlockProgress >= 1.0F ? TITLE_TEXT : BODY_TEXT, opacity), newScale);
        graphics.pose().popPose();

        // The change line shrinks to fit within width minus 30 and brightens from 72% to full
        // opacity with the transform.
        float detailScale = Math.min(1.0F, (width - 30) / (float) Math.max(1, font.width(changeText)));
        drawScaledCenteredText(graphics, font, changeText, cx, y + 64,
                HudAnimUtil.withAlpha(BODY_TEXT, Math.round(opacity * (0.72F + unlockProgress * 0.28F))), detailScale);

        // Restores the render state changed above before popping the outer pose.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        graphics.pose().popPose();
    }

    /**
     * Resets the sound state so each unlock plays its own chime sequence from the start.
     */
    private static void begin(Unlock unlock) {
        active = unlock;
        startedAt = Util.getMillis();
        lastSoundStep = 0;
        finalSoundPlayed = false;
    }

    private static void playUnlockSounds(Minecraft minecraft, float rawUnlock) {
        // At rawUnlock 0.78 the closing level-up and chime sounds play once; setting the step to
        // 10 stops any further tick chimes for this unlock.
        if (!finalSoundPlayed && rawUnlock >= 0.78F) {
            finalSoundPlayed = true;
            lastSoundStep = 10;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.08F, 0.72F));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.55F, 0.42F));
            return;
        }

        // One tick per tenth crossed, so steps 1..7 can play before the final sound; if a slow
        // frame skips several steps, only the latest plays. Step 10 is reserved for the final
        // sound.
        int soundStep = Math.min(10, (int) Math.floor(rawUnlock * 10.0F));
        if (soundStep <= lastSoundStep || soundStep >= 10) {
            return;
        }
        lastSoundStep = soundStep;

        // Pitch rises with each step: step 1 gives 0.795 and step 7 gives 1.245.
        float pitch = 0.72F + soundStep * 0.075F;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), pitch, 0.32F));
    }

    /**
     * Layers in order: an offset shadow, the gold frame, a dark inset border, the gradient body,
     * and thin highlight lines; then corner brackets, top and bottom diamonds, and a 26-wide
     * shimmer that runs along the top edge as progress goes from 0 to 1.
     */
    private static void drawEpicPanel(GuiGraphics graphics, int x, int y, int width, float visibility, float progress) {
        int right = x + width;
        int bottom = y + HEIGHT;
        int outer = HudAnimUtil.withAlpha(THEME, Math.round(245.0F * visibility));
        int inner = HudAnimUtil.withAlpha(FRAME_DARK, Math.round(225.0F * visibility));
        int shadow = HudAnimUtil.withAlpha(0x000000, Math.round(62.0F * visibility));

        graphics.fill(x + 4, y + 5, right + 4, bottom + 5, shadow);
        graphics.fill(x, y, right, bottom, outer);
        graphics.fill(x + 2, y + 2, right - 2, bottom - 2, inner);
        graphics.fillGradient(
                x + 3,
                y + 3,
                right - 3,
                bottom - 3,
                HudAnimUtil.withAlpha(PANEL_TOP, Math.round(246.0F * visibility)),
                HudAnimUtil.withAlpha(PANEL_BOTTOM, Math.round(239.0F * visibility))
        );

        int lineColor = HudAnimUtil.withAlpha(THEME_LIGHT, Math.round(145.0F * visibility));
        graphics.fill(x + 6, y + 5, right - 6, y + 6, lineColor);
        graphics.fill(x + 6, bottom - 6, right - 6, bottom - 5, lineColor);
        // Divider between the transform row and the change line drawn at y + 64.
        graphics.fill(x + 6, y + 58, right - 6, y + 59,
                HudAnimUtil.withAlpha(THEME, Math.round(88.0F * visibility)));

        drawCorner(graphics, x + 4, y + 4, 1, 1, outer);
        drawCorner(graphics, right - 4, y + 4, -1, 1, outer);
        drawCorner(graphics, x + 4, bottom - 4, 1, -1, outer);
        drawCorner(graphics, right - 4, bottom - 4, -1, -1, outer);
        drawDiamond(graphics, x + width / 2, y, outer);
        drawDiamond(graphics, x + width / 2, bottom, outer);

        int shimmerX = x + 8 + Math.round((width - 16) * progress);
        graphics.fill(
                Math.max(x + 8, shimmerX - 26),
                y + 3,
                shimmerX,
                y + 5,
                HudAnimUtil.withAlpha(0xFFFFFF, Math.round(185.0F * visibility))
        );
    }

    /**
     * stepX and stepY choose which way the L-shaped bracket points from the corner: a 12-long
     * horizontal arm and a 9-long vertical arm, each 1 thick, both reaching into the panel.
     */
    private static void drawCorner(GuiGraphics graphics, int x, int y, int stepX, int stepY, int color) {
        graphics.fill(stepX > 0 ? x : x - 12, stepY > 0 ? y : y - 1,
                stepX > 0 ? x + 12 : x, stepY > 0 ? y + 1 : y, color);
        graphics.fill(stepX > 0 ? x : x - 1, stepY > 0 ? y : y - 9,
                stepX > 0 ? x + 1 : x, stepY > 0 ? y + 9 : y, color);
    }

    /**
     * Two crossing rectangles, 5 by 3 and 3 by 5, form a small diamond centred on the point.
     */
    private static void drawDiamond(GuiGraphics graphics, int cx, int cy, int color) {
        graphics.fill(cx - 2, cy - 1, cx + 3, cy + 2, color);
        graphics.fill(cx - 1, cy - 2, cx + 2, cy + 3, color);
    }

    /**
     * As progress goes to 1, the shackle lifts by up to 6 units and its right leg shifts right by
     * up to 4, so the lock reads as opened.
     */
    private static void drawLock(GuiGraphics graphics, int cx, int cy, float progress, float visibility) {
        int darkGold = HudAnimUtil.withAlpha(THEME, Math.round(240.0F * visibility));
        int lightGold = HudAnimUtil.withAlpha(THEME_LIGHT, Math.round(245.0F * visibility));
        int dark = HudAnimUtil.withAlpha(FRAME_DARK, Math.round(220.0F * visibility));
        int shackleOffset = Math.round(progress * 6.0F);
        int gap = Math.round(progress * 4.0F);

        graphics.fill(cx - 9, cy - 1, cx + 9, cy + 14, darkGold);
        graphics.fill(cx - 6, cy + 2, cx + 6, cy + 4, lightGold);

        graphics.fill(cx - 7, cy - 11 - shackleOffset, cx - 4, cy + 1, darkGold);
        graphics.fill(cx - 7, cy - 14 - shackleOffset, cx + 7 + gap, cy - 11 - shackleOffset, darkGold);
        graphics.fill(cx + 4 + gap, cy - 11 - shackleOffset, cx + 7 + gap, cy - 5 - shackleOffset, darkGold);

        graphics.fill(cx - 2, cy + 4, cx + 2, cy + 9, dark);
        graphics.fill(cx - 1, cy + 8, cx + 1, cy + 12, dark);
    }

    private static void drawUnlockSparks(GuiGraphics graphics, int cx, int cy, long elapsed, float progress, float visibility) {
        if (progress <= 0.08F) {
            return;
        }
        // Spark brightness peaks at progress 0.72, where burst is 1; at progress 1 it is 1 - 0.28
        // / 0.72, about 0.61. The alpha factor never drops below 0.18 while the sparks are shown.
        float crack = Math.abs(progress - 0.72F);
        float burst = 1.0F - crack / 0.72F;
        float twinkle = 0.68F + 0.32F * (float) Math.sin(elapsed / 85.0F);
        int alpha = Math.round(220.0F * visibility * Mth.clamp(burst, 0.18F, 1.0F) * twinkle);
        int color = HudAnimUtil.withAlpha(THEME_LIGHT, alpha);

        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * 2.0D * i / 10.0D;
            // Ten plus-shaped sparks lie on an ellipse squashed to 0.65 vertically; the radius
            // grows from 14 to 21, 23 or 25 depending on i % 3.
            float radius = 14.0F + progress * (7.0F + (i % 3) * 2.0F);
            int px = cx + Math.round((float) Math.cos(angle) * radius);
            int py = cy + Math.round((float) Math.sin(angle) * radius * 0.65F);
            graphics.fill(px - 1, py, px + 2, py + 1, color);
            graphics.fill(px, py - 1, px + 1, py + 2, color);
        }
    }

    private static void drawFinalBurst(GuiGraphics graphics, int cx, int cy, long elapsed, float rawProgress, float visibility) {
        // Drawn only while rawProgress is strictly between 0.70 and 1.0; the sine envelope makes
        // it brightest at 0.85.
        float progress = Mth.clamp((rawProgress - 0.70F) / 0.30F, 0.0F, 1.0F);
        if (progress <= 0.0F || progress >= 1.0F) {
            return;
        }

        float eased = (float) Math.sin(progress * Math.PI);
        int burstColor = HudAnimUtil.withAlpha(THEME_LIGHT, Math.round(235.0F * eased * visibility));
        int sparkColor = HudAnimUtil.withAlpha(0xFFFFFF, Math.round(210.0F * eased * visibility));

        for (int i = 0; i < 14; i++) {
            double angle = Math.PI * 2.0D * i / 14.0D;
            float innerRadius = 12.0F + progress * 7.0F;
            // Each of the 14 rays starts at a radius growing from 12 to 19; at peak it is 6 to 8
            // units long and 3 units long at the ends.
            float outerRadius = innerRadius + (3.0F + eased * (3.0F + (i % 3)));
            int x1 = cx + Math.round((float) Math.cos(angle) * innerRadius);
            int y1 = cy + Math.round((float) Math.sin(angle) * innerRadius * 0.58F);
            int x2 = cx + Math.round((float) Math.cos(angle) * outerRadius);
            int y2 = cy + Math.round((float) Math.sin(angle) * outerRadius * 0.58F);
            drawPixelLine(graphics, x1, y1, x2, y2, burstColor);
        }

        float twinkle = 0.72F + 0.28F * (float) Math.sin(elapsed / 55.0F);
        // Reads the alpha back from the top byte of sparkColor and scales it by the twinkle, so
        // the five bright sparks flicker inside the same envelope.
        int twinkleAlpha = Math.round(((sparkColor >>> 24) & 0xFF) * twinkle);
        int brightSpark = HudAnimUtil.withAlpha(0xFFFFFF, twinkleAlpha);
        for (int i = 0; i < 5; i++) {
            double angle = Math.PI * 2.0D * i / 5.0D + 0.35D;
            float radius = 17.0F + progress * (8.0F + i * 1.5F);
            int px = cx + Math.round((float) Math.cos(angle) * radius);
            int py = cy + Math.round((float) Math.sin(angle) * radius * 0.62F);
            graphics.fill(px - 2, py, px + 3, py + 1, brightSpark);
            graphics.fill(px, py - 2, px + 1, py + 3, brightSpark);
        }
    }

    // Bresenham line, one pixel per step.
    private static void drawPixelLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        // Both endpoints are plotted; dy is kept negative so one error term tracks both axes, and
        // each pass steps x, y or both toward the end point until it is reached.
        int x = x1;
        int y = y1;
        int dx = Math.abs(x2 - x1);
        int sx = x1 < x2 ? 1 : -1;
        int dy = -Math.abs(y2 - y1);
        int sy = y1 < y2 ? 1 : -1;
        int error = dx + dy;

        while (true) {
            graphics.fill(x, y, x + 1, y + 1, color);
            if (x == x2 && y == y2) {
                return;
            }
            int doubledError = 2 * error;
            if (doubledError >= dy) {
                error += dy;
                x += sx;
            }
            if (doubledError <= dx) {
                error += dx;
                y += sy;
            }
        }
    }

    /**
     * The shaft grows from 17 to 24 units and the alpha rises from 125 to 255 with progress.
     * Integer halving makes an odd shaft one unit shorter: 17 draws 16 wide. The head is two
     * rectangles at the right end.
     */
    private static void drawArrow(GuiGraphics graphics, int cx, int cy, float progress, float visibility) {
        int color = HudAnimUtil.withAlpha(THEME, Math.round((125.0F + progress * 130.0F) * visibility));
        int shaft = 17 + Math.round(progress * 7.0F);
        graphics.fill(cx - shaft / 2, cy - 1, cx + shaft / 2, cy + 1, color);
        graphics.fill(cx + shaft / 2 - 3, cy - 4, cx + shaft / 2, cy + 4, color);
        graphics.fill(cx + shaft / 2, cy - 2, cx + shaft / 2 + 3, cy + 2, color);
    }

    /**
     * Offsetting by half the unscaled width before scaling keeps the text centred on cx at any
     * scale; y is the top edge, and no shadow is drawn.
     */
    private static void drawScaledCenteredText(GuiGraphics graphics, Font font, Component text, int cx, int y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(cx, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, -font.width(text) / 2, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * One cap increase; show only creates it when currentCap is greater than previousCap.
     */
    private record Unlock(int previousCap, int currentCap) {
    }
}
