/*
 * A full-screen list of every item a cobbledollars bank offers, each shown with its price and
 * sorted cheapest first. The list scrolls with the mouse wheel or a draggable scrollbar, and a
 * back button returns to the parent screen. Entries are built once in the constructor. layout()
 * recomputes the panel geometry from the screen size on init and on every frame, then clamps
 * scroll, so resizing never leaves the list scrolled past its end. render draws only the rows that
 * overlap the list area, clips them with a scissor, and shows a tooltip for the hovered row.
 */
package com.garlania.civ.client.bank;

import fr.harmex.cobbledollars.common.api.bank.Bank;
import fr.harmex.cobbledollars.common.api.shop.Offer;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class CIVBankPriceScreen extends Screen {
    /**
     * Each row is drawn 22 px tall, which leaves a 2 px gap before the next one.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int HEADER_HEIGHT = 34;
    private static final int FOOTER_HEIGHT = 30;
    private static final int MAX_PANEL_WIDTH = 520;

    private final Screen parent;
    private final List<PriceEntry> entries;
    /**
     * Pixel offset of the list from its top, kept within 0 to maxScroll().
     */
    private double scroll;
    private boolean draggingScrollbar;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int listTop;
    private int listBottom;
    private int scrollbarX;
    private Button backButton;

    public CIVBankPriceScreen(Screen parent, Bank bank) {
        super(Component.translatable("gui.incandescentveritycore.bank_prices.title"));
        this.parent = parent;
        this.entries = createEntries(bank);
    }

    @Override
    protected void init() {
        layout();
        // The button sits in the footer, 23 px above the panel bottom and centred at 104 px wide.
        backButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.incandescentveritycore.bank_prices.back"),
                        button -> onClose())
                .bounds(width / 2 - 52, panelY + panelHeight - 23, 104, 18)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xE60A0F12);
        layout();

        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF0181E22);
        graphics.fill(panelX, panelY, panelX + 3, panelY + panelHeight, 0xFF6EA66B);
        graphics.fill(panelX + 3, panelY, panelX + panelWidth, panelY + 1, 0xFF65757D);
        graphics.drawCenteredString(font, title, width / 2, panelY + 10, 0xFFF4F7F8);

        int contentLeft = panelX + 12;
        int contentRight = panelX + panelWidth - 19;
        graphics.enableScissor(contentLeft, listTop, contentRight, listBottom);

        // For example, with scroll 50 the first row is 2 and y is listTop - 2, so that row pokes
        // above the list and the scissor trims it.
        int first = Math.max(0, (int) (scroll / ROW_HEIGHT));
        int y = listTop - (int) scroll + first * ROW_HEIGHT;
        PriceEntry hovered = null;
        for (int index = first; index < entries.size() && y < listBottom; index++, y += ROW_HEIGHT) {
            PriceEntry entry = entries.get(index);
            // Hover also requires the mouse to be inside the list area, so clipped parts of rows
            // and the 2 px gaps do not count.
            boolean isHovered = mouseX >= contentLeft
                    && mouseX < contentRight
                    && mouseY >= y && mouseY >= listTop && mouseY < listBottom
                    && mouseY < y + ROW_HEIGHT - 2;
            graphics.fill(contentLeft, y, contentRight, y + ROW_HEIGHT - 2,
                    isHovered ? 0xCC344249 : (index % 2 == 0 ? 0x8830393E : 0x88272F33));
            graphics.renderItem(entry.stack(), contentLeft + 4, y + 3);
            graphics.drawString(font,
                    font.plainSubstrByWidth(entry.stack().getHoverName().getString(), panelWidth - 155),
                    contentLeft + 25, y + 7, 0xFFF0F3F4, false);

            String price = formatPrice(entry.price());
            graphics.drawString(font, price, contentRight - font.width(price) - 6, y + 7, 0xFFFFD166, false);

            if (isHovered) {
                hovered = entry;
            }
        }
        graphics.disableScissor();
        renderScrollbar(graphics, mouseX, mouseY);
        // super.render is not called, so the back button has to be drawn here.
        backButton.render(graphics, mouseX, mouseY, partialTick);

        if (hovered != null) {
            // The tooltip is drawn last so it appears above everything else.
            graphics.renderTooltip(font, hovered.stack(), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= panelX && mouseX <= panelX + panelWidth && mouseY >= listTop && mouseY <= listBottom) {
            // One wheel notch moves the list 48 px, or two rows; scrolling up (positive scrollY)
            // moves toward the top.
            scroll = Mth.clamp(scroll - scrollY * ROW_HEIGHT * 2.0, 0.0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit area covers the 6 px track plus 2 px on each side, and a click jumps the thumb
        // to the cursor.
        if (button == 0 && maxScroll() > 0.0
                && mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + 8
                && mouseY >= listTop && mouseY <= listBottom) {
            draggingScrollbar = true;
            setScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar && button == 0) {
            setScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button anywhere ends a drag.
        draggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private void layout() {
        // For a screen 400 px wide the panel is min(520, max(270, 368)) = 368 px. The height floor
        // of 150 can make the panel taller than a small screen.
        panelWidth = Math.min(MAX_PANEL_WIDTH, Math.max(270, width - 32));
        panelHeight = Math.max(150, height - 28);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        listTop = panelY + HEADER_HEIGHT;
        listBottom = panelY + panelHeight - FOOTER_HEIGHT;
        scrollbarX = panelX + panelWidth - 13;
        scroll = Mth.clamp(scroll, 0.0, maxScroll());
    }

    private void renderScrollbar(GuiGraphics graphics, int mouseX, int mouseY) {
        int trackHeight = listBottom - listTop;
        graphics.fill(scrollbarX, listTop, scrollbarX + 6, listBottom, 0xFF0D1113);
        if (maxScroll() <= 0.0) {
            return;
        }

        // The thumb is sized in proportion to how much of the list is visible. A 200 px track with
        // 20 rows (480 px) gives 200*200/480 = 83 px, never less than 18.
        int thumbHeight = Math.max(18, trackHeight * trackHeight / Math.max(trackHeight, entries.size() * ROW_HEIGHT));
        int travel = trackHeight - thumbHeight;
        int thumbY = listTop + (int) Math.round(scroll / maxScroll() * travel);
        boolean hovered = mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + 8
                && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        graphics.fill(scrollbarX + 1, thumbY, scrollbarX + 5, thumbY + thumbHeight,
                hovered || draggingScrollbar ? 0xFFE6C85C : 0xFF82949C);
    }

    private void setScrollFromMouse(double mouseY) {
        int trackHeight = listBottom - listTop;
        int thumbHeight = Math.max(18, trackHeight * trackHeight / Math.max(trackHeight, entries.size() * ROW_HEIGHT));
        // The thumb is centred on the cursor. The 1.0 floor avoids dividing by zero when the thumb
        // fills the track.
        double ratio = (mouseY - listTop - thumbHeight / 2.0) / Math.max(1.0, trackHeight - thumbHeight);
        scroll = Mth.clamp(ratio, 0.0, 1.0) * maxScroll();
    }

    private double maxScroll() {
        // For example, 20 rows in a 200 px list give 480 - 200 = 280 px; a list that fits gives 0.
        return Math.max(0, entries.size() * ROW_HEIGHT - (listBottom - listTop));
    }

    private static List<PriceEntry> createEntries(Bank bank) {
        List<PriceEntry> result = new ArrayList<>();
        // Each non-empty stack of an offer becomes its own row, so an offer with several items
        // produces several rows at the same price.
        for (Offer offer : bank.getOffers().keySet()) {
            for (ItemStack stack : offer.getItems()) {
                if (!stack.isEmpty()) {
                    result.add(new PriceEntry(stack, offer.getPrice()));
                }
            }
        }
        // Ties on price are broken by name, ignoring case, and then by the item's string form, so
        // the order stays stable.
        result.sort(Comparator.comparing(PriceEntry::price)
                .thenComparing(entry -> entry.stack().getHoverName().getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(entry -> entry.stack().getItem().toString()));
        return List.copyOf(result);
    }

    private static String formatPrice(BigInteger price) {
        // Locale.ROOT always groups with commas, so 1234567 becomes "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.ROOT).format(price);
    }

    private record PriceEntry(ItemStack stack, BigInteger price) {
    }
}
