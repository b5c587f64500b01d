/*
 * Shows a full-screen, scrollable table of items, each with a price and a chance, built from an
 * NBT payload. `receive` opens the screen, and the constructor parses the payload into `entries`
 * once. Every frame `render` first recomputes the panel geometry from the window size, then draws
 * the header, the clipped rows, the scrollbar, the footer and the back button. The wheel, click
 * and drag handlers all share the `scroll` pixel offset and the geometry fields. `layout` reclamps
 * `scroll` so that a resize cannot leave it past the end.
 */
package com.garlania.civ.client.merchant;

import com.cobblemon.mod.common.CobblemonSounds;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class BlackMarketProbabilityScreen extends Screen {

  /**
   * Each row takes 28 pixels: 26 are filled and 2 are left as a gap. The same value converts the
   * pixel scroll offset into a row index.
   */
  private static final int ROW_HEIGHT = 28;
  private static final int HEADER_HEIGHT = 48;
  private static final int FOOTER_HEIGHT = 44;
  private static final int MAX_PANEL_WIDTH = 610;
  private static final int MIN_PANEL_WIDTH = 300;

  /**
   * Holds at most 256 rows, and only items that resolve to a non-empty stack.
   */
  private final List<Entry> entries = new ArrayList<>();
  /**
   * Pixel offset of the list's top, kept between 0 and maxScroll().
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

  /**
   * Private, so the screen is only created through receive.
   */
  private BlackMarketProbabilityScreen(CompoundTag payload) {
    super(Component.translatable("gui.incandescentveritycore.black_market_probability.title"));
    applyPayload(payload);
  }

  /**
   * Replaces whatever screen is currently open with a new one built from the payload.
   */
  public static void receive(CompoundTag payload) {
    Minecraft.getInstance().setScreen(new BlackMarketProbabilityScreen(payload));
  }

  private void applyPayload(CompoundTag payload) {
    entries.clear();
    ListTag values = payload.getList("entries", net.minecraft.nbt.Tag.TAG_COMPOUND);
    // Entries past the 256th are ignored.
    for (int index = 0; index < values.size() && index < 256; index++) {
      CompoundTag value = values.getCompound(index);
      ResourceLocation id = ResourceLocation.tryParse(value.getString("id"));
      // Ids that do not parse are skipped silently.
      if (id == null) {
        continue;
      }
      // Ids not found in the item registry become an empty stack and are dropped below.
      ItemStack stack =
          BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
      if (!stack.isEmpty()) {
        // Chance is stored in basis points and clamped to 0..10000, that is 0% to 100%. A missing
        // price or chance key reads as 0.
        entries.add(
            new Entry(stack, value.getInt("price"), Mth.clamp(value.getInt("chance"), 0, 10_000)));
      }
    }
  }

  @Override
  protected void init() {
    // Sets up the geometry on init so the mouse handlers have valid bounds even before the first
    // render.
    layout();
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // Layout is redone every frame so that window resizes take effect immediately.
    layout();
    // renderBackground is overridden to do nothing, so this translucent fill is the only dimming
    // behind the panel.
    graphics.fill(0, 0, width, height, 0xE60A0D12);
    graphics.fill(
        panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF0181E22);
    graphics.fill(
        panelX, panelY, panelX + 3, panelY + panelHeight, 0xFFB58A47);
    graphics.fill(panelX + 3, panelY, panelX + panelWidth, panelY + 2, 0xFFFFD86B);
    outline(graphics, panelX, panelY, panelWidth, panelHeight, 0xFF6C4D32);
    graphics.drawCenteredString(font, title, width / 2, panelY + 10, 0xFFFFD86B);
    graphics.drawCenteredString(
        font,
        Component.translatable("gui.incandescentveritycore.black_market_probability.subtitle"),
        width / 2,
        panelY + 27,
        0xFFB7C5C9);

    int contentLeft = panelX + 12;
    int contentRight = panelX + panelWidth - 20;
    graphics.drawString(
        font,
        Component.translatable("gui.incandescentveritycore.black_market_probability.item"),
        contentLeft + 4,
        listTop - 13,
        0xFF84999F,
        false);
    graphics.drawString(
        font,
        Component.translatable("gui.incandescentveritycore.black_market_probability.price"),
        contentRight - 150,
        listTop - 13,
        0xFF84999F,
        false);
    String chanceHeader =
        Component.translatable("gui.incandescentveritycore.black_market_probability.chance")
            .getString();
    graphics.drawString(
        font,
        chanceHeader,
        contentRight - font.width(chanceHeader) - 8,
        listTop - 13,
        0xFF84999F,
        false);

    graphics.enableScissor(contentLeft, listTop, contentRight, listBottom);
    // Starts at the first row that is even partly visible. With scroll 70, first is 2 and y is
    // listTop minus 14, so the scissor cuts off the top 14 pixels of row 2.
    int first = Math.max(0, (int) (scroll / ROW_HEIGHT));
    int y = listTop - (int) scroll + first * ROW_HEIGHT;
    Entry hovered = null;
    for (int index = first; index < entries.size() && y < listBottom; index++, y += ROW_HEIGHT) {
      Entry entry = entries.get(index);
      // The hover test also requires the cursor to be inside the list bounds. This stops rows that
      // are clipped away from being hovered.
      boolean rowHovered =
          mouseX >= contentLeft
              && mouseX < contentRight
              && mouseY >= y
              && mouseY < y + ROW_HEIGHT - 2
              && mouseY >= listTop
              && mouseY < listBottom;
      graphics.fill(
          contentLeft,
          y,
          contentRight,
          y + ROW_HEIGHT - 2,
          rowHovered ? 0xCC344249 : index % 2 == 0 ? 0x8830393E : 0x88272F33);
      graphics.renderItem(entry.stack(), contentLeft + 4, y + 5);
      String name = entry.stack().getHoverName().getString();
      // Names are cut to at least 80 pixels. At the maximum panel width of 610 they get 330
      // pixels.
      int maxNameWidth = Math.max(80, panelWidth - 280);
      graphics.drawString(
          font, font.plainSubstrByWidth(name, maxNameWidth), contentLeft + 28, y + 9, 0xFFF0F3F4,
          false);
      // Uses digit grouping under the root locale, so 12345 shows as "12,345 CD".
      String price = NumberFormat.getIntegerInstance(Locale.ROOT).format(entry.price()) + " CD";
      graphics.drawString(
          font,
          price,
          contentRight - 150,
          y + 9,
          0xFFFFD166,
          false);
      String chance = formatChance(entry.basisPoints());
      graphics.drawString(
          font,
          chance,
          contentRight - font.width(chance) - 8,
          y + 9,
          0xFF7FE1B2,
          false);
      if (rowHovered) {
        hovered = entry;
      }
    }
    // The scissor must be disabled here because the scrollbar and footer lie outside the clipped
    // list area.
    graphics.disableScissor();
    renderScrollbar(graphics, mouseX, mouseY);

    // The footer text is wrapped to the panel width minus 28 and drawn at 10-pixel line spacing.
    List<FormattedCharSequence> footer =
        font.split(
            Component.translatable(
                "gui.incandescentveritycore.black_market_probability.footer"),
            panelWidth - 28);
    int footerY = listBottom + 7;
    for (FormattedCharSequence line : footer) {
      graphics.drawCenteredString(font, line, width / 2, footerY, 0xFF9BAEB2);
      footerY += 10;
    }
    drawBack(graphics, mouseX, mouseY);

    // The tooltip is drawn last so that it appears above the footer and the back button.
    if (hovered != null) {
      graphics.renderTooltip(font, hovered.stack(), mouseX, mouseY);
    }
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    if (mouseX >= panelX
        && mouseX <= panelX + panelWidth
        && mouseY >= listTop
        && mouseY <= listBottom) {
      // Only applies over the list area. One wheel notch moves two rows (56 pixels), and a
      // positive scrollY scrolls upward.
      scroll = Mth.clamp(scroll - scrollY * ROW_HEIGHT * 2.0, 0.0, maxScroll());
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // The back button is checked before the scrollbar, so a left click on it always closes the
    // screen.
    if (button == 0 && backHovered(mouseX, mouseY)) {
      playClickSound();
      onClose();
      return true;
    }
    // The hit area is 2 pixels wider than the 6-pixel track on each side. It is inactive when all
    // rows fit.
    if (button == 0
        && maxScroll() > 0.0
        && mouseX >= scrollbarX - 2
        && mouseX <= scrollbarX + 8
        && mouseY >= listTop
        && mouseY <= listBottom) {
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
    // Releasing any mouse button ends a scrollbar drag.
    draggingScrollbar = false;
    return super.mouseReleased(mouseX, mouseY, button);
  }

  @Override
  public void onClose() {
    // Closes to no screen at all rather than reopening a previous one.
    if (minecraft != null) {
      minecraft.setScreen(null);
    }
  }

  @Override
  public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

  private void layout() {
    // The panel is the window width minus 24, bounded to 300..610; a 400-wide window gives 376.
    // The panel height is the window height minus 24, but at least 170.
    panelWidth = Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, width - 24));
    panelHeight = Math.max(170, height - 24);
    panelX = (width - panelWidth) / 2;
    panelY = (height - panelHeight) / 2;
    listTop = panelY + HEADER_HEIGHT;
    listBottom = panelY + panelHeight - FOOTER_HEIGHT;
    scrollbarX = panelX + panelWidth - 13;
    // Reclamped here because a larger window shrinks maxScroll.
    scroll = Mth.clamp(scroll, 0.0, maxScroll());
  }

  private double maxScroll() {
    // Total row height minus visible height. For example, 10 rows (280 pixels) in a 200-pixel list
    // give 80. An empty list gives 0.
    return Math.max(0.0, entries.size() * ROW_HEIGHT - (listBottom - listTop));
  }

  private void setScrollFromMouse(double mouseY) {
    int trackHeight = listBottom - listTop;
    // The thumb size is track² / content height, at least 18 pixels, and equal to the track when
    // everything fits. With track 200 and content 280 it is 142.
    int thumbHeight =
        Math.max(18, trackHeight * trackHeight / Math.max(trackHeight, entries.size() * ROW_HEIGHT));
    int travel = Math.max(1, trackHeight - thumbHeight);
    // Keeps the thumb centred on the cursor. With thumb 142 and travel 58, the cursor at
    // listTop+71 gives 0, and at listTop+129 gives maxScroll (80).
    scroll =
        Mth.clamp(
            (mouseY - listTop - thumbHeight / 2.0) / travel * maxScroll(), 0.0, maxScroll());
  }

  private void renderScrollbar(GuiGraphics graphics, int mouseX, int mouseY) {
    int trackHeight = listBottom - listTop;
    graphics.fill(scrollbarX, listTop, scrollbarX + 6, listBottom, 0xFF0D1113);
    // The empty track is still drawn, but the thumb is drawn only when there is something to
    // scroll.
    if (maxScroll() <= 0.0) {
      return;
    }
    int thumbHeight =
        Math.max(18, trackHeight * trackHeight / Math.max(trackHeight, entries.size() * ROW_HEIGHT));
    int travel = trackHeight - thumbHeight;
    // Places the thumb in proportion to scroll over maxScroll, using the same thumb size that
    // setScrollFromMouse uses.
    int thumbY = listTop + (int) Math.round(scroll / maxScroll() * travel);
    boolean hovered =
        mouseX >= scrollbarX - 2
            && mouseX <= scrollbarX + 8
            && mouseY >= listTop
            && mouseY <= listBottom;
    graphics.fill(
        scrollbarX,
        thumbY,
        scrollbarX + 6,
        thumbY + thumbHeight,
        hovered || draggingScrollbar ? 0xFFFFD166 : 0xFFB58A47);
  }

  private void drawBack(GuiGraphics graphics, int mouseX, int mouseY) {
    int x = panelX + 10;
    int y = panelY + panelHeight - 27;
    // Uses the same rectangle as backHovered; the two must change together.
    boolean hovered = mouseX >= x && mouseX < x + 50 && mouseY >= y && mouseY < y + 18;
    graphics.fill(x, y, x + 50, y + 18, hovered ? 0xFFD08B27 : 0xB02D1821);
    outline(graphics, x, y, 50, 18, hovered ? 0xFFFFD86B : 0xFF9B7142);
    graphics.drawCenteredString(
        font,
        Component.translatable("gui.incandescentveritycore.black_market_probability.back"),
        x + 25,
        y + 5,
        hovered ? 0xFFFFF0B8 : 0xFFE5C779);
  }

  private boolean backHovered(double mouseX, double mouseY) {
    int x = panelX + 10;
    int y = panelY + panelHeight - 27;
    return mouseX >= x && mouseX < x + 50 && mouseY >= y && mouseY < y + 18;
  }

  private void playClickSound() {
    if (minecraft != null) {
      minecraft
          .getSoundManager()
          .play(SimpleSoundInstance.forUI(CobblemonSounds.GUI_CLICK, 1.0F));
    }
  }

  private static String formatChance(int basisPoints) {
    // Converts basis points to a percent with two decimals, so 2500 becomes "25.00%".
    return String.format(Locale.ROOT, "%.2f%%", basisPoints / 100.0F);
  }

  /**
   * Draws four 1-pixel edges inside the given rectangle.
   */
  private static void outline(
      GuiGraphics graphics, int x, int y, int width, int height, int color) {
    graphics.fill(x, y, x + width, y + 1, color);
    graphics.fill(x, y + height - 1, x + width, y + height, color);
    graphics.fill(x, y, x + 1, y + height, color);
    graphics.fill(x + width - 1, y, x + width, y + height, color);
  }

  /**
   * One table row: the display stack, its price, and its chance in basis points.
   */
  private record Entry(ItemStack stack, int price, int basisPoints) {}
}
