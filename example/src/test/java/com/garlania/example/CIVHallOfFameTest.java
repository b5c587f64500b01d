/*
 * Checks the hall of fame's saved data for ranking and paging, the local hall-of-fame screen's
 * page-by-page requests to the server, and that several network payloads decode to equal values.
 * Ranking is tested on ten records built through the NBT decode path. The screen test swaps those
 * records into the overworld's data storage and opens the screen over a pause screen. It reads the
 * screen by rendering into a GuiGraphics that captures strings, clicks its buttons, and restores
 * the storage and the previous screen in a finally block. Each codec check goes through one helper
 * that encodes into a fresh buffer, decodes, and requires every byte to be consumed.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.client.halloffame.LocalHallOfFameScreen;
import com.garlania.civ.data.level.CIVHallOfFameSavedData;
import com.garlania.civ.data.level.CIVHallOfFameSavedData.Record;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.network.HallOfFamePacket;
import com.garlania.civ.network.HallOfFameRecordsPacket;
import com.garlania.civ.network.LevelCapUnlockedPacket;
import com.garlania.civ.network.PlayerDataSyncPacket;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The hall of fame's ranking, its screen paging through the server's records, and 003's structured payloads on the wire. */
class CIVHallOfFameTest {
    /**
     * Minecraft.getInstance() is the process-wide client, so the open screen set here is shared
     * state; the screen test puts the previous screen back when it ends.
     */
    private final ExampleHost host = ExampleHost.start();
    private final ServerPlayer dev = host.player();
    private final Minecraft minecraft = Minecraft.getInstance();

    /**
     * The id comes from the name through UUID.nameUUIDFromBytes, so one name always gives the same
     * id and different names give different ids; the two strings after the times are empty and the
     * party is one empty tag.
     */
    private static Record record(String name, long first, long latest, String difficulty, boolean allHard) {
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        return new Record(id, name, first, latest, "", "", difficulty, allHard, List.of(new CompoundTag()));
    }

    /** Ten champions in saved form, out of rank order, plus an entry without a player id. */
    private CIVHallOfFameSavedData tenChampions() {
        // The list is out of rank order on purpose, so the order the tests see has to come from
        // the saved data itself and not from insertion order.
        List<Record> records = List.of(record("Babe", 10, 10, "baby", false), record("Eve", 50, 50, "easy", false),
                record("Bob", 150, 150, "normal", false), record("alice", 150, 150, "normal", false),
                record("Nox", 100, 300, "normal", false), record("Nia", 100, 200, "normal", false),
                record("Hugo", 400, 400, "hard", false), record("Hank", 300, 900, "hard", false),
                record("Zoe", 5, 5, "baby", false), record("Ace", 500, 500, "easy", true));
        ListTag list = new ListTag();
        records.forEach(r -> list.add(r.save()));
        // This trailing compound has no player id and the test expects decode to drop it, so
        // eleven saved entries load as ten records.
        list.add(new CompoundTag());
        CompoundTag tag = new CompoundTag();
        tag.put("records", list);
        // Going through decode rather than building the object directly puts the records through
        // the same load path whose filtering and order the tests assert on.
        return CIVHallOfFameSavedData.decode(tag, dev.registryAccess());
    }

    private static List<String> names(List<Record> page) {
        return page.stream().map(Record::playerName).toList();
    }

    @Test
    void pagesRankAllHardThenByDifficultyThenTimesThenName() {
        CIVHallOfFameSavedData data = tenChampions();
        assertEquals(10, data.size(), "the entry without a player id is dropped");
        // The one all-hard record comes first even though its difficulty is "easy". Hard, normal,
        // easy and baby follow. Within a tier the earlier first time wins: 300 before 400, and 5
        // before 10 on the baby page. Equal first times fall back to the latest time: 200 before
        // 300. Equal times fall back to the name, and "alice" ranks before "Bob", so the name
        // order does not sort capitals first.
        assertEquals(List.of("Ace", "Hank", "Hugo", "Nia", "Nox", "alice", "Bob", "Eve"), names(data.page(0)));
        // The argument is a start index, not a page number: starting at 8 returns the two records
        // left after the first eight.
        assertEquals(List.of("Zoe", "Babe"), names(data.page(8)));
        // A negative start is treated as zero.
        assertEquals(names(data.page(0)), names(data.page(-3)));
        assertEquals(List.of(), data.page(10));
        // A start near Integer.MAX_VALUE still returns an empty list, so start plus page length
        // must not wrap around to a small or negative end.
        assertEquals(List.of(), data.page(Integer.MAX_VALUE));
    }

