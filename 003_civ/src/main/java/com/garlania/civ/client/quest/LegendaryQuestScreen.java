/*
 * Client-side screen that lists the legendary quest chains from the catalog as a scrollable
 * five-column grid of cards, with a search box, generation and tier dropdown filters, hover
 * tooltips showing every portrait in a chain, and a confirmation modal that sends an accept packet
 * to the server. Quest state arrives through receiveStates: if this screen is open, its three id
 * sets are replaced in place; otherwise the state is parked in a static slot that tickPendingOpen
 * turns into a new screen once no dialogue session and no other screen is showing. init lays out
 * the fixed rectangles from the window size, while render rebuilds the card cells, scroll limits,
 * menu option rectangles and modal buttons every frame. The mouse handlers hit-test against
 * whatever the latest render produced. Opening and closing are timestamp-driven fades, and onClose
 * only starts the exit fade; render dismisses the screen when that fade ends.
 */
package com.garlania.civ.client.quest;

import com.cobblemon.mod.common.CobblemonSounds;
import com.cobblemon.mod.common.api.gui.GuiUtilsKt;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.blaze3d.systems.RenderSystem;
import com.garlania.civ.network.AcceptLegendaryQuestPacket;
import com.garlania.civ.quest.legendary.CIVLegendaryQuestCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.dialogue.network.ClientDialogueCache;
import org.joml.Quaternionf;

/**
 * isPauseScreen returns false, so the game keeps ticking while this screen is shown.
 */
public final class LegendaryQuestScreen extends Screen {

    /**
     * Cards per grid row; a card's column is its list index modulo this value and its row is the
     * index divided by it.
     */
    private static final int COLUMNS = 5;
    private static final int CARD_GAP = 6;
    /**
     * Lower and upper bounds that init clamps the computed card height to, whatever the window
     * size.
     */
    private static final int MIN_CARD_HEIGHT = 48;
    private static final int MAX_CARD_HEIGHT = 76;
    /**
     * Number of card rows init tries to fit into the viewport when it sizes the cards.
     */
    private static final int VISIBLE_ROWS = 3;
    /**
     * Length of the fade-in for the panel, also reused for the confirmation modal's own fade-in.
     */
    private static final int ENTER_DURATION_MS = 300;
    /**
     * Length of the fade-out that starts in onClose; render closes the screen once it has fully
     * elapsed.
     */
    private static final int EXIT_DURATION_MS = 240;
    private static final int PANEL_MAX_WIDTH = 760;
    private static final int PANEL_MAX_HEIGHT = 480;
    /**
     * Distance from the panel top to the top of the card viewport; the search and filter row sits
     * at +83 with height 20, so it ends at +103, just above the grid.
     */
    private static final int PANEL_HEADER_HEIGHT = 108;
    /**
     * Z offset applied before drawing 3D portrait models so they render in front of the flat card
     * fills beneath them.
     */
    private static final int PORTRAIT_DEPTH = 220;
    /**
     * Step sizes for the tooltip tile grid; each tile is drawn 4 pixels narrower and shorter than
     * its step.
     */
    private static final int TOOLTIP_TILE_WIDTH = 72;
    private static final int TOOLTIP_TILE_HEIGHT = 48;
    /**
     * State received while this screen was not open; only the most recent call is kept, and
     * tickPendingOpen consumes it.
     */
    private static PanelState pendingState;
    /**
     * Portrait cache shared by all instances, keyed by species id plus joined aspects; when
     * creation returns null, HashMap.computeIfAbsent stores nothing, so that key is retried on
     * every lookup.
     */
    private static final Map<String, PortraitRenderData> PORTRAITS = new HashMap<>();

    /**
     * Quest ids from the server, read by stateOf; ACCEPTED is checked before COMPLETED, which is
     * checked before the unlock test.
     */
    private final Set<String> activeQuestIds = new HashSet<>();
    private final Set<String> completedQuestIds = new HashSet<>();
    private final Set<String> unlockedQuestIds = new HashSet<>();
    /**
     * Cards that were on screen in the last render, in panel coordinates; mouseClicked uses them
     * to open the modal.
     */
    private final List<Cell> visibleCells = new ArrayList<>();
    /**
     * Start time of the fade-in; render measures elapsed time from this value.
     */
    private final long openedAt = System.currentTimeMillis();

    /**
     * Generation filter, where 0 means all generations and any other value must equal
     * chain.generation().
     */
    private int selectedGeneration;
    /**
     * Tier filter, where null means all tiers.
     */
    private CIVLegendaryQuestCatalog.Tier selectedTier;
    /**
     * Chain whose confirmation modal is open, or null. While it is set, clicks, scrolls and typed
     * characters are swallowed.
     */
    private CIVLegendaryQuestCatalog.Chain confirmation;
    private EditBox searchBox;
    /**
     * Grid scroll offset in pixels, kept within 0..maxScroll; maxScroll is recomputed during each
     * render.
     */
    private double scroll;
    private double maxScroll;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Vertical bounds of the clipped card area; both init and renderTerminal set them.
     */
    private int viewportTop;
    private int viewportBottom;
    /**
     * Card height set by init from the viewport height.
     */
    private int cardHeight = MAX_CARD_HEIGHT;
    /**
     * Scale and vertical offset of the panel during the fade animation; render writes them and the
     * mouse handlers reuse them to map raw coordinates into panel space.
     */
    private float panelScale = 1.0F;
    private int panelOffsetY;
    /**
     * Set once by onClose; closingAt is when the exit fade began.
     */
    private boolean closing;
    private long closingAt;
    /**
     * Start time of the modal's own fade-in, set when a card is clicked.
     */
    private long confirmationOpenedAt;
    /**
     * Each hit rectangle starts as Rect.EMPTY, which has zero size, so contains returns false
     * until init or render assigns a real rectangle.
     */
    private Rect closeButton = Rect.EMPTY;
    private Rect searchField = Rect.EMPTY;
    private Rect generationFilter = Rect.EMPTY;
    private Rect tierFilter = Rect.EMPTY;
    private Rect confirmButton = Rect.EMPTY;
    private Rect cancelButton = Rect.EMPTY;
    /**
     * Open flags for the two dropdowns; mouseClicked keeps at most one of them open at a time.
     */
    private boolean generationMenuOpen;
    private boolean tierMenuOpen;
    /**
     * Per-menu scroll offsets in pixels. drawFilterMenu clamps them and writes them back.
     */
    private double generationMenuScroll;
    private double tierMenuScroll;
    /**
     * Menu rectangles and their option rows from the last drawFilterMenu call; option index i here
     * matches label index i.
     */
    private Rect generationMenuBounds = Rect.EMPTY;
    private Rect tierMenuBounds = Rect.EMPTY;
    private final List<Rect> generationOptions = new ArrayList<>();
    private final List<Rect> tierOptions = new ArrayList<>();

    /**
     * The constructor is private, so the screen can only be created through tickPendingOpen.
     */
    private LegendaryQuestScreen(List<String> active, List<String> completed, List<String> unlocked) {
        super(Component.translatable("gui.incandescentveritycore.legendary.title"));
        this.activeQuestIds.addAll(active);
        this.completedQuestIds.addAll(completed);
        this.unlockedQuestIds.addAll(unlocked);
        this.selectedTier = null;
    }

