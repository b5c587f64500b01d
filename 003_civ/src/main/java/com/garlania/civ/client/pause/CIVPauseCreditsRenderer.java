package com.garlania.civ.client.pause;

import com.garlania.civ.client.halloffame.LocalHallOfFameScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The credits panel that PauseScreenMixin draws at the right edge of the pause screen: the credit
 * lines, three links and the hall of fame entry, scrolled inside a fixed viewport. render returns
 * where everything was drawn, and the input methods act on those bounds.
 */
public final class CIVPauseCreditsRenderer {
    // The links' addresses are not in the repository; these are placeholders.
    private static final String DISCORD_URL = "https://discord.gg/example";
    private static final String POKESTIR_URL = "https://example.com/pokestir";
    private static final String SPAKE_URL = "https://example.com/spake";
    private static final int PANEL_WIDTH = 140;
    private static final int MARGIN = 8;
    private static final int LINE_HEIGHT = 12;
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int MIN_THUMB_HEIGHT = 10;
    /**
     * Pixels moved by one wheel notch.
     */
    private static final double SCROLL_STEP = 12D;
    /**
     * Room left free for the vanilla pause buttons, which span 204 px around the centre.
     */
    private static final int VANILLA_HALF_WIDTH = 110;
    private static final List<String> CREDIT_KEYS = List.of("riding_fix", "datapack_authorization",
            "resource_pack_authorization", "npc_guest", "music_pack");

    private CIVPauseCreditsRenderer() {
    }

