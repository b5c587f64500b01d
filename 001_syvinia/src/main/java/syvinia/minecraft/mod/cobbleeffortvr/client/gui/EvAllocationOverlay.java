package syvinia.minecraft.mod.cobbleeffortvr.client.gui;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.client.gui.summary.widgets.screens.stats.StatWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.architectury.networking.NetworkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import syvinia.minecraft.mod.cobbleeffortvr.client.ClientEvPoolState;
import syvinia.minecraft.mod.cobbleeffortvr.net.EvAllocatePacket;
import syvinia.minecraft.mod.cobbleeffortvr.pool.EvStats;

/**
 * Hexagonal 6-stat EV allocation UI drawn over the StatWidget: -/+ buttons
 * around each stat vertex, a highlight line on the selected stat and a slider
 * for the selected stat at the bottom.
 *
 * <p>Rendered at the end of StatWidgetMixin.renderWidget. Each instance reads
 * its positions and tab live from the widget.
 */
public class EvAllocationOverlay implements GuiEventListener, Renderable {
    /**
     * The overlay draws, and claims clicks, only while the widget shows the tab with this index.
     */
    private static final int EV_TAB_INDEX = 2;

    /** Hexagon vertex centers, pixels from the widget's top-left. */
    private static final double[][] VERTICES = {
            {67, 10.5},
            {122, 42.5},
            {122, 93.5},
            {67, 124.5},
            {12, 93.5},
            {12, 42.5}
    };

    /** -/+ buttons sit this far left/right of a vertex center. */
    private static final int BUTTON_OFFSET_X = 6;
    /** Row of -/+ buttons sits this far below a vertex center. */
    private static final int BUTTON_ROW_DY = 12;

    // Status-panel slider geometry (widget-local)
    private static final int SLIDER_X0 = 24;
    /**
     * The track spans 86 px (24 to 110) for values 0 to 252, so each pixel is about 2.9 EVs.
     */
    private static final int SLIDER_X1 = 110;
    private static final int SLIDER_Y = 155;
    private static final int SLIDER_HEIGHT = 4;

    // ARGB palette
    private static final int COLOR_PLUS = 0xFF55FF55;
    private static final int COLOR_MINUS = 0xFFFF5555;
    private static final int COLOR_HOVER = 0xFFFFFFFF;
    private static final int COLOR_TRACK_BG = 0xFF15181E;
    private static final int COLOR_TRACK_BORDER = 0xFF4A5560;
    private static final int COLOR_FILL = 0xFFFFFF64;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_SELECTED = 0xFFFFFF64;

    private final StatWidget widget;

    private int selectedStat = 0;
    private boolean draggingSlider = false;
    private int previewValue = 0;
    private boolean focused = false;

    public EvAllocationOverlay(StatWidget widget) {
        this.widget = widget;
    }

    // ---- live widget accessors ----

    private boolean isEvTab() {
        return widget.getStatTabIndex() == EV_TAB_INDEX;
    }

    private Pokemon pokemon() {
        return widget.getPokemon();
    }

    private int currentEv(int statIndex) {
        Stat stat = EvStats.ORDER[statIndex];
        return pokemon().getEvs().getOrDefault(stat);
    }

    private int totalEvs() {
        return pokemon().getEvs().total();
    }

    /**
     * Highest value the slider may reach: the current value plus however much
     * pool is left, capped by the 252 per-stat cap and the 510 total cap.
     */
    private int upperBound(int statIndex) {
        int current = currentEv(statIndex);
        // With current 100, total 450 and pool 30, room is min(152, 60) = 60, and the bound is 100
        // + min(30, 60) = 130. If the total is already over 510, room goes negative, and max(0,
        // ...) keeps the bound at current.
        int room = Math.min(EvStats.MAX_STAT - current, EvStats.MAX_TOTAL - totalEvs());
        return current + Math.max(0, Math.min(ClientEvPoolState.pool, room));
    }

    // ---- rendering ----

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Leaving the EV tab cancels any drag, so a later release sends nothing from a stale
        // preview.
        if (!isEvTab()) {
            draggingSlider = false;
            return;
        }

        int x = widget.getX();
        int y = widget.getY();
        Font font = Minecraft.getInstance().font;