    /** Draws the open screen and returns the plain strings it drew. */
    private List<String> drawn() {
        // Only the two overridden string calls are recorded, so text drawn through any other
        // GuiGraphics method does not show up in the list; the render call passes mouse position
        // 0,0 and partial tick 0.
        List<String> strings = new ArrayList<>();
        minecraft.screen.render(new GuiGraphics() {
            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                strings.add(text);
                return x;
            }

            @Override
            public void drawCenteredString(Font font, String text, int x, int y, int color) {
                strings.add(text);
            }
        }, 0, 0, 0);
        return strings;
    }

    private Button button(String label) {
        // Every child is cast to Button, so a child of any other type throws ClassCastException; a
        // label that matches no button throws NoSuchElementException from orElseThrow.
        return minecraft.screen.children().stream().map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    @Test
    void theScreenAsksTheServerForEachPageOfEight() {
        DimensionDataStorage storage = host.server().overworld().getDataStorage();
        // The live hall of fame is kept so the finally block can put it back after the ten test
        // records are swapped in.
        CIVHallOfFameSavedData original = CIVHallOfFameSavedData.get(host.server());
        Screen previous = minecraft.screen;
        storage.set(CIVHallOfFameSavedData.NAME, tenChampions());
        try {
            PauseScreen pause = new PauseScreen();
            LocalHallOfFameScreen.open(pause);
            // Ten records at eight per page give "1 / 2", and the rank numbers are positions in
            // the whole list, not within the page.
            assertEquals(List.of("1 / 2", "1. Ace", "2. Hank", "3. Hugo", "4. Nia", "5. Nox", "6. alice", "7. Bob", "8. Eve"), drawn());
            // The previous-page button is inactive on the first page.
            assertFalse(button("<").active);
            Button next = button(">");
            // Clicking one pixel inside the button's top-left corner lands inside its bounds;
            // mouseClicked returns true when the click is handled.
            assertTrue(minecraft.screen.mouseClicked(next.getX() + 1, next.getY() + 1, 0));
            // The second page carries on the numbering at 9 and holds the remaining two records.
            assertEquals(List.of("2 / 2", "9. Zoe", "10. Babe"), drawn());
            assertFalse(button(">").active);
            assertTrue(button("<").active);

            // Closing returns to the screen passed to open, here the pause screen.
            minecraft.screen.onClose();
            assertEquals(pause, minecraft.screen);
            // A page that arrives after the screen has closed must not reopen it or replace the
            // current screen.
            LocalHallOfFameScreen.receivePage(HallOfFameRecordsPacket.create(0, 1, List.of()).payload());
            assertEquals(pause, minecraft.screen, "a page after closing is dropped");
        } finally {
            storage.set(CIVHallOfFameSavedData.NAME, original);
            minecraft.screen = previous;
        }
    }

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        // The buffer is an unpooled heap buffer with an empty registry access, which is enough for
        // payloads built from strings, numbers and NBT.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        codec.encode(buffer, payload);
        T decoded = codec.decode(buffer);
        // A codec that writes more bytes than its decoder reads fails here, even when the decoded
        // value happens to be equal.
        assertFalse(buffer.isReadable(), "every byte is read back");
        return decoded;
    }

    @Test
    void structuredPayloadsSurviveTheirCodecs() {
        // Times above 2^40 need more than 32 bits, so a codec that narrowed them to int would fail
        // the equality check; the party has two entries.
        Record champion = new Record(dev.getUUID(), "Dev", 1L << 40, (1L << 40) + 7, "skin", "sig", "hard", true,
                List.of(new CompoundTag(), new CompoundTag()));
        HallOfFameRecordsPacket records = HallOfFameRecordsPacket.create(8, 9, List.of(champion));
        HallOfFameRecordsPacket decoded = roundTrip(HallOfFameRecordsPacket.STREAM_CODEC, records);
        assertEquals(records, decoded);
        // The packet carries its records as an NBT compound list under "records", and loading the
        // first entry has to give back the original record.
        assertEquals(champion, Record.load(decoded.payload().getList("records", Tag.TAG_COMPOUND).getCompound(0)));

        // Six party entries are accepted and survive the round trip.
        HallOfFamePacket party = new HallOfFamePacket("Dev", List.of("cobblemon:bulbasaur\t", "b\tshiny,male", "c\t", "d\t", "e\t", "f\t"));
        assertEquals(party, roundTrip(HallOfFamePacket.STREAM_CODEC, party));
        List<String> seven = new ArrayList<>(party.party());
        seven.add("g\t");
        // A seventh entry makes the round trip throw, so the party is capped at six.
        assertThrows(RuntimeException.class, () -> roundTrip(HallOfFamePacket.STREAM_CODEC, new HallOfFamePacket("Dev", seven)));

        // A negative first field must survive, so the codec has to handle signed values.
        LevelCapUnlockedPacket cap = new LevelCapUnlockedPacket(-1, 100);
        assertEquals(cap, roundTrip(LevelCapUnlockedPacket.STREAM_CODEC, cap));

        PlayerDataSyncPacket sync = new PlayerDataSyncPacket(CIVPlayerDataManager.getPlayerData(dev).serializeNBT());
        // The synced tag comes from the player's live data and must not be empty, or the round
        // trip below would compare two empty tags and prove nothing.
        assertFalse(sync.data().getAllKeys().isEmpty());
        assertEquals(sync, roundTrip(PlayerDataSyncPacket.STREAM_CODEC, sync));
    }
}
