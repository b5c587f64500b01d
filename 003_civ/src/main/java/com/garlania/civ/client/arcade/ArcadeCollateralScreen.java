/*
 * Client screen for a merchant's collateral terminal, built from NBT payloads the server sends.
 * receive either opens a new screen or passes the payload to the open one, and applyState rebuilds
 * the entry and party lists from it. Clicking a grid tile or a party slot opens a Confirmation
 * modal. Only its confirm button sends an ArcadeCollateralActionPacket, and tick asks the server
 * for a refresh every 40 ticks. Drawing and hit-testing both take their rectangles from the same
 * Layout, recomputed from the screen size on each call, so a layout change applies to both.
 */
package com.garlania.civ.client.arcade;

import com.cobblemon.mod.common.CobblemonSounds;
import com.cobblemon.mod.common.api.gui.GuiUtilsKt;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.garlania.civ.entity.merchant.ArcadeCollateralEntry;
import com.garlania.civ.network.ArcadeCollateralActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Modern fixed-window collateral terminal with explicit transaction confirmations.
 */
public final class ArcadeCollateralScreen extends Screen {
    /**
     * Entries shown per grid page. Together with GRID_COLUMNS this gives rows = ceil(5/5) = 1 row
     * of tiles in Layout.gridTile.
     */
    private static final int PAGE_SIZE = 5;
    private static final int GRID_COLUMNS = 5;
    /**
     * Z offset for portrait models. renderConfirmation draws at z 400, which is above it.
     */
    private static final int MODEL_DEPTH = 300;
    private static final int ACCENT = 0xFF5BE38B;
    private static final int COIN = 0xFFFFD75E;

    /**
     * Rebuilt on every full payload. Entries whose data or Pokémon fails to load are dropped, so
     * indexes here need not match the payload's list.
     */
    private final List<CollateralView> entries = new ArrayList<>();
    private final List<PartyView> party = new ArrayList<>();
    private UUID merchantId;
    private long coins;
    private long gameDay;
    private int page;
    /**
     * Pending action shown as a modal. While it is non-null, every left click, scroll and hover
     * effect on the grid and party is suppressed.
     */
    private Confirmation confirmation;
    private Component status;
    /**
     * Counts down once per tick. The status line is drawn only while this is above zero.
     */
    private int statusTicks;
    private int refreshTicks;
    /**
     * Collects fractional scroll deltas so that several small wheel or trackpad steps add up to
     * one page turn.
     */
    private double wheelAccumulator;

    private ArcadeCollateralScreen(CompoundTag payload) {
        super(Component.translatable("gui.incandescentveritycore.arcade_collateral.title"));
        applyState(payload);
    }

    /**
     * When open is false, the payload is applied only if this screen is showing and the merchant
     * matches. A payload without merchantId, or a screen with none yet, also counts as a match.
     * Updates for another merchant are ignored.
     */
    public static void receive(CompoundTag payload, boolean open) {
        Minecraft minecraft = Minecraft.getInstance();
        if (open) {
            minecraft.setScreen(new ArcadeCollateralScreen(payload));
        } else if (minecraft.screen instanceof ArcadeCollateralScreen screen
                && (!payload.hasUUID("merchantId") || screen.merchantId == null
                || screen.merchantId.equals(payload.getUUID("merchantId")))) {
            screen.applyState(payload);
        }
    }