        // Top HUD: remaining pool on the left, total EVs on the right (half scale)
        drawScaledText(context, font,
                Component.translatable("cobbleeffortvr.ui.pool", ClientEvPoolState.pool),
                x + 2, y + 2, COLOR_TEXT, false);
        Component total = Component.translatable("cobbleeffortvr.ui.total", totalEvs());
        // The text is drawn at half scale, so half its width right-aligns it at x + 132.
        drawScaledText(context, font, total,
                (x + 132) - (int) (font.width(total) * 0.5f), y + 2, COLOR_TEXT, false);

        // Per-vertex -/+ buttons and the selected stat's highlight line
        for (int i = 0; i < VERTICES.length; i++) {
            int cx = x + (int) VERTICES[i][0];
            // The -1 shift must match the one in handleClick, or the hit boxes drift off the drawn
            // buttons.
            int cy = y + (int) VERTICES[i][1] - 1;
            int by = cy + BUTTON_ROW_DY;
            int minusX = cx - BUTTON_OFFSET_X;
            int plusX = cx + BUTTON_OFFSET_X;

            boolean minusHover = inButton(mouseX, mouseY, minusX, by);
            boolean plusHover = inButton(mouseX, mouseY, plusX, by);
            context.drawCenteredString(font, "-", minusX, by,
                    minusHover ? COLOR_HOVER : COLOR_MINUS);
            context.drawCenteredString(font, "+", plusX, by,
                    plusHover ? COLOR_HOVER : COLOR_PLUS);

            if (i == selectedStat) {
                // Short line just above the selected label
                context.fill(cx - 7, cy - 3, cx + 7, cy - 2, COLOR_SELECTED);
            }
        }

        // ---- status panel: selected stat slider + value ----
        int sx0 = x + SLIDER_X0;
        int sx1 = x + SLIDER_X1;
        int sy = y + SLIDER_Y;

        // During a drag the bar shows the local preview. Otherwise it shows the Pokémon's stored
        // EV.
        int value = draggingSlider ? previewValue : currentEv(selectedStat);

        // 1px border, dark track, fill, bright right-edge line
        context.fill(sx0 - 1, sy - 1, sx1 + 1, sy + SLIDER_HEIGHT + 1, COLOR_TRACK_BORDER);
        context.fill(sx0, sy, sx1, sy + SLIDER_HEIGHT, COLOR_TRACK_BG);

        // The bar fills relative to the 252 cap. A value of 126 gives 86 * 0.5 = 43 px, and 252
        // fills all 86 px.
        int fillWidth = (int) (((float) (sx1 - sx0)) * (value / (float) EvStats.MAX_STAT));
        if (fillWidth > 0) {
            context.fill(sx0, sy, sx0 + fillWidth, sy + SLIDER_HEIGHT, COLOR_FILL);
        }
        int knobX = sx0 + fillWidth;
        context.fill(knobX - 1, sy - 1, knobX + 1, sy + SLIDER_HEIGHT + 1, 0xFFFFFFFF);