    /**
     * Draws the panel with scroll clamped to its range, PANEL_WIDTH wide or, on a narrower screen,
     * as wide as the room right of the vanilla buttons (96 px at 427 GUI px), its lines clipped by
     * the viewport. With no room there nothing is drawn and EMPTY is returned.
     */
    public static InteractionBounds render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, double scroll) {
        int x = Math.max(screen.width - PANEL_WIDTH - MARGIN, screen.width / 2 + VANILLA_HALF_WIDTH);
        int width = screen.width - MARGIN - x;
        if (width <= 0) {
            return InteractionBounds.EMPTY;
        }
        Font font = Minecraft.getInstance().font;
        List<Component> lines = CREDIT_KEYS.stream()
                .<Component>map(key -> Component.translatable("gui.incandescentveritycore.pause.credits." + key))
                .toList();
        // Links follow the credit lines: Discord, Pokestir, Spake, hall of fame.
        int linkCount = 4;
        int contentHeight = (lines.size() + linkCount) * LINE_HEIGHT;
        int viewportHeight = Math.min(contentHeight, screen.height - 2 * MARGIN);
        double maxScroll = Math.max(0, contentHeight - viewportHeight);
        double clamped = Mth.clamp(scroll, 0D, maxScroll);
        Area viewport = new Area(x, MARGIN, width, viewportHeight);

        graphics.fill(x - 4, MARGIN - 4, x + width + 4, MARGIN + viewportHeight + 4, 0x90000000);
        graphics.enableScissor(x, MARGIN, x + width, MARGIN + viewportHeight);
        int y = MARGIN - (int) clamped;
        for (Component line : lines) {
            graphics.drawString(font, line, x, y + 2, 0xFFB7C5C9, false);
            y += LINE_HEIGHT;
        }
        Area discord = drawLink(graphics, font, Component.translatable("title.incandescentveritycore.discord"), x, y, viewport, mouseX, mouseY);
        Area pokestir = drawLink(graphics, font, Component.literal("Pokestir"), x, y + LINE_HEIGHT, viewport, mouseX, mouseY);
        Area spake = drawLink(graphics, font, Component.literal("Spake"), x, y + 2 * LINE_HEIGHT, viewport, mouseX, mouseY);
        Area hallOfFame = drawLink(graphics, font, Component.translatable("gui.incandescentveritycore.hall_of_fame.title"),
                x, y + 3 * LINE_HEIGHT, viewport, mouseX, mouseY);
        graphics.disableScissor();

        Area track = Area.EMPTY;
        Area thumb = Area.EMPTY;
        if (maxScroll > 0) {
            track = new Area(x + width - SCROLLBAR_WIDTH, MARGIN, SCROLLBAR_WIDTH, viewportHeight);
            int thumbHeight = Math.max(MIN_THUMB_HEIGHT, viewportHeight * viewportHeight / contentHeight);
            int thumbY = track.y() + (int) Math.round((viewportHeight - thumbHeight) * clamped / maxScroll);
            thumb = new Area(track.x(), thumbY, SCROLLBAR_WIDTH, thumbHeight);
            graphics.fill(track.x(), track.y(), track.x() + SCROLLBAR_WIDTH, track.y() + viewportHeight, 0xFF202020);
            graphics.fill(thumb.x(), thumb.y(), thumb.x() + SCROLLBAR_WIDTH, thumb.y() + thumbHeight, 0xFF9BAEB2);
        }
        return new InteractionBounds(new ScrollBounds(viewport, track, thumb, clamped, maxScroll),
                discord, pokestir, spake, hallOfFame);
    }

    /**
     * Draws one link line, highlighted under the mouse, and returns its clickable area: the part
     * of the line inside the viewport, or EMPTY when it is scrolled out of sight.
     */
    private static Area drawLink(GuiGraphics graphics, Font font, Component text, int x, int y, Area viewport,
                                 int mouseX, int mouseY) {
        int top = Math.max(y, viewport.y());
        int bottom = Math.min(y + LINE_HEIGHT, viewport.y() + viewport.height());
        Area area = bottom > top ? new Area(x, top, Math.min(font.width(text), viewport.width()), bottom - top) : Area.EMPTY;
        int color = area.contains(mouseX, mouseY) ? 0xFFFFFFFF : 0xFF5BCBD1;
        graphics.drawString(font, text, x, y + 2, color, false);
        return area;
    }

    /**
     * The scroll that puts the thumb's top at mouseY - grabOffset, clamped to the track. Example:
     * track 100 px, thumb 20 px, maxScroll 240: a thumb top 40 px down the track gives 120.
     */
    public static double scrollCreditsFromTrack(double mouseY, ScrollBounds bounds, double grabOffset) {
        int range = bounds.track().height() - bounds.thumb().height();
        if (range <= 0) {
            return bounds.scroll();
        }
        double ratio = (mouseY - grabOffset - bounds.track().y()) / range;
        return Mth.clamp(ratio, 0D, 1D) * bounds.maxScroll();
    }

    /**
     * The scroll after one wheel movement over the credits (a positive scrollY moves up), or NaN
     * when the mouse is not over the credits.
     */
    public static double scrollCredits(double mouseX, double mouseY, double scrollY, ScrollBounds bounds) {
        if (!bounds.viewport().contains(mouseX, mouseY)) {
            return Double.NaN;
        }
        return Mth.clamp(bounds.scroll() - scrollY * SCROLL_STEP, 0D, bounds.maxScroll());
    }

    public static boolean openDiscord(Screen screen, double mouseX, double mouseY, Area area) {
        return openLink(screen, mouseX, mouseY, area, DISCORD_URL);
    }

    public static boolean openPokestir(Screen screen, double mouseX, double mouseY, Area area) {
        return openLink(screen, mouseX, mouseY, area, POKESTIR_URL);
    }

    public static boolean openSpake(Screen screen, double mouseX, double mouseY, Area area) {
        return openLink(screen, mouseX, mouseY, area, SPAKE_URL);
    }

    public static boolean openHallOfFame(Screen screen, double mouseX, double mouseY, InteractionBounds bounds) {
        if (!bounds.hallOfFame().contains(mouseX, mouseY)) {
            return false;
        }
        LocalHallOfFameScreen.open(screen);
        return true;
    }

    /**
     * Asks for confirmation before the browser opens; returns whether the click was on the link.
     */
    private static boolean openLink(Screen screen, double mouseX, double mouseY, Area area, String url) {
        if (!area.contains(mouseX, mouseY)) {
            return false;
        }
        ConfirmLinkScreen.confirmLinkNow(screen, url, true);
        return true;
    }

    /**
     * A screen rectangle; EMPTY contains no point.
     */
    public record Area(int x, int y, int width, int height) {
        public static final Area EMPTY = new Area(0, 0, 0, 0);

        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * Where the credits were drawn: the viewport, the scrollbar track and thumb (EMPTY when all
     * lines fit), and the scroll in pixels within 0..maxScroll.
     */
    public record ScrollBounds(Area viewport, Area track, Area thumb, double scroll, double maxScroll) {
        public static final ScrollBounds EMPTY = new ScrollBounds(Area.EMPTY, Area.EMPTY, Area.EMPTY, 0D, 0D);
    }

    public record InteractionBounds(ScrollBounds creditsScroll, Area discord, Area pokestir, Area spake, Area hallOfFame) {
        public static final InteractionBounds EMPTY =
                new InteractionBounds(ScrollBounds.EMPTY, Area.EMPTY, Area.EMPTY, Area.EMPTY, Area.EMPTY);
    }
}