    /**
     * The status message is taken even from a partial payload. A partial payload then stops before
     * any list or balance is replaced, so it only shows a message.
     */
    private void applyState(CompoundTag payload) {
        String result = payload.getString("status");
        if (!result.isEmpty()) {
            status = Component.translatable("gui.incandescentveritycore.arcade_collateral.status." + result);
            // 80 ticks keeps the message on screen for four seconds at the normal 20 ticks per
            // second.
            statusTicks = 80;
        }
        if (payload.getBoolean("partial")) {
            return;
        }
        merchantId = payload.getUUID("merchantId");
        // A negative balance from the payload is shown as 0.
        coins = Math.max(0L, payload.getLong("coins"));
        gameDay = payload.getLong("gameDay");
        entries.clear();
        // The screen's own client field is not set yet while the constructor runs.
        if (Minecraft.getInstance().level != null) {
            ListTag entryTags = payload.getList("entries", Tag.TAG_COMPOUND);
            for (int i = 0; i < entryTags.size(); i++) {
                ArcadeCollateralEntry entry = ArcadeCollateralEntry.load(entryTags.getCompound(i));
                if (entry != null) {
                    PokemonView pokemon = loadPokemon(entry.pokemon());
                    if (pokemon != null) {
                        entries.add(new CollateralView(entry, pokemon));
                    }
                }
            }
            party.clear();
            ListTag partyTags = payload.getList("party", Tag.TAG_COMPOUND);
            for (int i = 0; i < partyTags.size(); i++) {
                // The tag is copied so that removing the price key leaves the server's payload
                // untouched. The price key is stripped so that the Pokémon loader only sees
                // Pokémon data.
                CompoundTag tag = partyTags.getCompound(i).copy();
                long price = tag.getLong("CIVPledgePrice");
                tag.remove("CIVPledgePrice");
                PokemonView pokemon = loadPokemon(tag);
                if (pokemon != null) {
                    party.add(new PartyView(pokemon, price));
                }
            }
        }
        // The list may have shrunk. Example: on page 2 with 11 entries, a refresh down to 6
        // entries clamps to maxPage() = 1.
        page = Mth.clamp(page, 0, maxPage());
        // Drops a modal whose entry or party Pokémon vanished in this update, so confirming cannot
        // send an action for a target that no longer exists.
        if (confirmation != null && !confirmationTargetStillPresent()) {
            confirmation = null;
        }
    }

    private boolean confirmationTargetStillPresent() {
        // Action 2 targets a collateral entry, action 1 a party Pokémon.
        return confirmation.action() == ArcadeCollateralActionPacket.PURCHASE
                ? entries.stream().anyMatch(view -> view.entry().id().equals(confirmation.targetId()))
                : party.stream().anyMatch(view -> view.pokemon().pokemon().getUuid().equals(confirmation.targetId()));
    }

