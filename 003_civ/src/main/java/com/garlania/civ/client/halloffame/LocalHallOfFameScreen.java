/*
 * Shows the server's hall of fame one page at a time, with the server holding the records and the
 * client holding only the page on screen. open shows the screen and asks for offset 0. The reply
 * reaches receivePage, which hands it to the open screen's applyPage to replace offset, total and
 * the rows. The "<" and ">" buttons only send a new request. State changes when the next reply
 * arrives, and render draws whatever page was last applied.
 */
package com.garlania.civ.client.halloffame;

import com.garlania.civ.data.level.CIVHallOfFameSavedData;
import com.garlania.civ.data.player.CIVDifficulty;
import com.garlania.civ.network.RequestHallOfFameRecordsPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server's hall of fame, shown page by page. Each page (PAGE_SIZE records) is asked of the
 * server with RequestHallOfFameRecordsPacket and arrives through receivePage.
 */
public final class LocalHallOfFameScreen extends Screen {
    /**
     * Shared with the saved data, so applyPage keeps no more rows than one server page holds.
     */
    private static final int PAGE_SIZE = CIVHallOfFameSavedData.PAGE_SIZE;
    private static final int ROW_HEIGHT = 24;
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault());

    private final Screen parent;
    private final List<CIVHallOfFameSavedData.Record> records = new ArrayList<>();
    /**
     * Index of the first shown record as the server reported it. It stays 0 until the first reply
     * arrives.
     */
    private int offset;
    private int total;
    private Button previousButton;
    private Button nextButton;

    private LocalHallOfFameScreen(Screen parent) {
        super(Component.translatable("gui.incandescentveritycore.hall_of_fame.title"));
        this.parent = parent;
    }

    /**
     * Opens the screen over parent and asks for the first page.
     */
    public static void open(Screen parent) {
        Minecraft.getInstance().setScreen(new LocalHallOfFameScreen(parent));
        // The screen is set before the request goes out, so the reply finds it through
        // receivePage's instanceof check.
        requestPage(0);
    }

    /**
     * Shows a page from HallOfFameRecordsPacket: "offset", "total" and "records" in Record's saved
     * form. A page arriving after the screen was closed is dropped.
     */
    public static void receivePage(CompoundTag payload) {
        if (Minecraft.getInstance().screen instanceof LocalHallOfFameScreen screen) {
            screen.applyPage(payload);
        }
    }

    private static void requestPage(int offset) {
        // Negative offsets become 0. The "<" button computes offset - PAGE_SIZE and relies on this
        // clamp as well as on being disabled at offset 0.
        PacketDistributor.sendToServer(new RequestHallOfFameRecordsPacket(Math.max(0, offset)));
    }

    private void applyPage(CompoundTag payload) {
        // Offset and total come from the reply rather than from the request. The page number and
        // the button states therefore follow what the server actually sent.
        offset = Math.max(0, payload.getInt("offset"));
        total = Math.max(0, payload.getInt("total"));
        // Clearing first keeps rows of the previous page from mixing in.
        records.clear();
        ListTag list = payload.getList("records", Tag.TAG_COMPOUND);
        // Records without a player id load as null and are skipped.
        for (int index = 0; index < list.size() && records.size() < PAGE_SIZE; index++) {
            CIVHallOfFameSavedData.Record record = CIVHallOfFameSavedData.Record.load(list.getCompound(index));
            if (record != null) {
                records.add(record);
            }
        }
        // The reply can arrive before init has built the buttons, which is why updateButtons
        // checks for null.
        updateButtons();
    }

    @Override
    protected void init() {
        int y = height - 28;
        // The lambda reads offset at click time. Two quick clicks before a reply therefore request
        // the same page.
        previousButton = addRenderableWidget(Button.builder(Component.literal("<"), button -> requestPage(offset - PAGE_SIZE))
                .bounds(width / 2 - 106, y, 40, 20)
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, button -> onClose())
                .bounds(width / 2 - 60, y, 120, 20)
                .build());
        nextButton = addRenderableWidget(Button.builder(Component.literal(">"), button -> requestPage(offset + PAGE_SIZE))
                .bounds(width / 2 + 66, y, 40, 20)
                .build());
        // init also runs again after a resize, which builds new buttons, so their states are
        // reapplied here.
        updateButtons();
    }

    private void updateButtons() {
        if (previousButton != null) {
            // Both buttons are assigned together in init, so checking one is enough. With a page
            // size of 10 and a total of 25: offset 10 enables both buttons, and offset 20 disables
            // ">" because 30 < 25 is false.
            previousButton.active = offset > 0;
            nextButton.active = offset + PAGE_SIZE < total;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFD86B);
        // Page numbers count from 1; an empty hall of fame still shows page 1 of 1.
        int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        // With a page size of 10, offset 20 shows page 3, and a total of 25 gives 3 pages.
        graphics.drawCenteredString(font, (offset / PAGE_SIZE + 1) + " / " + pages, width / 2, 26, 0xFFB7C5C9);
        int left = width / 2 - 150;
        int y = 42;
        for (int index = 0; index < records.size(); index++, y += ROW_HEIGHT) {
            CIVHallOfFameSavedData.Record record = records.get(index);
            Component difficulty = record.allHard()
                    ? Component.translatable("difficulty.incandescentveritycore.all_hard")
                    : CIVDifficulty.parse(record.difficulty()).displayName();
            // The rank counts on from the offset, so the first row at offset 20 is numbered 21.
            graphics.drawString(font, (offset + index + 1) + ". " + record.playerName(), left, y, 0xFFF0F3F4, false);
            // Right-aligned to left + 300, which closes a 300 px column centred on the screen.
            graphics.drawString(font, difficulty, left + 300 - font.width(difficulty), y, 0xFFFFD166, false);
            graphics.drawString(font, Component.translatable("gui.incandescentveritycore.hall_of_fame.first_clear",
                    formatTime(record.firstRecordedAt())), left + 10, y + 11, 0xFF9BAEB2, false);
            Component latest = Component.translatable("gui.incandescentveritycore.hall_of_fame.latest_clear",
                    formatTime(record.latestRecordedAt()));
            graphics.drawString(font, latest, left + 300 - font.width(latest), y + 11, 0xFF9BAEB2, false);
        }
    }

    /**
     * Uses the client's system time zone, so the same record can show different times on different
     * machines.
     */
    private static String formatTime(long epochMillis) {
        return DATE_FORMAT.format(Instant.ofEpochMilli(epochMillis));
    }

    @Override
    public void onClose() {
        // Returns to the screen this was opened from instead of closing all screens.
        minecraft.setScreen(parent);
    }
}