    /**
     * Called with fresh quest state; an open instance has its sets cleared and refilled, and any
     * open modal is dropped so it cannot act on the old state.
     */
    public static void receiveStates(List<String> activeQuestIds, List<String> completedQuestIds, List<String> unlockedQuestIds) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof LegendaryQuestScreen screen) {
            screen.activeQuestIds.clear();
            screen.activeQuestIds.addAll(activeQuestIds);
            screen.completedQuestIds.clear();
            screen.completedQuestIds.addAll(completedQuestIds);
            screen.unlockedQuestIds.clear();
            screen.unlockedQuestIds.addAll(unlockedQuestIds);
            screen.confirmation = null;
            return;
        }
        // No instance is open, so the state is parked; a later call made before tickPendingOpen
        // runs replaces it.
        pendingState = new PanelState(activeQuestIds, completedQuestIds, unlockedQuestIds);
    }

    /**
     * Opens the parked state as a screen on a call where it can be shown; without a player the
     * state is discarded, and while a dialogue session or any screen is showing it stays parked
     * for a later call.
     */
    public static void tickPendingOpen() {
        if (pendingState == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            pendingState = null;
            return;
        }
        if (ClientDialogueCache.INSTANCE.getCurrentSession() != null || minecraft.screen != null) {
            return;
        }
        // The slot is cleared before setScreen, so a later call cannot open the same state twice.
        PanelState state = pendingState;
        pendingState = null;
        minecraft.setScreen(new LegendaryQuestScreen(state.activeQuestIds(), state.completedQuestIds(), state.unlockedQuestIds()));
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on resize and builds a new EditBox, so the previous query is carried
        // over into it.
        String oldQuery = searchBox == null ? "" : searchBox.getValue();
        // Panel size is 70% of the width and 76% of the height, floored at 300x250 and capped at
        // 760x480, then kept 16 pixels inside each edge; for a 480x270 window this gives 336 wide
        // and 250 tall, shrunk to 238.
        panelWidth = Math.min(PANEL_MAX_WIDTH, Math.max(300, Math.round(width * 0.70F)));
        panelHeight = Math.min(PANEL_MAX_HEIGHT, Math.max(250, Math.round(height * 0.76F)));
        panelWidth = Math.min(panelWidth, width - 32);
        panelHeight = Math.min(panelHeight, height - 32);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        viewportTop = panelY + PANEL_HEADER_HEIGHT;
        viewportBottom = panelY + panelHeight - 14;
        // Example: panelHeight 400 gives 400-14-108-8 = 270 usable pixels, (270-12)/3 = 86,
        // clamped to 76; panelHeight 238 gives (108-12)/3 = 32, raised to 48.
        int availableHeight = viewportBottom - viewportTop - 8;
        int targetHeight = (availableHeight - (VISIBLE_ROWS - 1) * CARD_GAP) / VISIBLE_ROWS;
        cardHeight = Mth.clamp(targetHeight, MIN_CARD_HEIGHT, MAX_CARD_HEIGHT);
        closeButton = new Rect(panelX + panelWidth - 31, panelY + 10, 20, 20);
        // The search box takes 34% of the inner width (at least 104) and each filter 21% (at least
        // 82), and the row is centered; with panelWidth 336 the row is 104+8+82+82+6 = 282 wide
        // and starts 27 pixels in.
        int controlWidth = panelWidth - 36;
        int searchWidth = Math.max(104, controlWidth * 34 / 100);
        int filterWidth = Math.max(82, controlWidth * 21 / 100);
        int rowWidth = searchWidth + 8 + filterWidth * 2 + 6;
        int rowX = panelX + (panelWidth - rowWidth) / 2;
        int filterX = rowX + searchWidth + 8;
        generationFilter = new Rect(filterX, panelY + 83, filterWidth, 20);
        tierFilter = new Rect(filterX + filterWidth + 6, panelY + 83, filterWidth, 20);
        searchField = new Rect(rowX, panelY + 83, searchWidth, 20);
        // The EditBox sits 25 pixels into the search field, to the right of the drawn magnifier
        // glyph, which is the same x offset drawSearchField uses for its text.
        searchBox = new EditBox(font, searchField.x() + 25, searchField.y() + 2, searchField.width() - 31, 16,
                Component.translatable("gui.incandescentveritycore.legendary.search"));
        searchBox.setMaxLength(40);
        searchBox.setBordered(false);
        searchBox.setTextColor(0xF7F4DF);
        searchBox.setTextColorUneditable(0x7A8588);
        searchBox.setCanLoseFocus(true);
        searchBox.setHint(Component.translatable("gui.incandescentveritycore.legendary.search_hint"));
        searchBox.setValue(oldQuery);
        // Every edit resets the grid to the top, because the filtered list changes length.
        searchBox.setResponder(value -> scroll = 0.0D);
        addRenderableWidget(searchBox);
        // maxScroll still holds the value from the last render, so a preserved scroll cannot
        // exceed the old content height.
        scroll = Mth.clamp(scroll, 0.0D, maxScroll);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Progress rises from 0 to 1 over 300 ms after opening, or falls from 1 to 0 over 240 ms
        // after onClose; eased is that progress shaped by a cubic ease-out.
        long now = System.currentTimeMillis();
        float progress = closing
                ? 1.0F - Mth.clamp((now - closingAt) / (float) EXIT_DURATION_MS, 0.0F, 1.0F)
                : Mth.clamp((now - openedAt) / (float) ENTER_DURATION_MS, 0.0F, 1.0F);
        float eased = easeOutCubic(progress);
        // The exit fade has finished, so the screen is actually removed here, not in onClose.
        if (closing && progress <= 0.0F) {
            minecraft.setScreen(null);
            return;
        }
        drawSacredBackdrop(graphics, eased, now);
        // Panel scale goes from 0.96 to 1.0 and the downward offset from 12 to 0 pixels as eased
        // goes from 0 to 1; at eased 0.5 the scale is 0.98 and the offset is 6.
        panelScale = 0.96F + 0.04F * eased;
        panelOffsetY = Math.round((1.0F - eased) * 12.0F);
        // Scaling is done about the screen center: translate to the center, scale, then translate
        // back.
        graphics.pose().pushPose();
        graphics.pose().translate(width / 2.0F, height / 2.0F + panelOffsetY, 0.0F);
        graphics.pose().scale(panelScale, panelScale, 1.0F);
        graphics.pose().translate(-width / 2.0F, -height / 2.0F, 0.0F);
        // Map the mouse position into the scaled panel's coordinate space.
        double scaledMouseX = (mouseX - width / 2.0D) / panelScale + width / 2.0D;
        double scaledMouseY = (mouseY - height / 2.0D - panelOffsetY) / panelScale + height / 2.0D;
        // Mapped mouse coordinates go in so that the hover tests inside renderTerminal line up
        // with the scaled drawing.
        renderTerminal(graphics, (int) scaledMouseX, (int) scaledMouseY, partialTick, eased, now);
        graphics.pose().popPose();
        // The modal is drawn after the pose is popped and with the raw mouse position, so its
        // button rectangles are in screen space, which is what the unscaled checks in mouseClicked
        // expect.
        if (confirmation != null) {
            renderConfirmation(graphics, mouseX, mouseY, partialTick, eased, now);
        }
    }

    /**
     * Draws the panel chrome, lays out the visible cards, updates the scroll limits and then draws
     * the tooltip and open menus last, so they overlay the cards.
     */
    private void renderTerminal(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, float alpha, long now) {
        int panelRight = panelX + panelWidth;
        int panelBottom = panelY + panelHeight;
        drawArchiveFrame(graphics, panelX, panelY, panelWidth, panelHeight, alpha, now);
        drawHeaderOrnament(graphics, panelX + panelWidth / 2, panelY + 11, alpha, now);
        // Title text scales with panel width; a 336-wide panel gives 0.54, which is raised to the
        // 0.72 floor.
        float titleScale = Mth.clamp(panelWidth / 620.0F, 0.72F, 1.0F);
        drawScaledCenteredString(graphics, title, panelX + panelWidth / 2, panelY + 25, color(0xFFF8DD, alpha), titleScale);
        drawScaledCenteredString(graphics, Component.translatable("gui.incandescentveritycore.legendary.subtitle"),
                panelX + panelWidth / 2, panelY + 40, color(0xC7D9E7, alpha), titleScale * 0.92F);
        drawTitleRule(graphics, panelX + panelWidth / 2, panelY + 53, alpha);
        drawCloseButton(graphics, closeButton, closeButton.contains(mouseX, mouseY), alpha);
        drawSearchField(graphics, mouseX, mouseY, alpha, partialTick);
        drawFilters(graphics, mouseX, mouseY, alpha);
        viewportTop = panelY + PANEL_HEADER_HEIGHT;
        viewportBottom = panelBottom - 14;
        int startX = panelX + 22;
        int gridWidth = panelWidth - 44;
        // Example: gridWidth 292 gives (292 - 24) / 5 = 53-pixel cards; 30 is the floor.
        int cardWidth = Math.max(30, (gridWidth - CARD_GAP * (COLUMNS - 1)) / COLUMNS);
        // Grid content starts 4 pixels below the viewport top and moves up by the scroll offset.
        int firstY = viewportTop + 4 - (int) scroll;
        List<CIVLegendaryQuestCatalog.Chain> visible = filteredChains();
        visibleCells.clear();
        CIVLegendaryQuestCatalog.Chain hovered = null;
        // While a modal or menu is open, cards draw without portraits and no tooltip is shown.
        boolean interactive = confirmation == null && !generationMenuOpen && !tierMenuOpen;
        graphics.enableScissor(panelX + 8, viewportTop, panelRight - 8, viewportBottom);
        for (int index = 0; index < visible.size(); index++) {
            int x = startX + (index % COLUMNS) * (cardWidth + CARD_GAP);
            int y = firstY + (index / COLUMNS) * (cardHeight + CARD_GAP);
            Rect bounds = new Rect(x, y, cardWidth, cardHeight);
            // Cards entirely outside the viewport are skipped and left out of visibleCells, so
            // they cannot be clicked; partly visible cards are kept and drawn clipped.
            if (bounds.bottom() <= viewportTop || bounds.y() >= viewportBottom) {
                continue;
            }
            Cell cell = new Cell(bounds, visible.get(index));
            visibleCells.add(cell);
            renderCard(graphics, cell, index, mouseX, mouseY, partialTick, alpha, interactive);
            // The tooltip trigger is the portrait square only, while a click anywhere on the card
            // opens the modal.
            if (cardPortraitBounds(cell).contains(mouseX, mouseY)) {
                hovered = cell.chain();
            }
        }
        graphics.disableScissor();
        // Example: 12 chains make 3 rows, so the content ends at viewportTop + 4 + 3*82 - 6 + 4 =
        // viewportTop + 248; with a 278-pixel viewport maxScroll is 0.
        int totalRows = (visible.size() + COLUMNS - 1) / COLUMNS;
        int contentBottom = viewportTop + 4 + totalRows * (cardHeight + CARD_GAP) - CARD_GAP + 4;
        maxScroll = Math.max(0, contentBottom - viewportBottom);
        // Clamping here pulls the scroll back after a filter shrinks the list, though the cards
        // above were already placed with the old value for this frame.
        scroll = Mth.clamp(scroll, 0.0D, maxScroll);
        if (visible.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("gui.incandescentveritycore.legendary.no_results"),
                    panelX + panelWidth / 2, viewportTop + 58, color(0xB4C4C3, alpha));
        }
        drawScrollbar(graphics, alpha);
        if (hovered != null && interactive) {
            renderChainTooltip(graphics, hovered, mouseX, mouseY, partialTick, alpha);
        }
        if (generationMenuOpen) {
            drawFilterMenu(graphics, generationFilter, generationOptions, generationLabels(), mouseX, mouseY,
                    alpha, generationMenuScroll, true);
        }
        if (tierMenuOpen) {
            drawFilterMenu(graphics, tierFilter, tierOptions, tierLabels(), mouseX, mouseY,
                    alpha, tierMenuScroll, false);
        }
    }

    /**
     * Draws the search field and its text; the text is scaled to 0.72 and clipped to the field,
     * and the hint shows when the query is empty.
     */
    private void drawSearchField(GuiGraphics graphics, int mouseX, int mouseY, float alpha, float partialTick) {
        int x = searchField.x();
        int y = searchField.y();
        boolean hovered = searchField.contains(mouseX, mouseY);
        drawBeveledPanel(graphics, searchField,
                hovered || searchBox.isFocused() ? 0x111A31 : 0x0B1124,
                hovered || searchBox.isFocused() ? 0xD4B967 : 0x5C5B68, alpha);
        drawSearchGlyph(graphics, x + 10, y + 9, color(0xD9BD70, alpha));
        String query = searchBox.getValue();
        Component shown = query.isEmpty()
                ? Component.translatable("gui.incandescentveritycore.legendary.search_hint")
                : Component.literal(query);
        int shownColor = query.isEmpty() ? 0xA7B1C3 : 0xF7F4DF;
        float textScale = 0.72F;
        graphics.enableScissor(x + 25, y + 2, searchField.right() - 5, searchField.bottom() - 2);
        drawScaledString(graphics, shown, x + 25, y + 6, color(shownColor, alpha), textScale);
        // The cursor is visible for 500 ms and hidden for 500 ms, and it is always drawn after the
        // last character, not at the EditBox cursor position.
        if (searchBox.isFocused() && System.currentTimeMillis() / 500L % 2L == 0L) {
            // The unscaled text width is multiplied by the 0.72 text scale so the cursor lands at
            // the end of the scaled text.
            int cursorX = x + 25 + Math.round(font.width(query) * textScale);
            graphics.fill(cursorX, y + 6, cursorX + 1, y + 14, color(0xF3D47B, alpha));
        }
        graphics.disableScissor();
    }

    private void drawFilters(GuiGraphics graphics, int mouseX, int mouseY, float alpha) {
        boolean generationHovered = generationFilter.contains(mouseX, mouseY);
        boolean tierHovered = tierFilter.contains(mouseX, mouseY);
        drawDropdown(graphics, generationFilter,
                Component.translatable(CIVLegendaryQuestCatalog.generationKey(selectedGeneration)), generationHovered || generationMenuOpen, alpha);
        // The tier label key comes from the enum constant name in lower case, so each Tier
        // constant needs a matching translation.
        String tierKey = selectedTier == null
                ? "gui.incandescentveritycore.legendary.tier.all"
                : "gui.incandescentveritycore.legendary.tier." + selectedTier.name().toLowerCase(Locale.ROOT);
        drawDropdown(graphics, tierFilter, Component.translatable(tierKey), tierHovered || tierMenuOpen, alpha);
    }

    private void drawDropdown(GuiGraphics graphics, Rect bounds, Component label, boolean highlighted, float alpha) {
        drawBeveledPanel(graphics, bounds,
                highlighted ? 0x2B3150 : 0x18213A, highlighted ? 0xF0CD70 : 0x756548, alpha);
        // Label scale follows the dropdown width: 82 pixels gives 0.64, and widths of about 110 or
        // more reach the 0.86 cap.
        float textScale = Mth.clamp(bounds.width() / 128.0F, 0.64F, 0.86F);
        drawScaledCenteredString(graphics, label, bounds.centerX() - 5, bounds.y() + 6,
                color(highlighted ? 0xFFF4CF : 0xBFC8D5, alpha), textScale);
        // Two stacked fills, 5 pixels and then 3 pixels wide, draw the small downward arrow at the
        // right edge.
        graphics.fill(bounds.right() - 13, bounds.y() + 8, bounds.right() - 8, bounds.y() + 9,
                color(highlighted ? 0xFFF0AE : 0x8D9AAE, alpha));
        graphics.fill(bounds.right() - 12, bounds.y() + 9, bounds.right() - 9, bounds.y() + 10,
                color(highlighted ? 0xFFF0AE : 0x8D9AAE, alpha));
    }

    /**
     * Ten labels, where index 0 is the all-generations key and indexes 1 to 9 are those
     * generations; selectGenerationOption uses the option index directly as the generation, so
     * this order must be kept.
     */
    private List<Component> generationLabels() {
        List<Component> labels = new ArrayList<>();
        labels.add(Component.translatable(CIVLegendaryQuestCatalog.generationKey(0)));
        for (int generation = 1; generation <= 9; generation++) {
            labels.add(Component.translatable(CIVLegendaryQuestCatalog.generationKey(generation)));
        }
        return labels;
    }

    /**
     * Option i above 0 is mapped to Tier.values()[i-1] in selectTierOption, so these labels must
     * follow the enum's declaration order after the leading "all" entry.
     */
    private List<Component> tierLabels() {
        return List.of(
                Component.translatable("gui.incandescentveritycore.legendary.tier.all"),
                Component.translatable("gui.incandescentveritycore.legendary.tier.primary"),
                Component.translatable("gui.incandescentveritycore.legendary.tier.secondary"),
                Component.translatable("gui.incandescentveritycore.legendary.tier.mythical"));
    }

    /**
     * Draws one dropdown list under its anchor, rebuilds that menu's option rectangles, and stores
     * its bounds and clamped scroll into the fields for the generation or tier menu, chosen by the
     * flag.
     */
    private void drawFilterMenu(GuiGraphics graphics, Rect anchor, List<Rect> optionRects, List<Component> labels,
            int mouseX, int mouseY, float alpha, double optionScroll, boolean generation) {
        optionRects.clear();
        int rowHeight = 16;
        int menuTop = anchor.bottom() + 4;
        int desiredHeight = labels.size() * rowHeight + 4;
        // The menu fills the space down to 8 pixels above the panel bottom, with at least 36
        // pixels; example: 10 generation rows want 164, and with 120 available the content of 160
        // exceeds the 116 inner height, so maxMenuScroll is 44.
        int availableHeight = Math.max(36, panelY + panelHeight - menuTop - 8);
        int visibleHeight = Math.min(desiredHeight, availableHeight);
        // The menu is at least 132 wide, so it can be wider than its 82-pixel anchor.
        Rect menu = new Rect(anchor.x(), menuTop, Math.max(anchor.width(), 132), visibleHeight);
        int contentHeight = labels.size() * rowHeight;
        int maxMenuScroll = Math.max(0, contentHeight - (menu.height() - 4));
        // The incoming scroll is clamped against this frame's height and written back, so the
        // fields never keep an out-of-range offset.
        optionScroll = Mth.clamp(optionScroll, 0.0D, maxMenuScroll);
        if (generation) {
            generationMenuBounds = menu;
            generationMenuScroll = optionScroll;
        } else {
            tierMenuBounds = menu;
            tierMenuScroll = optionScroll;
        }
        drawBeveledPanel(graphics, menu, 0x141B32, 0xD5B768, alpha);
        graphics.enableScissor(menu.x() + 2, menu.y() + 2, menu.right() - 2, menu.bottom() - 2);
        for (int index = 0; index < labels.size(); index++) {
            // Rectangles for rows scrolled out of view are still recorded; the select methods
            // first require a point inside the menu bounds, so those rows cannot be picked.
            Rect option = new Rect(menu.x() + 2, menu.y() + 2 + index * rowHeight - (int) optionScroll,
                    menu.width() - 4, rowHeight);
            optionRects.add(option);
            boolean hovered = option.contains(mouseX, mouseY);
            if (hovered) {
                graphics.fill(option.x(), option.y(), option.right(), option.bottom(), color(0x3A3152, alpha));
            }
            drawScaledCenteredString(graphics, labels.get(index), option.centerX(), option.y() + 5,
                    color(hovered ? 0xFFF0AF : 0xC3CDDC, alpha),
                    Mth.clamp(option.width() / 140.0F, 0.62F, 0.82F));
        }
        graphics.disableScissor();
        if (maxMenuScroll <= 0) {
            return;
        }
        int trackX = menu.right() - 7;
        int trackHeight = menu.height() - 8;
        // The thumb height is proportional to visible over total content, at least 20; a 112-pixel
        // track over 160 pixels of content gives 78.
        int thumbHeight = Math.max(20, trackHeight * trackHeight / contentHeight);
        int thumbY = menu.y() + 4 + (int) ((trackHeight - thumbHeight) * (optionScroll / maxMenuScroll));
        graphics.fill(trackX, menu.y() + 4, trackX + 2, menu.bottom() - 4, color(0x3A4057, alpha));
        graphics.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbHeight, color(0xE4C573, alpha));
    }

    /**
     * Recomputed on every render and returned in catalog order; the generation and tier filters
     * apply first, then the trimmed lower-case query must occur in the translated name of some
     * entry or in some portrait's species id string.
     */
    private List<CIVLegendaryQuestCatalog.Chain> filteredChains() {
        // Before the first init there is no search box, so the query counts as empty.
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        return CIVLegendaryQuestCatalog.chains().stream().filter(chain -> {
            if (selectedGeneration != 0 && chain.generation() != selectedGeneration) {
                return false;
            }
            if (selectedTier != null && chain.tier() != selectedTier) {
                return false;
            }
            if (query.isEmpty()) {
                return true;
            }
            return chain.entries().stream().anyMatch(entry -> {
                String name = Component.translatable(entry.nameKey()).getString().toLowerCase(Locale.ROOT);
                boolean speciesMatches = entry.portraits().stream().anyMatch(portrait -> portrait.speciesId().toString()
                        .toLowerCase(Locale.ROOT).contains(query));
                return name.contains(query) || speciesMatches;
            });
        }).toList();
    }

    /**
     * Draws one card with colors chosen by its commission state, a portrait cycling through the
     * chain's members, that member's name, and the status label.
     */
    private void renderCard(GuiGraphics graphics, Cell cell, int index, int mouseX, int mouseY,
            float partialTick, float alpha, boolean interactive) {
        Rect bounds = cell.bounds();
        CIVLegendaryQuestCatalog.Chain chain = cell.chain();
        CommissionState state = stateOf(chain);
        // Hover highlighting is suppressed only while the modal is open, not while a dropdown is
        // open.
        boolean hovered = confirmation == null && bounds.contains(mouseX, mouseY);
        int border = switch (state) {
            case AVAILABLE -> hovered ? 0xFFF0AE : 0xCDAE62;
            case ACCEPTED -> 0x7ED7C4;
            case COMPLETED -> 0xA9D982;
            case UNAVAILABLE -> 0x606A7A;
            case IN_DEVELOPMENT -> 0x766C7E;
            case CONFIG_REQUIRED -> 0xA47B55;
        };
        int background = switch (state) {
            case AVAILABLE -> hovered ? 0x3B3152 : 0x222A46;
            case ACCEPTED -> 0x183B3F;
            case COMPLETED -> 0x21392F;
            case UNAVAILABLE -> 0x1B2030;
            case IN_DEVELOPMENT -> 0x201C29;
            case CONFIG_REQUIRED -> 0x2A211D;
        };
        if (hovered) {
            graphics.fill(bounds.x() - 2, bounds.y() - 2, bounds.right() + 2, bounds.bottom() + 2,
                    color(0xF8D878, alpha * 0.20F));
        }
        drawContractCard(graphics, bounds, background, border, alpha);
        List<ChainMember> members = chainMembers(chain);
        // The preview advances every 1800 ms, offset by the card index so neighbours differ; with
        // 3 members, time slot 100 and index 2, (100 + 2) % 3 selects member 0.
        int rotating = members.isEmpty() ? 0 : (int) ((System.currentTimeMillis() / 1800L + index) % members.size());
        ChainMember preview = members.isEmpty() ? null : members.get(rotating);
        int portraitSize = 21;
        Rect portraitBounds = cardPortraitBounds(cell);
        if (interactive && preview != null) {
            // Unavailable, in-development and config-required chains draw their portrait at 45%
            // opacity.
            renderPortraitIcon(graphics, preview.portrait(), portraitBounds.x(), portraitBounds.y(),
                    portraitSize, partialTick,
                    state == CommissionState.UNAVAILABLE
                    || state == CommissionState.IN_DEVELOPMENT
                    || state == CommissionState.CONFIG_REQUIRED
                            ? alpha * 0.45F : alpha);
        }
        float cardTextScale = Mth.clamp(bounds.width() / 150.0F, 0.64F, 0.80F);
        // With no members, the card falls back to the name of the chain's primary entry.
        Component previewName = preview == null
                ? Component.translatable(chain.primaryEntry().nameKey())
                : Component.translatable(preview.entry().portraitNameKey(preview.portraitIndex()));
        drawCenteredWrappedScaled(graphics, previewName, bounds.centerX(), portraitBounds.y() + portraitSize + 2,
                Math.max(24, bounds.width() - 10),
                color(state == CommissionState.UNAVAILABLE
                || state == CommissionState.IN_DEVELOPMENT
                || state == CommissionState.CONFIG_REQUIRED
                        ? 0x858C9B : 0xFFF8DE, alpha), 1, cardTextScale);
        Component status = Component.translatable(state.translationKey);
        drawScaledCenteredString(graphics, status, bounds.centerX(), bounds.bottom() - 11,
                color(border, alpha), cardTextScale);
    }

    /**
     * Places a 21-pixel square centered horizontally; its top is (height - 48) / 2 + 3 below the
     * card top with a minimum of 5, so a 76-tall card gives 17 and a 48-tall card gives 5. Chains
     * with no members get Rect.EMPTY, which never registers a hover.
     */
    private Rect cardPortraitBounds(Cell cell) {
        List<ChainMember> members = chainMembers(cell.chain());
        if (members.isEmpty()) {
            return Rect.EMPTY;
        }
        Rect bounds = cell.bounds();
        int portraitSize = 21;
        int portraitX = bounds.centerX() - portraitSize / 2;
        int centerTop = (bounds.height() - 48) / 2 + 3;
        int portraitY = bounds.y() + Math.max(5, centerTop);
        return new Rect(portraitX, portraitY, portraitSize, portraitSize);
    }

    /**
     * Draws a small posable portrait clipped to a square; if the species cannot be resolved,
     * nothing is drawn, not even the backing fill.
     */
    private void renderPortraitIcon(GuiGraphics graphics, CIVLegendaryQuestCatalog.Portrait portrait,
            int x, int y, int size, float partialTick, float alpha) {
        // Species id and comma-joined aspects form the cache key, so the same species with
        // different aspects gets its own entry.
        String key = portrait.speciesId() + "|" + String.join(",", portrait.aspects());
        PortraitRenderData renderData = PORTRAITS.computeIfAbsent(key, ignored -> createPortrait(portrait));
        if (renderData == null) {
            return;
        }
        graphics.fill(x, y, x + size, y + size, color(0x10182B, alpha * 0.82F));
        graphics.enableScissor(x, y, x + size, y + size);
        graphics.pose().pushPose();
        // A size of 21 gives scale 1.0; other sizes scale the model proportionally.
        float scale = size / 21.0F;
        graphics.pose().translate(x + size / 2.0F - scale, y - 12.0F * scale, PORTRAIT_DEPTH);
        graphics.pose().scale(scale, scale, 1.0F);
        // The model is placed at PORTRAIT_DEPTH with depth testing on so it layers correctly over
        // the 2D fills behind it.
        RenderSystem.enableDepthTest();
        GuiUtilsKt.drawPosablePortrait(renderData.speciesId(), graphics.pose(),
                13.0F, renderData.baseScale(), false, renderData.state(), partialTick,
                0.0F, 0.0F, 0.0F, 0.0F, 0.0F, true, 1.0F, 1.0F, 1.0F, alpha);
        // Buffered geometry is flushed here, before the pose pop and scissor disable, so the model
        // is drawn with this transform and clip still in effect.
        minecraft.renderBuffers().bufferSource().endBatch();
        graphics.pose().popPose();
        RenderSystem.disableDepthTest();
        graphics.disableScissor();
    }

    /**
     * Builds the cached render data for a portrait: the renderable model, the species id, the
     * form's base scale for the given aspects, and a FloatingState preset with those aspects.
     * Returns null if the species id is unknown.
     */
    private static PortraitRenderData createPortrait(CIVLegendaryQuestCatalog.Portrait portrait) {
        Species species = PokemonSpecies.getByIdentifier(portrait.speciesId());
        if (species == null) {
            return null;
        }
        FloatingState state = new FloatingState();
        state.setCurrentAspects(portrait.aspects());
        return new PortraitRenderData(
                new RenderablePokemon(species, portrait.aspects(), ItemStack.EMPTY),
                species.getResourceIdentifier(), species.getForm(portrait.aspects()).getBaseScale(), state);
    }

    /**
     * Draws the profile view used in tooltips and the modal, with a fixed 10 degree X and 22
     * degree Y tilt; unlike the icon, it draws no backing fill.
     */
    private void renderFullPortrait(GuiGraphics graphics, CIVLegendaryQuestCatalog.Portrait portrait,
            int x, int y, int size, float partialTick, float alpha) {
        String key = portrait.speciesId() + "|" + String.join(",", portrait.aspects());
        PortraitRenderData renderData = PORTRAITS.computeIfAbsent(key, ignored -> createPortrait(portrait));
        if (renderData == null) {
            return;
        }
        graphics.enableScissor(x, y, x + size, y + size);
        graphics.pose().pushPose();
        graphics.pose().translate(x + size / 2.0F, y + size / 2.0F - 10.0F, PORTRAIT_DEPTH);
        RenderSystem.enableDepthTest();
        // For the 21-pixel size used by callers, 21 * 0.40 = 8.4 lies inside 6..8.5, so the model
        // scale is 8.4 * 1.30 = 10.92.
        float modelScale = Mth.clamp(size * 0.40F, 6.0F, 8.5F) * 1.30F;
        PokemonGuiUtilsKt.drawProfilePokemon(renderData.pokemon(), graphics.pose(),
                new Quaternionf().rotationXYZ((float) Math.toRadians(10.0D), (float) Math.toRadians(22.0D), 0.0F),
                PoseType.PROFILE, renderData.state(), partialTick, modelScale, true, false,
                1.0F, 1.0F, 1.0F, alpha, 0.0F, 0.0F);
        graphics.pose().popPose();
        RenderSystem.disableDepthTest();
        graphics.disableScissor();
    }

    /**
     * Draws a grid of up to three columns listing every member of the hovered chain, placed beside
     * the cursor and kept inside the panel.
     */
    private void renderChainTooltip(GuiGraphics graphics, CIVLegendaryQuestCatalog.Chain chain,
            int mouseX, int mouseY, float partialTick, float alpha) {
        List<ChainMember> members = chainMembers(chain);
        if (members.isEmpty()) {
            return;
        }
        // Example: 5 members give 3 columns and 2 rows, so the tooltip is 12 + 216 + 12 = 240 wide
        // and 27 + 96 = 123 tall.
        int columns = Math.min(3, members.size());
        int rows = (members.size() + columns - 1) / columns;
        int tileWidth = TOOLTIP_TILE_WIDTH;
        int tileHeight = TOOLTIP_TILE_HEIGHT;
        int tooltipWidth = 12 + columns * tileWidth + (columns - 1) * 6;
        int tooltipHeight = 27 + rows * tileHeight;
        int tooltipX = mouseX + 12;
        int tooltipY = mouseY + 10;
        // If the tooltip would cross the panel's right or bottom edge, it flips to the left of or
        // above the cursor before the final clamp into the panel.
        if (tooltipX + tooltipWidth > panelX + panelWidth - 6) {
            tooltipX = mouseX - tooltipWidth - 12;
        }
        if (tooltipY + tooltipHeight > panelY + panelHeight - 6) {
            tooltipY = mouseY - tooltipHeight - 10;
        }
        tooltipX = Mth.clamp(tooltipX, panelX + 6, panelX + panelWidth - tooltipWidth - 6);
        tooltipY = Mth.clamp(tooltipY, panelY + 6, panelY + panelHeight - tooltipHeight - 6);
        graphics.pose().pushPose();
        // Z 650 puts the tooltip in front of the card portraits drawn at depth 220.
        graphics.pose().translate(0.0F, 0.0F, 650.0F);
        Rect tooltip = new Rect(tooltipX, tooltipY, tooltipWidth, tooltipHeight);
        drawBeveledPanel(graphics, tooltip, 0x111A31, 0xE2C36D, alpha);
        Component title = Component.translatable("gui.incandescentveritycore.legendary.chain_count", members.size());
        drawScaledCenteredString(graphics, title, tooltip.centerX(), tooltip.y() + 7,
                color(0xFFF2BD, alpha), 0.78F);
        for (int index = 0; index < members.size(); index++) {
            ChainMember member = members.get(index);
            // Tiles step by the full 72-pixel width but are drawn 4 pixels narrower, which leaves
            // the gap between them.
            int x = tooltipX + 6 + (index % columns) * tileWidth;
            int y = tooltipY + 23 + (index / columns) * tileHeight;
            Rect tile = new Rect(x, y, tileWidth - 4, tileHeight - 4);
            drawContractCard(graphics, tile, 0x1A2440, 0x806F50, alpha);
            renderFullPortrait(graphics, member.portrait(),
                    tile.centerX() - 10, tile.y() + 3, 21, partialTick, alpha);
            drawCenteredWrappedScaled(graphics,
                    Component.translatable(member.entry().portraitNameKey(member.portraitIndex())),
                    tile.centerX(), tile.y() + 29, tile.width() - 5, color(0xEAF0F5, alpha), 1, 0.65F);
        }
        graphics.pose().popPose();
    }

    /**
     * Draws the modal for the selected chain over a dimmed screen. Its header, body text, tile
     * layout and accept button all depend on the chain's commission state.
     */
    private void renderConfirmation(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, float alpha, long now) {
        RenderSystem.disableDepthTest();
        // The modal fades in on its own timer, started when the card was clicked, and that
        // progress is multiplied into the panel's alpha.
        float modalProgress = easeOutCubic(Mth.clamp((now - confirmationOpenedAt) / (float) ENTER_DURATION_MS, 0.0F, 1.0F));
        alpha *= modalProgress;
        graphics.pose().pushPose();
        // Z 1000 keeps the modal in front of both the panel and the tooltip layer.
        graphics.pose().translate(0.0F, 0.0F, 1000.0F);
        graphics.fill(0, 0, width, height, color(0x010208, 0.78F * alpha));
        List<ChainMember> members = chainMembers(confirmation);
        CommissionState confirmationState = stateOf(confirmation);
        boolean repeat = confirmationState == CommissionState.COMPLETED;
        // Up to four columns; example with 6 members, not repeat: 2 rows, chrome 142, and on a
        // 300-tall screen each tile row is (300 - 24 - 142) / 2 = 67, capped at 52. The modal is
        // then 331 wide (or width - 32 if smaller) and 142 + 104 = 246 tall.
        int columns = Math.min(4, Math.max(1, members.size()));
        int rows = (members.size() + columns - 1) / columns;
        boolean unavailable = confirmationState == CommissionState.UNAVAILABLE;
        boolean inDevelopment = confirmationState == CommissionState.IN_DEVELOPMENT;
        boolean configRequired = confirmationState == CommissionState.CONFIG_REQUIRED;
        int headerHeight = repeat ? 40 : 30;
        int chrome = 112 + headerHeight;
        int tileWidth = 72;
        int tileHeight = Math.min(52, Math.max(42, (height - 24 - chrome) / rows));
        int requiredWidth = 28 + columns * tileWidth + (columns - 1) * 5;
        int modalWidth = Math.min(width - 32, Math.max(repeat ? 220 : 152, requiredWidth));
        int modalHeight = Math.min(height - 24, chrome + rows * tileHeight);
        int modalX = (width - modalWidth) / 2;
        int modalY = (height - modalHeight) / 2 + Math.round((1.0F - modalProgress) * 10.0F);
        drawModalFrame(graphics, modalX, modalY, modalWidth, modalHeight, alpha, now);
        drawHeaderOrnament(graphics, width / 2, modalY + 13, alpha, now);
        graphics.drawCenteredString(font, Component.translatable(repeat
                        ? "gui.incandescentveritycore.legendary.confirm.repeat_title"
                        : "gui.incandescentveritycore.legendary.confirm.title"),
                width / 2, modalY + 29, color(0xFFF3C2, alpha));
        // Body text is chosen in order: repeat (completed), in development, config required,
        // unavailable, and otherwise the chain summary, which an accepted chain also falls into.
        if (repeat) {
            Component body = Component.translatable("gui.incandescentveritycore.legendary.confirm.repeat_body");
            drawCenteredWrappedScaled(graphics, body, width / 2, modalY + 43,
                    modalWidth - 30, color(0xF2D99B, alpha), 4, 0.68F);
        } else if (inDevelopment) {
            drawCenteredWrappedScaled(graphics,
                    Component.translatable("gui.incandescentveritycore.legendary.development.body"),
                    width / 2, modalY + 43, modalWidth - 30, color(0xC8B8D2, alpha), 3, 0.68F);
        } else if (configRequired) {
            drawCenteredWrappedScaled(graphics,
                    Component.translatable("gui.incandescentveritycore.legendary.config_required.body"),
                    width / 2, modalY + 43, modalWidth - 30, color(0xE6C19C, alpha), 3, 0.68F);
        } else if (unavailable) {
            drawCenteredWrappedScaled(graphics, Component.translatable(confirmation.unlockKey()),
                    width / 2, modalY + 43, modalWidth - 30, color(0xE2C493, alpha), 3, 0.68F);
        } else {
            Component body = Component.translatable("gui.incandescentveritycore.legendary.confirm.chain_body",
                    Component.translatable(confirmation.primaryEntry().nameKey()), members.size());
            drawCenteredWrapped(graphics, body, width / 2, modalY + 43, modalWidth - 34, color(0xD2DDDA, alpha), 2);
        }
        int spacing = 5;
        // Tiles shrink to fit the modal's inner width, but never below 21 pixels.
        tileWidth = Math.min(tileWidth, Math.max(21, (modalWidth - 28 - spacing * (columns - 1)) / columns));
        int totalWidth = columns * tileWidth + (columns - 1) * spacing;
        int startX = modalX + (modalWidth - totalWidth) / 2;
        // States with the longer body text push the tiles down to 84 pixels below the modal top
        // instead of 64.
        int startY = modalY + (repeat || unavailable || inDevelopment || configRequired ? 84 : 64);
        for (int index = 0; index < members.size(); index++) {
            ChainMember member = members.get(index);
            int x = startX + (index % columns) * (tileWidth + spacing);
            int y = startY + (index / columns) * tileHeight;
            Rect tile = new Rect(x, y, tileWidth, tileHeight - 3);
            drawContractCard(graphics, tile, 0x202947, 0xB99A54, alpha);
            renderFullPortrait(graphics, member.portrait(), tile.centerX() - 10, tile.y() + 4, 21, partialTick, alpha);
            drawCenteredWrappedScaled(graphics,
                    Component.translatable(member.entry().portraitNameKey(member.portraitIndex())),
                    tile.centerX(), tile.y() + 29, tile.width() - 4, color(0xFFF4D0, alpha), 1,
                    Mth.clamp(tile.width() / 120.0F, 0.58F, 0.72F));
        }
        Component reward = Component.translatable("gui.incandescentveritycore.legendary.confirm.reward",
                Component.translatable(confirmation.rewardKey()));
        drawCenteredWrappedScaled(graphics, reward, width / 2, modalY + modalHeight - 42,
                modalWidth - 30, color(0xF0D581, alpha), 2, 0.66F);
        // Both buttons are (modalWidth - 42) / 2 wide, with 15-pixel side margins and a 12-pixel
        // gap between them.
        int buttonWidth = (modalWidth - 42) / 2;
        confirmButton = new Rect(modalX + 15, modalY + modalHeight - 24, buttonWidth, 18);
        cancelButton = new Rect(modalX + 27 + buttonWidth, modalY + modalHeight - 24, buttonWidth, 18);
        // Only available and completed chains can be accepted, matching the check in mouseClicked;
        // the other states show their status in place of the accept label and get no hover
        // highlight.
        boolean acceptable = confirmationState == CommissionState.AVAILABLE || repeat;
        drawModalButton(graphics, confirmButton, repeat
                        ? Component.translatable("gui.incandescentveritycore.legendary.confirm.reaccept")
                        : acceptable
                                ? Component.translatable("gui.incandescentveritycore.legendary.confirm.accept")
                                : Component.translatable(confirmationState.translationKey),
                acceptable && confirmButton.contains(mouseX, mouseY), 0x3FC4C0, alpha);
        drawModalButton(graphics, cancelButton,
                Component.translatable("gui.incandescentveritycore.legendary.confirm.cancel"),
                cancelButton.contains(mouseX, mouseY), 0x6D797B, alpha);
        graphics.pose().popPose();
    }

    /**
     * Bevelled button whose label is vertically centered using the font line height.
     */
    private void drawModalButton(GuiGraphics graphics, Rect bounds, Component label,
            boolean hovered, int accent, float alpha) {
        drawBeveledPanel(graphics, bounds, hovered ? 0x3A3152 : 0x1A2540,
                hovered ? 0xFFF0AE : accent, alpha);
        graphics.drawCenteredString(font, label, bounds.centerX(), bounds.y() + (bounds.height() - font.lineHeight) / 2,
                color(hovered ? 0xFFF7D8 : 0xE8EEF4, alpha));
    }

    /**
     * The two loops step 2x2 squares along both diagonals to draw the close cross.
     */
    private void drawCloseButton(GuiGraphics graphics, Rect bounds, boolean hovered, float alpha) {
        int border = hovered ? 0xF3A28E : 0xD9BC70;
        drawBeveledPanel(graphics, bounds, hovered ? 0x5A2835 : 0x202A45, border, alpha);
        for (int offset = 0; offset < 6; offset++) {
            graphics.fill(bounds.x() + 7 + offset, bounds.y() + 7 + offset,
                    bounds.x() + 9 + offset, bounds.y() + 9 + offset, color(0xFFF7DF, alpha));
            graphics.fill(bounds.right() - 9 - offset, bounds.y() + 7 + offset,
                    bounds.right() - 7 - offset, bounds.y() + 9 + offset, color(0xFFF7DF, alpha));
        }
    }

    /**
     * The thumb height is track * track / (track + maxScroll), at least 28; a 278-pixel track with
     * maxScroll 100 gives about 204.
     */
    private void drawScrollbar(GuiGraphics graphics, float alpha) {
        if (maxScroll <= 0.0D) {
            return;
        }
        int trackX = panelX + panelWidth - 10;
        int trackHeight = viewportBottom - viewportTop;
        int thumbHeight = Math.max(28, (int) (trackHeight * (trackHeight / (trackHeight + maxScroll))));
        int thumbY = viewportTop + (int) ((trackHeight - thumbHeight) * (scroll / maxScroll));
        graphics.fill(trackX, viewportTop, trackX + 2, viewportBottom, color(0x3B4054, alpha));
        graphics.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbHeight, color(0xE3C46F, alpha));
    }

    private void drawSacredBackdrop(GuiGraphics graphics, float alpha, long now) {
    }

    /**
     * Stacked fills give an outer gold edge, a light inner edge, a dark body, a lighter header
     * band down to y + 76 with a gold rule at 74..76, then the corner ornaments.
     */
    private void drawArchiveFrame(GuiGraphics graphics, int x, int y, int w, int h, float alpha, long now) {
        graphics.fill(x, y, x + w, y + h, color(0xB9974E, alpha));
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, color(0xFFF0B2, alpha));
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, color(0x111831, 0.985F * alpha));
        graphics.fill(x + 7, y + 7, x + w - 7, y + 76, color(0x293150, alpha));
        graphics.fill(x + 7, y + 76, x + w - 7, y + h - 7, color(0x10172C, alpha));
        graphics.fill(x + 10, y + 74, x + w - 10, y + 76, color(0xB9974E, alpha));
        graphics.fill(x + 18, y + 77, x + w - 18, y + 78, color(0xFFF0B2, alpha * 0.45F));
        drawFrameCorners(graphics, x, y, w, h, alpha);
    }

    private void drawModalFrame(GuiGraphics graphics, int x, int y, int w, int h, float alpha, long now) {
        graphics.fill(x, y, x + w, y + h, color(0xC2A252, alpha));
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, color(0xFFF0B0, alpha));
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, color(0x18213C, alpha));
        drawFrameCorners(graphics, x, y, w, h, alpha);
    }

    /**
     * Two short rules on either side of a central diamond, small diamonds at both ends, and a thin
     * vertical stroke through the center.
     */
    private void drawHeaderOrnament(GuiGraphics graphics, int cx, int y, float alpha, long now) {
        int size = 4;
        graphics.fill(cx - 30, y, cx - 8, y + 1, color(0xC9AA5B, alpha * 0.72F));
        graphics.fill(cx + 8, y, cx + 30, y + 1, color(0xC9AA5B, alpha * 0.72F));
        drawDiamond(graphics, cx, y, size, color(0xFFF0A8, alpha));
        drawDiamond(graphics, cx - 34, y, 2, color(0x9CD9E1, alpha));
        drawDiamond(graphics, cx + 34, y, 2, color(0x9CD9E1, alpha));
        graphics.fill(cx, y - 9, cx + 1, y + 10, color(0xFFF7CF, alpha * 0.65F));
    }

    private void drawTitleRule(GuiGraphics graphics, int cx, int y, float alpha) {
        graphics.fill(cx - 104, y, cx - 8, y + 1, color(0x806D43, alpha));
        graphics.fill(cx + 8, y, cx + 104, y + 1, color(0x806D43, alpha));
        drawDiamond(graphics, cx, y, 3, color(0xE7C96F, alpha));
    }

    /**
     * Each corner gets a cross that reaches 3 pixels outside the frame, plus a small light diamond
     * at its center.
     */
    private void drawFrameCorners(GuiGraphics graphics, int x, int y, int w, int h, float alpha) {
        int outer = color(0xF1D47F, alpha);
        int inner = color(0xFFF4C2, alpha);
        graphics.fill(x - 3, y + 7, x + 11, y + 9, outer);
        graphics.fill(x + 7, y - 3, x + 9, y + 11, outer);
        graphics.fill(x + w - 11, y + 7, x + w + 3, y + 9, outer);
        graphics.fill(x + w - 9, y - 3, x + w - 7, y + 11, outer);
        graphics.fill(x - 3, y + h - 9, x + 11, y + h - 7, outer);
        graphics.fill(x + 7, y + h - 11, x + 9, y + h + 3, outer);
        graphics.fill(x + w - 11, y + h - 9, x + w + 3, y + h - 7, outer);
        graphics.fill(x + w - 9, y + h - 11, x + w - 7, y + h + 3, outer);
        drawDiamond(graphics, x + 8, y + 8, 2, inner);
        drawDiamond(graphics, x + w - 8, y + 8, 2, inner);
        drawDiamond(graphics, x + 8, y + h - 8, 2, inner);
        drawDiamond(graphics, x + w - 8, y + h - 8, 2, inner);
    }

    /**
     * 1-pixel border, then the fill, a faint top highlight line and a darker bottom shade line.
     */
    private void drawBeveledPanel(GuiGraphics graphics, Rect bounds, int fill, int border, float alpha) {
        graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), color(border, alpha));
        graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1, color(fill, alpha));
        graphics.fill(bounds.x() + 2, bounds.y() + 2, bounds.right() - 2, bounds.y() + 3, color(0xFFFFFF, alpha * 0.10F));
        graphics.fill(bounds.x() + 2, bounds.bottom() - 3, bounds.right() - 2, bounds.bottom() - 2, color(0x050711, alpha * 0.45F));
    }

    /**
     * 2-pixel border, fill, faint inner overlay and top sheen, then 8-pixel corner caps in the
     * border color.
     */
    private void drawContractCard(GuiGraphics graphics, Rect bounds, int fill, int border, float alpha) {
        graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), color(border, alpha));
        graphics.fill(bounds.x() + 2, bounds.y() + 2, bounds.right() - 2, bounds.bottom() - 2, color(fill, alpha));
        graphics.fill(bounds.x() + 4, bounds.y() + 4, bounds.right() - 4, bounds.bottom() - 4, color(0xFFFFFF, alpha * 0.035F));
        graphics.fill(bounds.x() + 2, bounds.y() + 2, bounds.right() - 2, bounds.y() + 4, color(0xFFF3C0, alpha * 0.16F));
        int cap = color(border, alpha);
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + 8, bounds.y() + 2, cap);
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + 2, bounds.y() + 8, cap);
        graphics.fill(bounds.right() - 8, bounds.y(), bounds.right(), bounds.y() + 2, cap);
        graphics.fill(bounds.right() - 2, bounds.y(), bounds.right(), bounds.y() + 8, cap);
        graphics.fill(bounds.x(), bounds.bottom() - 2, bounds.x() + 8, bounds.bottom(), cap);
        graphics.fill(bounds.x(), bounds.bottom() - 8, bounds.x() + 2, bounds.bottom(), cap);
        graphics.fill(bounds.right() - 8, bounds.bottom() - 2, bounds.right(), bounds.bottom(), cap);
        graphics.fill(bounds.right() - 2, bounds.bottom() - 8, bounds.right(), bounds.bottom(), cap);
    }

    /**
     * Four thin strokes make the lens ring and a 3x3 block at the lower right makes the handle.
     */
    private void drawSearchGlyph(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x - 3, y - 4, x + 2, y - 3, color);
        graphics.fill(x - 4, y - 3, x - 3, y + 2, color);
        graphics.fill(x + 2, y - 3, x + 3, y + 2, color);
        graphics.fill(x - 3, y + 2, x + 2, y + 3, color);
        graphics.fill(x + 2, y + 2, x + 5, y + 5, color);
    }

    /**
     * Each row spans 2 * (radius - |y|) + 1 pixels, so radius 2 gives rows of width 1, 3, 5, 3, 1.
     */
    private void drawDiamond(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            int spread = radius - Math.abs(y);
            graphics.fill(cx - spread, cy + y, cx + spread + 1, cy + y + 1, color);
        }
    }

    /**
     * The pose is translated to the center and then scaled, so the half-width offset is in
     * unscaled font units and still centers correctly after scaling.
     */
    private void drawScaledCenteredString(GuiGraphics graphics, Component text, int centerX, int y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, -font.width(text) / 2, 0, color, false);
        graphics.pose().popPose();
    }

    private void drawScaledString(GuiGraphics graphics, Component text, int x, int y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private void drawCenteredWrappedScaled(GuiGraphics graphics, Component text, int centerX, int y, int wrapWidth,
            int color, int maxLines, float scale) {
        // The wrap width is divided by the scale because split measures in unscaled units; a
        // 60-pixel width at scale 0.65 wraps at 92, and lines beyond maxLines are dropped.
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, (int) (wrapWidth / scale)));
        int lineCount = Math.min(maxLines, lines.size());
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        for (int index = 0; index < lineCount; index++) {
            graphics.drawString(font, lines.get(index), -font.width(lines.get(index)) / 2, index * font.lineHeight, color, false);
        }
        graphics.pose().popPose();
    }

    private void drawCenteredWrapped(GuiGraphics graphics, Component text, int centerX, int y, int wrapWidth, int color, int maxLines) {
        List<FormattedCharSequence> lines = font.split(text, wrapWidth);
        int lineCount = Math.min(maxLines, lines.size());
        for (int index = 0; index < lineCount; index++) {
            graphics.drawString(font, lines.get(index), centerX - font.width(lines.get(index)) / 2,
                    y + index * font.lineHeight, color, false);
        }
    }

    /**
     * Precedence: production status wins, then accepted, then completed; otherwise a chain is
     * available only if the catalog marks it available and the server has unlocked its quest id.
     */
    private CommissionState stateOf(CIVLegendaryQuestCatalog.Chain chain) {
        if (chain.productionStatus() == CIVLegendaryQuestCatalog.ProductionStatus.IN_DEVELOPMENT) {
            return CommissionState.IN_DEVELOPMENT;
        }
        if (chain.productionStatus() == CIVLegendaryQuestCatalog.ProductionStatus.CONFIG_REQUIRED) {
            return CommissionState.CONFIG_REQUIRED;
        }
        if (activeQuestIds.contains(chain.questId())) {
            return CommissionState.ACCEPTED;
        }
        if (completedQuestIds.contains(chain.questId())) {
            return CommissionState.COMPLETED;
        }
        return chain.available() && unlockedQuestIds.contains(chain.questId()) ? CommissionState.AVAILABLE : CommissionState.UNAVAILABLE;
    }

    /**
     * Flattens every entry's portraits in order, keeping each portrait's index within its own
     * entry, because portraitNameKey takes that index; a new list is built on each call.
     */
    private List<ChainMember> chainMembers(CIVLegendaryQuestCatalog.Chain chain) {
        List<ChainMember> members = new ArrayList<>();
        for (CIVLegendaryQuestCatalog.Entry entry : chain.entries()) {
            for (int index = 0; index < entry.portraits().size(); index++) {
                members.add(new ChainMember(entry, entry.portraits().get(index), index));
            }
        }
        return members;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        playClickSound();
        if (confirmation != null) {
            CommissionState confirmationState = stateOf(confirmation);
            // The packet is sent only for available or completed chains; the modal closes locally
            // right after sending.
            if (confirmButton.contains(mouseX, mouseY)
                    && (confirmationState == CommissionState.AVAILABLE
                    || confirmationState == CommissionState.COMPLETED)) {
                PacketDistributor.sendToServer(new AcceptLegendaryQuestPacket(confirmation.questId()));
                confirmation = null;
                return true;
            }
            if (cancelButton.contains(mouseX, mouseY)) {
                confirmation = null;
                return true;
            }
            // Clicks anywhere else while the modal is open are swallowed and leave it open.
            return true;
        }
        double scaledX = (mouseX - width / 2.0D) / panelScale + width / 2.0D;
        double scaledY = (mouseY - height / 2.0D - panelOffsetY) / panelScale + height / 2.0D;
        // With a menu open, a click outside its options only closes the menu and reaches no other
        // control.
        if (generationMenuOpen) {
            if (selectGenerationOption(scaledX, scaledY)) {
                return true;
            }
            generationMenuOpen = false;
            return true;
        }
        if (tierMenuOpen) {
            if (selectTierOption(scaledX, scaledY)) {
                return true;
            }
            tierMenuOpen = false;
            return true;
        }
        if (searchField.contains(scaledX, scaledY)) {
            searchBox.setFocused(true);
            searchBox.setCursorPosition(searchBox.getValue().length());
            return true;
        }
        // A click that misses the search field removes its focus before any other control is
        // checked.
        searchBox.setFocused(false);
        if (closeButton.contains(scaledX, scaledY)) {
            onClose();
            return true;
        }
        if (generationFilter.contains(scaledX, scaledY)) {
            // Opening one dropdown closes the other, and a freshly opened menu starts scrolled to
            // the top.
            generationMenuOpen = !generationMenuOpen;
            tierMenuOpen = false;
            if (generationMenuOpen) {
                generationMenuScroll = 0.0D;
            }
            return true;
        }
        if (tierFilter.contains(scaledX, scaledY)) {
            tierMenuOpen = !tierMenuOpen;
            generationMenuOpen = false;
            if (tierMenuOpen) {
                tierMenuScroll = 0.0D;
            }
            return true;
        }
        // Any card opens the modal, whatever its state; the modal itself decides whether accepting
        // is allowed.
        for (Cell cell : visibleCells) {
            if (cell.bounds().contains(scaledX, scaledY)) {
                confirmation = cell.chain();
                confirmationOpenedAt = System.currentTimeMillis();
                return true;
            }
        }
        return true;
    }

    private void playClickSound() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(CobblemonSounds.GUI_CLICK, 1.0F));
    }

    /**
     * Choosing the current generation again only closes the menu; a new choice resets the grid
     * scroll and drops any modal.
     */
    private void selectGeneration(int generation) {
        if (selectedGeneration == generation) {
            generationMenuOpen = false;
            return;
        }
        selectedGeneration = generation;
        scroll = 0.0D;
        confirmation = null;
        generationMenuOpen = false;
    }

    private void selectTier(CIVLegendaryQuestCatalog.Tier tier) {
        if (selectedTier == tier) {
            tierMenuOpen = false;
            return;
        }
        selectedTier = tier;
        scroll = 0.0D;
        confirmation = null;
        tierMenuOpen = false;
    }

    /**
     * The option index is passed straight through as the generation, which relies on the label
     * order in generationLabels.
     */
    private boolean selectGenerationOption(double mouseX, double mouseY) {
        if (!generationMenuBounds.contains(mouseX, mouseY)) {
            return false;
        }
        for (int index = 0; index < generationOptions.size(); index++) {
            if (generationOptions.get(index).contains(mouseX, mouseY)) {
                selectGeneration(index);
                return true;
            }
        }
        return false;
    }

    private boolean selectTierOption(double mouseX, double mouseY) {
        if (!tierMenuBounds.contains(mouseX, mouseY)) {
            return false;
        }
        for (int index = 0; index < tierOptions.size(); index++) {
            if (tierOptions.get(index).contains(mouseX, mouseY)) {
                // Option 0 maps to null (all tiers); every other option maps to the enum constant
                // one position earlier.
                selectTier(index == 0 ? null : CIVLegendaryQuestCatalog.Tier.values()[index - 1]);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (confirmation != null) {
            return true;
        }
        double scaledX = (mouseX - width / 2.0D) / panelScale + width / 2.0D;
        double scaledY = (mouseY - height / 2.0D - panelOffsetY) / panelScale + height / 2.0D;
        if (generationMenuOpen && generationMenuBounds.contains(scaledX, scaledY)) {
            generationMenuScroll = Mth.clamp(generationMenuScroll - scrollY * 24.0D, 0.0D, generationMenuMaxScroll());
            return true;
        }
        if (tierMenuOpen && tierMenuBounds.contains(scaledX, scaledY)) {
            tierMenuScroll = Mth.clamp(tierMenuScroll - scrollY * 24.0D, 0.0D, tierMenuMaxScroll());
            return true;
        }
        if (generationMenuOpen || tierMenuOpen) {
            return true;
        }
        if (scaledX < panelX || scaledX > panelX + panelWidth || scaledY < viewportTop || scaledY > viewportBottom) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // A positive scrollY (wheel up) lowers the offset and moves toward the top.
        scroll = Mth.clamp(scroll - scrollY * 38.0D, 0.0D, maxScroll);
        return true;
    }

    /**
     * Same limit formula as drawFilterMenu, using the menu height from the last draw; 10 rows give
     * 160 - (height - 4).
     */
    private int generationMenuMaxScroll() {
        return Math.max(0, generationLabels().size() * 16 - (generationMenuBounds.height() - 4));
    }

    private int tierMenuMaxScroll() {
        return Math.max(0, tierLabels().size() * 16 - (tierMenuBounds.height() - 4));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && confirmation != null) {
            confirmation = null;
            return true;
        }
        if (keyCode == 256 && (generationMenuOpen || tierMenuOpen)) {
            generationMenuOpen = false;
            tierMenuOpen = false;
            return true;
        }
        if (keyCode == 256 && searchBox != null && searchBox.isFocused()) {
            searchBox.setFocused(false);
            return true;
        }
        // A focused search box gets keys before the base screen, so keys it handles do not reach
        // the base handling.
        if (searchBox != null && searchBox.isFocused() && searchBox.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (confirmation != null) {
            return true;
        }
        if (searchBox != null && searchBox.isFocused() && searchBox.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        if (closing) {
            return;
        }
        closing = true;
        closingAt = System.currentTimeMillis();
        confirmation = null;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Returns 1 - (1 - t)^3 for t clamped to 0..1; t = 0.5 gives 0.875.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - Mth.clamp(value, 0.0F, 1.0F);
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Puts alpha, scaled to 0..255, into the top byte over the RGB value; alpha 0.5 gives 127
     * (0x7F), and values outside 0..1 are clamped.
     */
    private static int color(int rgb, float alpha) {
        return (Mth.clamp((int) (255.0F * alpha), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Display state of a chain as computed by stateOf; each state carries the translation key
     * shown as the card status and on the disabled accept button.
     */
    private enum CommissionState {
        ACCEPTED("gui.incandescentveritycore.legendary.status.accepted"),
        COMPLETED("gui.incandescentveritycore.legendary.status.completed"),
        AVAILABLE("gui.incandescentveritycore.legendary.status.available"),
        UNAVAILABLE("gui.incandescentveritycore.legendary.status.unavailable"),
        IN_DEVELOPMENT("gui.incandescentveritycore.legendary.status.in_development"),
        CONFIG_REQUIRED("gui.incandescentveritycore.legendary.status.config_required");

        private final String translationKey;

        CommissionState(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * Cached per species and aspect key; the FloatingState is shared by every icon and profile
     * drawing of that key.
     */
    private record PortraitRenderData(RenderablePokemon pokemon, ResourceLocation speciesId,
            float baseScale, FloatingState state) {
    }

    private record PanelState(List<String> activeQuestIds, List<String> completedQuestIds,
            List<String> unlockedQuestIds) {
        /**
         * List.copyOf makes unmodifiable copies, so later changes to the caller's lists do not
         * affect the parked state, and null elements throw.
         */
        private PanelState {
            activeQuestIds = List.copyOf(activeQuestIds);
            completedQuestIds = List.copyOf(completedQuestIds);
            unlockedQuestIds = List.copyOf(unlockedQuestIds);
        }
    }

    /**
     * A card rectangle in panel coordinates together with the chain it shows.
     */
    private record Cell(Rect bounds, CIVLegendaryQuestCatalog.Chain chain) {
    }

    /**
     * One portrait of a chain entry; portraitIndex is its position within that entry's portrait
     * list and selects its name key.
     */
    private record ChainMember(CIVLegendaryQuestCatalog.Entry entry,
            CIVLegendaryQuestCatalog.Portrait portrait, int portraitIndex) {
    }

    /**
     * Integer rectangle used for drawing and hit tests; right and bottom are exclusive.
     */
    private record Rect(int x, int y, int width, int height) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);
        private int right() { return x + width; }
        private int bottom() { return y + height; }
        private int centerX() { return x + width / 2; }
        private int centerY() { return y + height / 2; }
        /**
         * Half-open test: Rect(10, 10, 20, 20) contains x values from 10 up to but not including
         * 30, so the zero-size EMPTY contains no point.
         */
        private boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }
}