    /**
     * Any RuntimeException from loading returns null, and callers skip that Pokémon. The tag is
     * copied before loading, and the FloatingState is given the Pokémon's aspects so the portrait
     * renders the matching form.
     */
    private PokemonView loadPokemon(CompoundTag tag) {
        try {
            Pokemon pokemon = Pokemon.Companion.loadFromNBT(Minecraft.getInstance().level.registryAccess(), tag.copy());
            FloatingState state = new FloatingState();
            state.setCurrentAspects(pokemon.getAspects());
            return new PokemonView(pokemon, state);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @Override
    public void tick() {
        if (statusTicks > 0) {
            statusTicks--;
        }
        // Counts up on every tick but sends only once merchantId is known, which gives one refresh
        // every 40 ticks, or two seconds.
        if (++refreshTicks >= 40 && merchantId != null) {
            refreshTicks = 0;
            // Action 0 asks the server for a fresh state.
            send(ArcadeCollateralActionPacket.REFRESH, new UUID(0L, 0L));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: panel, grid, party and status come first, and the modal is drawn over
        // them. super.render then draws any widgets, and the tooltip is drawn last, only when no
        // modal is open.
        graphics.fillGradient(0, 0, width, height, 0xFF0C1217, 0xFF06090C);
        var layout = layout();
        shadow(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.fill(layout.x(), layout.y(), layout.right(), layout.bottom(), 0xF3162028);
        outline(graphics, layout.x(), layout.y(), layout.width(), layout.height(), 0xFF38505E);
        graphics.fill(layout.x(), layout.y(), layout.right(), layout.y() + 3, ACCENT);

        graphics.drawString(font, title, layout.x() + 14, layout.y() + 13, 0xFFF2F7FA, true);
        Component balance = Component.translatable(
                "gui.incandescentveritycore.arcade_collateral.balance", formatCoins(coins));
        graphics.drawString(font, balance, layout.right() - 14 - font.width(balance), layout.y() + 13, COIN, true);

        renderCollateralGrid(graphics, layout, mouseX, mouseY, partialTick);
        renderParty(graphics, layout, mouseX, mouseY, partialTick);

        if (status != null && statusTicks > 0) {
            graphics.drawCenteredString(font, status, width / 2, layout.bottom() - 12,
                    status.getString().contains("不足") ? 0xFFFF7D7D : ACCENT);
        }

        if (confirmation != null) {
            renderConfirmation(graphics, layout, mouseX, mouseY);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        if (confirmation == null) {
            renderHoveredTooltip(graphics, layout, mouseX, mouseY);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn in render().
    }

    private void renderCollateralGrid(GuiGraphics graphics, Layout layout, int mouseX, int mouseY, float partialTick) {
        Component label = Component.translatable("gui.incandescentveritycore.arcade_collateral.list");
        graphics.drawString(font, label, layout.contentX(), layout.gridHeadingY(), 0xFFB7C8D2, false);
        Component pageText = Component.translatable(
                "gui.incandescentveritycore.arcade_collateral.page", page + 1, maxPage() + 1);
        int rightX = layout.right() - 14 - font.width(pageText);
        graphics.drawString(font, pageText, rightX, layout.gridHeadingY(), 0xFF879AA5, false);
        // The arrow positions are derived from the width of the page text. mouseClicked repeats
        // this calculation, so the two must be changed together.
        drawArrow(graphics, rightX - 35, layout.gridHeadingY() - 4, false, page > 0, mouseX, mouseY);
        drawArrow(graphics, rightX - 17, layout.gridHeadingY() - 4, true, page < maxPage(), mouseX, mouseY);

        graphics.fill(layout.contentX(), layout.gridY(), layout.contentRight(), layout.gridBottom(), 0xA40A0F13);
        outline(graphics, layout.contentX(), layout.gridY(), layout.contentWidth(), layout.gridHeight(), 0xFF283A44);
        if (entries.isEmpty()) {
            graphics.drawCenteredString(font,
                    Component.translatable("gui.incandescentveritycore.arcade_collateral.empty"),
                    width / 2, layout.gridY() + layout.gridHeight() / 2 - 4, 0xFF71848E);
            return;
        }
        // Example: with 7 entries on page index 1, start = 5 and end = 7, so local indexes 0 and 1
        // fill columns 0 and 1 of row 0.
        int start = page * PAGE_SIZE;
        int end = Math.min(entries.size(), start + PAGE_SIZE);
        for (int i = start; i < end; i++) {
            int local = i - start;
            int column = local % GRID_COLUMNS;
            int row = local / GRID_COLUMNS;
            Rect tile = layout.gridTile(column, row);
            renderCollateralTile(graphics, entries.get(i), tile, mouseX, mouseY, partialTick);
        }
    }

    private void renderCollateralTile(
            GuiGraphics graphics, CollateralView view, Rect tile, int mouseX, int mouseY, float partialTick) {
        // Hover highlighting is turned off while a modal is open, matching mouseClicked, which
        // ignores tiles then.
        boolean hover = tile.contains(mouseX, mouseY) && confirmation == null;
        graphics.fill(tile.x(), tile.y(), tile.right(), tile.bottom(), hover ? 0xFF203842 : 0xE3131D23);
        outline(graphics, tile.x(), tile.y(), tile.width(), tile.height(), hover ? ACCENT : 0xFF30434D);

        // The portrait size follows the tile height minus 64, clamped to 24..64. Example: a tile
        // 100 high gives a 36px portrait, centred horizontally 5px below the tile top.
        int portrait = Math.max(24, Math.min(64, tile.height() - 64));
        // Portraits are not drawn while a modal is open, so only the modal shows over the dimmed
        // panel.
        if (confirmation == null) {
            renderPortrait(graphics, view.pokemon(), tile.x() + (tile.width() - portrait) / 2,
                    tile.y() + 5, portrait, partialTick);
        }

        Component name = view.pokemon().pokemon().getDisplayName(false);
        drawCenteredTrimmed(graphics, name, tile.centerX(), tile.bottom() - 35, tile.width() - 6,
                view.pokemon().pokemon().getShiny() ? COIN : 0xFFF0F5F7);
        // The price depends on the viewing player's UUID. Entries this player owns are coloured
        // with the accent, and in mouseClicked they get the redeem prompt instead of the purchase
        // one.
        long price = view.entry().purchasePrice(minecraft.player.getUUID());
        graphics.drawCenteredString(font, Component.literal(formatCoins(price)),
                tile.centerX(), tile.bottom() - 23,
                view.entry().ownerId().equals(minecraft.player.getUUID()) ? ACCENT : COIN);
        // Remaining days = 5 minus the days since pledging, never below 0. Example: pledged on day
        // 10 and now day 12 gives 5 - 2 = 3.
        long left = Math.max(0L, 5L - (gameDay - view.entry().pledgedDay()));
        graphics.drawCenteredString(font,
                Component.translatable("gui.incandescentveritycore.arcade_collateral.remaining", left),
                tile.centerX(), tile.bottom() - 11, 0xFF9DB2BC);
    }

    private void renderParty(GuiGraphics graphics, Layout layout, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, Component.translatable("gui.incandescentveritycore.arcade_collateral.party"),
                layout.contentX(), layout.partyHeadingY(), 0xFFB7C8D2, false);
        // All six slot frames are always drawn. Only slots with a party entry get hover, a
        // portrait, a name and a price.
        for (int i = 0; i < 6; i++) {
            Rect tile = layout.partyTile(i);
            boolean occupied = i < party.size();
            boolean hover = occupied && tile.contains(mouseX, mouseY) && confirmation == null;
            graphics.fill(tile.x(), tile.y(), tile.right(), tile.bottom(),
                    hover ? 0xFF234435 : 0xD10F171C);
            outline(graphics, tile.x(), tile.y(), tile.width(), tile.height(),
                    hover ? ACCENT : 0xFF2A3C45);
            if (!occupied) {
                continue;
            }
            PartyView view = party.get(i);
            // Party portraits use tile height minus 22, clamped to 18..30. Example: a tile 65 high
            // gives 30px, because 43 is capped.
            int portrait = Math.max(18, Math.min(30, tile.height() - 22));
            if (confirmation == null) {
                renderPortrait(graphics, view.pokemon(), tile.x() + (tile.width() - portrait) / 2,
                        tile.y() + 1, portrait, partialTick);
            }
            drawCenteredTrimmed(graphics, view.pokemon().pokemon().getDisplayName(false), tile.centerX(),
                    tile.bottom() - 18, tile.width() - 5, 0xFFEAF1F4);
            graphics.drawCenteredString(font, Component.literal(formatCoins(view.price())),
                    tile.centerX(), tile.bottom() - 9, ACCENT);
        }
    }

    private void renderConfirmation(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        // The translate to z 400, with depth testing off, puts the dimming fill and modal in front
        // of all panel content, portraits included.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 400.0F);
        RenderSystem.disableDepthTest();
        graphics.fill(layout.x(), layout.y(), layout.right(), layout.bottom(), 0xF5000000);
        Rect modal = layout.modal();
        shadow(graphics, modal.x(), modal.y(), modal.width(), modal.height());
        graphics.fill(modal.x(), modal.y(), modal.right(), modal.bottom(), 0xFF172229);
        outline(graphics, modal.x(), modal.y(), modal.width(), modal.height(), ACCENT);
        // The prompt wraps to the modal width minus 24, and at most two lines are drawn. A single
        // line starts 7px lower so it stays visually centred.
        List<FormattedCharSequence> lines = font.split(confirmation.prompt(), modal.width() - 24);
        int y = modal.y() + (lines.size() > 1 ? 13 : 20);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.drawCenteredString(font, lines.get(i), modal.centerX(), y + i * 11, 0xFFF2F7FA);
        }
        // Pledging (action 1) already names its price in the prompt.
        if (confirmation.action() != ArcadeCollateralActionPacket.PLEDGE) {
            graphics.drawCenteredString(font,
                    Component.translatable("gui.incandescentveritycore.arcade_collateral.confirm.price",
                            formatCoins(confirmation.price())),
                    modal.centerX(), modal.y() + 43, COIN);
        }
        drawButton(graphics, layout.confirmYes(),
                Component.translatable("gui.incandescentveritycore.arcade_collateral.confirm.yes"),
                true, mouseX, mouseY);
        drawButton(graphics, layout.confirmNo(),
                Component.translatable("gui.incandescentveritycore.arcade_collateral.confirm.no"),
                false, mouseX, mouseY);
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here. Other buttons go to the default Screen handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        var layout = layout();
        // While a modal is open, every left click is consumed. Only the two buttons act, and a
        // click elsewhere leaves the modal open.
        if (confirmation != null) {
            if (layout.confirmYes().contains(mouseX, mouseY)) {
                playClick();
                // The action and target come from the confirmation as captured when it was opened.
                // The modal is cleared straight after, and the next state update reflects the
                // result.
                send(confirmation.action(), confirmation.targetId());
                confirmation = null;
            } else if (layout.confirmNo().contains(mouseX, mouseY)) {
                playClick();
                confirmation = null;
            }
            return true;
        }

        // Rebuilds the arrow rectangles exactly as renderCollateralGrid places them, so that
        // clicks land on the drawn arrows.
        int rightX = layout.right() - 14
                - font.width(Component.translatable("gui.incandescentveritycore.arcade_collateral.page",
                page + 1, maxPage() + 1));
        if (new Rect(rightX - 35, layout.gridHeadingY() - 4, 15, 15).contains(mouseX, mouseY) && page > 0) {
            playClick();
            page--;
            return true;
        }
        if (new Rect(rightX - 17, layout.gridHeadingY() - 4, 15, 15).contains(mouseX, mouseY)
                && page < maxPage()) {
            playClick();
            page++;
            return true;
        }

        int start = page * PAGE_SIZE;
        int end = Math.min(entries.size(), start + PAGE_SIZE);
        // Grid tiles are tested before party slots. A click on an empty grid position or an empty
        // party slot matches nothing and is consumed by the final return.
        for (int i = start; i < end; i++) {
            int local = i - start;
            Rect tile = layout.gridTile(local % GRID_COLUMNS, local / GRID_COLUMNS);
            if (tile.contains(mouseX, mouseY)) {
                CollateralView view = entries.get(i);
                // The price is captured now and shown in the modal. It is not recomputed if a
                // later refresh changes it.
                long price = view.entry().purchasePrice(minecraft.player.getUUID());
                Component prompt = Component.translatable(view.entry().ownerId().equals(minecraft.player.getUUID())
                        ? "gui.incandescentveritycore.arcade_collateral.confirm.redeem"
                        : "gui.incandescentveritycore.arcade_collateral.confirm.purchase",
                        view.pokemon().pokemon().getDisplayName(false));
                confirmation = new Confirmation(ArcadeCollateralActionPacket.PURCHASE, view.entry().id(), prompt, price);
                playClick();
                return true;
            }
        }

        for (int i = 0; i < party.size(); i++) {
            if (layout.partyTile(i).contains(mouseX, mouseY)) {
                PartyView view = party.get(i);
                confirmation = new Confirmation(ArcadeCollateralActionPacket.PLEDGE,
                        view.pokemon().pokemon().getUuid(),
                        Component.translatable("gui.incandescentveritycore.arcade_collateral.confirm.pledge",
                                view.pokemon().pokemon().getDisplayName(false), formatCoins(view.price())),
                        view.price());
                playClick();
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling only turns pages when the pointer is over the grid area and no modal is open.
        // Otherwise the event is not consumed.
        if (confirmation == null && layout().gridArea().contains(mouseX, mouseY)) {
            wheelAccumulator += scrollY;
            if (Math.abs(wheelAccumulator) < 1.0) {
                return true;
            }
            // A negative scrollY, meaning wheel down, moves forward one page. Example: deltas of
            // -0.4, -0.4 and -0.4 reach -1.2 on the third event, which turns one page and resets
            // the total.
            int direction = wheelAccumulator < 0.0 ? 1 : -1;
            wheelAccumulator = 0.0;
            int next = Mth.clamp(page + direction, 0, maxPage());
            if (next != page) {
                page = next;
                playClick();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key code. With a modal open, Escape closes only the modal. Without
        // one, it reaches Screen, which closes the screen.
        if (confirmation != null && keyCode == 256) {
            confirmation = null;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void send(int action, UUID targetId) {
        // Nothing is sent before a full payload has supplied a merchant id.
        if (merchantId != null) {
            PacketDistributor.sendToServer(
                    new ArcadeCollateralActionPacket(action, merchantId, targetId));
        }
    }

    private int maxPage() {
        // Integer division gives the last page index. 0 or 5 entries give 0, 6 entries give 1, and
        // 11 give 2. With an empty list, (-1)/5 truncates to 0, so the result is never negative.
        return Math.max(0, (entries.size() - 1) / PAGE_SIZE);
    }

    private Layout layout() {
        // The panel is at most 640×390 and shrinks to keep an 8px margin on smaller screens.
        int panelWidth = Math.max(1, Math.min(640, width - 16));
        int panelHeight = Math.max(1, Math.min(390, height - 16));
        // Example: on an 800×450 screen the panel is 640×390 at (80, 30). Layout then gives gridY
        // 83, a grid 232 high, and party tiles 97 wide starting at y 335.
        return new Layout((width - panelWidth) / 2, (height - panelHeight) / 2, panelWidth, panelHeight);
    }

    private void renderPortrait(GuiGraphics graphics, PokemonView view, int x, int y, int size, float partialTick) {
        // The scissor clips the model to a square of the given size. Example: size 42 gives scale
        // 2, because the model is laid out for a 21-unit frame.
        graphics.enableScissor(x, y, x + size, y + size);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        float scale = size / 21.0F;
        pose.translate(
                x + size / 2.0F - scale,
                y - 12.0F * scale,
                MODEL_DEPTH);
        pose.scale(scale, scale, 1.0F);
        RenderSystem.enableDepthTest();
        Pokemon pokemon = view.pokemon();
        float baseScale = pokemon.getSpecies().getForm(pokemon.getAspects()).getBaseScale();
        GuiUtilsKt.drawPosablePortrait(
                pokemon.getSpecies().getResourceIdentifier(),
                pose,
                13.0F,
                baseScale,
                false,
                view.state(),
                0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                true,
                1.0F, 1.0F, 1.0F, 1.0F);
        // The buffered model geometry is flushed here, while the scissor and pose are still
        // active, so the clipping and placement apply to it.
        minecraft.renderBuffers().bufferSource().endBatch();
        pose.popPose();
        RenderSystem.disableDepthTest();
        graphics.disableScissor();
    }

    /**
     * Grid tiles on the current page take priority over party slots. Only occupied party indexes
     * are tested, so empty slots show no tooltip.
     */
    private void renderHoveredTooltip(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        com.cobblemon.mod.common.pokemon.Pokemon hovered = null;

        int start = page * PAGE_SIZE;
        int end = Math.min(entries.size(), start + PAGE_SIZE);
        for (int i = start; i < end; i++) {
            int local = i - start;
            Rect tile = layout.gridTile(local % GRID_COLUMNS, local / GRID_COLUMNS);
            if (tile.contains(mouseX, mouseY)) {
                hovered = entries.get(i).pokemon().pokemon();
                break;
            }
        }

        if (hovered == null) {
            for (int i = 0; i < party.size(); i++) {
                if (layout.partyTile(i).contains(mouseX, mouseY)) {
                    hovered = party.get(i).pokemon().pokemon();
                    break;
                }
            }
        }

        if (hovered == null) return;

        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(hovered.getDisplayName(false).getString()));
        tip.add(Component.literal("等级: " + hovered.getLevel()));

        var ivStats = new com.cobblemon.mod.common.api.pokemon.stats.Stats[] {
            com.cobblemon.mod.common.api.pokemon.stats.Stats.HP,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.ATTACK,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.DEFENCE,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.SPECIAL_ATTACK,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.SPECIAL_DEFENCE,
            com.cobblemon.mod.common.api.pokemon.stats.Stats.SPEED
        };

        tip.add(Component.literal("个体值 / 努力值:"));
        for (var s : ivStats) {
            // getOrDefault is used for each of the six stats so that a stat missing from the IV or
            // EV map still yields a number.
            int iv = hovered.getIvs().getOrDefault(s);
            int ev = hovered.getEvs().getOrDefault(s);
            tip.add(Component.literal(s.getDisplayName().getString() + ": " + iv + " / " + ev));
        }

        // String.valueOf turns a null name into "null", which the next line treats like a blank
        // name.
        String ot = String.valueOf(hovered.getOriginalTrainerName());
        if (ot.isBlank() || ot.equals("null")) ot = "未知";
        tip.add(Component.literal("训练师: " + ot));

        graphics.renderTooltip(this.font, tip.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
    }

    private void drawCenteredTrimmed(
            GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        // Cuts the plain text to the pixel width without adding any ellipsis. Styling of the
        // component is lost, and the given colour is used instead.
        String trimmed = font.plainSubstrByWidth(text.getString(), maxWidth);
        graphics.drawCenteredString(font, trimmed, centerX, y, color);
    }

    private void drawArrow(GuiGraphics graphics, int x, int y, boolean right, boolean enabled,
                           int mouseX, int mouseY) {
        Rect rect = new Rect(x, y, 15, 15);
        boolean hover = enabled && rect.contains(mouseX, mouseY);
        graphics.fill(x, y, x + 15, y + 15, hover ? 0xFF294A3A : 0xFF18242B);
        outline(graphics, x, y, 15, 15, enabled ? (hover ? ACCENT : 0xFF46606C) : 0xFF27343A);
        graphics.drawCenteredString(font, Component.literal(right ? ">" : "<"),
                x + 7, y + 3, enabled ? 0xFFEAF4F0 : 0xFF4C5A60);
    }

    private void drawButton(GuiGraphics graphics, Rect rect, Component label, boolean primary,
                            int mouseX, int mouseY) {
        boolean hover = rect.contains(mouseX, mouseY);
        int fill = primary ? (hover ? 0xFF2F7F50 : 0xFF245F40) : (hover ? 0xFF4C5960 : 0xFF343F45);
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), fill);
        outline(graphics, rect.x(), rect.y(), rect.width(), rect.height(),
                hover ? 0xFFFFFFFF : (primary ? ACCENT : 0xFF71818A));
        graphics.drawCenteredString(font, label, rect.centerX(), rect.y() + 6, 0xFFFFFFFF);
    }

    private void playClick() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(CobblemonSounds.GUI_CLICK, 1.0F));
    }

    private static String formatCoins(long value) {
        // Locale.ROOT fixes the grouping separator to a comma regardless of client language.
        // Example: 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Draws four 1px strips inside the given bounds, so the outline never extends past the filled
     * area.
     */
    private static void outline(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    private static void shadow(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x + 5, y + 5, x + width + 5, y + height + 5, 0x76000000);
    }

    private record PokemonView(Pokemon pokemon, FloatingState state) {}
    private record CollateralView(ArcadeCollateralEntry entry, PokemonView pokemon) {}

    private record PartyView(PokemonView pokemon, long price) {}
    private record Confirmation(int action, UUID targetId, Component prompt, long price) {}

    private record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        int centerX() { return x + width / 2; }
        boolean contains(double mouseX, double mouseY) {
            // Half-open bounds: the right and bottom edges are outside, so adjacent rectangles
            // never both claim a point.
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }

    private record Layout(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        int contentX() { return x + 14; }
        int contentRight() { return right() - 14; }
        int contentWidth() { return width - 28; }
        int gridHeadingY() { return y + 39; }
        int gridY() { return y + 53; }
        /**
         * The party band is a quarter of the panel height, clamped to 54..82. The grid takes
         * whatever space is left above it, with at least 56px.
         */
        int partyHeight() { return Math.clamp(height / 4, 54, 82); }
        int partyHeadingY() { return bottom() - partyHeight() - 16; }
        int partyY() { return partyHeadingY() + 13; }
        int partyBottom() { return bottom() - 20; }
        int gridBottom() { return partyHeadingY() - 7; }
        int gridHeight() {
            return Math.max(56, gridBottom() - gridY());
        }

        Rect gridArea() { return new Rect(contentX(), gridY(), contentWidth(), gridHeight()); }
        Rect gridTile(int column, int row) {
            int gap = 5;
            // Five tiles with six 5px gaps: one before each tile and one after the last. Example:
            // content width 612 gives (612 - 30) / 5 = 116.
            int tileWidth = (contentWidth() - gap * 6) / GRID_COLUMNS;
            int rows = Math.max(1, (PAGE_SIZE + GRID_COLUMNS - 1) / GRID_COLUMNS);
            int tileHeight = (gridHeight() - gap * (rows + 1)) / rows;
            return new Rect(contentX() + gap + column * (tileWidth + gap),
                    gridY() + gap + row * (tileHeight + gap), tileWidth, tileHeight);
        }

        Rect partyTile(int index) {
            int gap = 5;
            // Six tiles with five gaps between them and none at the edges. Example: content width
            // 612 gives 587 / 6 = 97 after truncation.
            int tileWidth = (contentWidth() - gap * 5) / 6;
            return new Rect(contentX() + index * (tileWidth + gap), partyY(), tileWidth,
                    Math.max(35, partyBottom() - partyY()));
        }

        Rect modal() {
            // The modal is 400 wide at most, or 20px narrower than the panel on each side, and
            // always 108 high, centred in the panel.
            int modalWidth = Math.min(400, width - 40);
            int modalHeight = 108;
            return new Rect(x + (width - modalWidth) / 2, y + (height - modalHeight) / 2,
                    modalWidth, modalHeight);
        }

        Rect confirmYes() {
            Rect modal = modal();
            // The two 94×23 buttons sit 8px either side of the modal centre, 16px apart, with
            // their tops 35px above the modal bottom. renderConfirmation and mouseClicked share
            // these rectangles.
            return new Rect(modal.x() + modal.width() / 2 - 102, modal.bottom() - 35, 94, 23);
        }

        Rect confirmNo() {
            Rect modal = modal();
            return new Rect(modal.x() + modal.width() / 2 + 8, modal.bottom() - 35, 94, 23);
        }
    }
}