        // Stat label left, value right (half scale)
        drawScaledText(context, font, Component.translatable(EvStats.LANG_KEYS[selectedStat]),
                x + 2, sy - 1, COLOR_FILL, false);
        drawScaledText(context, font, Component.literal(value + "/252"),
                sx1 + 3, sy - 1, COLOR_TEXT, false);
    }

    /** Draws text at half scale from (x, y); anchors centered on x when asked. */
    private void drawScaledText(GuiGraphics context, Font font, Component text,
                                int x, int y, int color, boolean centered) {
        PoseStack pose = context.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(0.5f, 0.5f, 1.0f);
        int dx = centered ? -font.width(text) / 2 : 0;
        context.drawString(font, text, dx, 0, color, true);
        pose.popPose();
    }

    // ---- hit testing (button centers are computed with the live widget origin) ----

    private boolean inButton(double mouseX, double mouseY, int bx, int by) {
        // The box is 9 px wide around the centered glyph and runs from 2 px above to 9 px below
        // the text's top edge.
        return mouseX >= bx - 4 && mouseX <= bx + 4 && mouseY >= by - 2 && mouseY <= by + 9;
    }

    private boolean inLabel(double mouseX, double mouseY, int cx, int cy) {
        // This box (cy-1 to cy+12) overlaps the button row (by-2 = cy+10), so handleClick tests
        // buttons before labels.
        return mouseX >= cx - 13 && mouseX <= cx + 13 && mouseY >= cy - 1 && mouseY <= cy + 12;
    }

    private boolean inSlider(double mouseX, double mouseY) {
        int x = widget.getX();
        int y = widget.getY();
        return mouseX >= x + SLIDER_X0 - 3 && mouseX <= x + SLIDER_X1 + 3
                && mouseY >= y + SLIDER_Y - 3 && mouseY <= y + SLIDER_Y + SLIDER_HEIGHT + 1;
    }

    private int sliderValueFromMouse(double mouseX) {
        int x = widget.getX();
        // Clicks past either end of the track clamp to 0 or 252.
        float ratio = Mth.clamp((float) (mouseX - (x + SLIDER_X0)) / (float) (SLIDER_X1 - SLIDER_X0), 0f, 1f);
        int raw = Math.round(ratio * EvStats.MAX_STAT);
        // Snap to steps of 4 unless shift is held
        if (!Screen.hasShiftDown()) {
            // Snaps to the nearest multiple of 4. For example, 126 / 4 = 31.5 rounds to 32, giving
            // 128.
            raw = Math.round((float) raw / 4f) * 4;
        }
        int current = currentEv(selectedStat);
        // The value is capped at the pool-limited bound but never below the current EV, so
        // dragging down stays free even when the pool is empty.
        int value = Math.min(raw, Math.max(current, upperBound(selectedStat)));
        return Mth.clamp(value, 0, EvStats.MAX_STAT);
    }

    // ---- actions ----

    private void sendTarget(int statIndex, int target) {
        // The packet carries the absolute target value, not a delta. It is clamped to 0..252 so
        // minus clicks near zero send 0.
        NetworkManager.sendToServer(new EvAllocatePacket(
                pokemon().getUuid(), statIndex, Mth.clamp(target, 0, EvStats.MAX_STAT)));
    }

    private void playClick() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    // ---- input (called from StatWidgetMixin at the head of mouseClicked) ----

    public boolean handleClick(double mouseX, double mouseY, int button) {
        if (!isEvTab() || button != 0) {
            return false;
        }

        int x = widget.getX();
        int y = widget.getY();
        // Shift turns the 4-point button step into a 28-point one.
        int step = Screen.hasShiftDown() ? 28 : 4;

        // +/- buttons first — they sit right next to the label tap area
        for (int i = 0; i < VERTICES.length; i++) {
            int cx = x + (int) VERTICES[i][0];
            int by = y + (int) VERTICES[i][1] - 1 + BUTTON_ROW_DY;
            if (inButton(mouseX, mouseY, cx - BUTTON_OFFSET_X, by)) {
                selectedStat = i;
                sendTarget(i, currentEv(i) - step);
                playClick();
                return true;
            }
            if (inButton(mouseX, mouseY, cx + BUTTON_OFFSET_X, by)) {
                selectedStat = i;
                sendTarget(i, currentEv(i) + step);
                playClick();
                return true;
            }
        }
        // The slider is tested after the buttons and before the labels. Its press only starts a
        // preview, and nothing is sent until release.
        if (inSlider(mouseX, mouseY)) {
            draggingSlider = true;
            previewValue = sliderValueFromMouse(mouseX);
            return true;
        }
        for (int i = 0; i < VERTICES.length; i++) {
            int cx = x + (int) VERTICES[i][0];
            int cy = y + (int) VERTICES[i][1] - 1;
            if (inLabel(mouseX, mouseY, cx, cy)) {
                selectedStat = i;
                playClick();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Returns false because clicks reach the overlay through handleClick, called from the
        // widget mixin. Handling them here too would act twice.
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingSlider && isEvTab()) {
            previewValue = sliderValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release ends the drag and is consumed even if the tab changed meanwhile. In that
        // case nothing is sent.
        if (draggingSlider) {
            draggingSlider = false;
            if (isEvTab()) {
                previewValue = sliderValueFromMouse(mouseX);
                // No packet is sent when the value is unchanged, though the click sound still
                // plays.
                if (previewValue != currentEv(selectedStat)) {
                    sendTarget(selectedStat, previewValue);
                }
                playClick();
            }
            return true;
        }
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
        // Focus is only stored for the listener interface. Nothing in this class reads it.
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
