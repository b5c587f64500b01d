/*
 * Draws a title background that covers the whole window, drifts slowly over a 14-second loop and
 * shifts a few pixels against the mouse. The eased mouse position and last-frame data live in
 * static fields shared across calls, so render is meant to be called once per frame. Reset clears
 * that state so the next frame starts from the centre.
 */
package com.garlania.civ.client.title;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class CIVTitleScreenRenderer {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore",
            "textures/gui/title_screen/background.png"
    );

    private static final int TEXTURE_WIDTH = 1376;
    private static final int TEXTURE_HEIGHT = 768;
    private static final float OVERSCAN_SCALE = 1.08F;
    private static final float MOUSE_PARALLAX = 7.0F;
    private static final float LOOP_DRIFT_X = 1.5F;
    private static final float LOOP_DRIFT_Y = 1.0F;
    private static final float SMOOTHING_SPEED = 9.0F;
    private static final long LOOP_DURATION_MILLIS = 14_000L;

    /**
     * Eased mouse position, from -1 to 1 on each axis, carried from one frame to the next.
     */
    private static float smoothedMouseX;
    private static float smoothedMouseY;
    /**
     * A zero time or a changed size restarts the easing from the centre instead of blending from
     * stale values.
     */
    private static long lastFrameMillis;
    private static int lastWidth = -1;
    private static int lastHeight = -1;

    private CIVTitleScreenRenderer() {
    }

    public static void reset() {
        smoothedMouseX = 0.0F;
        smoothedMouseY = 0.0F;
        lastFrameMillis = 0L;
        lastWidth = -1;
        lastHeight = -1;
    }

    public static void render(GuiGraphics guiGraphics, int width, int height, int mouseX, int mouseY) {
        if (width <= 0 || height <= 0) {
            return;
        }

        long now = Util.getMillis();
        // At 3500 ms into the loop, progress is 0.25 and phase is π/2, so the drift is +1.5 px
        // horizontally and 0 vertically.
        double loopProgress = (now % LOOP_DURATION_MILLIS) / (double) LOOP_DURATION_MILLIS;
        double phase = loopProgress * Math.PI * 2.0;

        // Takes the larger ratio so the image covers both axes, then enlarges it by 8%. For a
        // 1920×1080 window this gives max(1.395, 1.406) × 1.08 ≈ 1.519, which draws about
        // 2090×1167; the +2 floor keeps a margin of at least one pixel.
        float coverScale = Math.max(width / (float) TEXTURE_WIDTH, height / (float) TEXTURE_HEIGHT) * OVERSCAN_SCALE;
        int renderedWidth = Math.max(width + 2, Mth.ceil(TEXTURE_WIDTH * coverScale));
        int renderedHeight = Math.max(height + 2, Mth.ceil(TEXTURE_HEIGHT * coverScale));

        // Maps the mouse to -1 at the left or top edge and +1 at the right or bottom, clamped when
        // the pointer is outside the window.
        float normalizedMouseX = Mth.clamp(((float) mouseX / width) * 2.0F - 1.0F, -1.0F, 1.0F);
        float normalizedMouseY = Mth.clamp(((float) mouseY / height) * 2.0F - 1.0F, -1.0F, 1.0F);
        if (lastFrameMillis == 0L || lastWidth != width || lastHeight != height) {
            smoothedMouseX = 0.0F;
            smoothedMouseY = 0.0F;
            lastWidth = width;
            lastHeight = height;
        } else {
            // Frame gaps are capped at 0.1 s so that a stall cannot jump the image. The
            // exponential factor keeps easing independent of frame rate; a 16 ms frame moves about
            // 13.4% of the way to the target.
            float deltaSeconds = Mth.clamp((now - lastFrameMillis) / 1000.0F, 0.0F, 0.1F);
            float smoothing = 1.0F - (float) Math.exp(-SMOOTHING_SPEED * deltaSeconds);
            smoothedMouseX = Mth.lerp(smoothing, smoothedMouseX, normalizedMouseX);
            smoothedMouseY = Mth.lerp(smoothing, smoothedMouseY, normalizedMouseY);
        }
        lastFrameMillis = now;

        float horizontalBuffer = (renderedWidth - width) / 2.0F;
        float verticalBuffer = (renderedHeight - height) / 2.0F;
        // Mouse travel is at most 7 px horizontally and 4.55 px vertically, and never more than
        // the margin minus one pixel.
        float horizontalTravel = Math.max(0.0F, Math.min(MOUSE_PARALLAX, horizontalBuffer - 1.0F));
        float verticalTravel = Math.max(0.0F, Math.min(MOUSE_PARALLAX * 0.65F, verticalBuffer - 1.0F));
        float desiredOffsetX = -smoothedMouseX * horizontalTravel + (float) Math.sin(phase) * LOOP_DRIFT_X;
        float desiredOffsetY = -smoothedMouseY * verticalTravel + (float) Math.cos(phase) * LOOP_DRIFT_Y;

        // This final clamp keeps at least one pixel of image past every window edge, even when the
        // loop drift is added on top of the mouse travel.
        float offsetX = Mth.clamp(desiredOffsetX, -horizontalBuffer + 1.0F, horizontalBuffer - 1.0F);
        float offsetY = Mth.clamp(desiredOffsetY, -verticalBuffer + 1.0F, verticalBuffer - 1.0F);
        float x = (width - renderedWidth) / 2.0F + offsetX;
        float y = (height - renderedHeight) / 2.0F + offsetY;

        // The fill covers any area the image leaves uncovered, and the scissor keeps the oversized
        // blit inside the window.
        guiGraphics.fill(0, 0, width, height, 0xFF090B0E);
        guiGraphics.enableScissor(0, 0, width, height);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(x, y, 0.0F);
        guiGraphics.blit(BACKGROUND, 0, 0, renderedWidth, renderedHeight, 0.0F, 0.0F, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        guiGraphics.pose().popPose();
        guiGraphics.disableScissor();
        guiGraphics.flush();
    }
}
