/*
 * Keeps the server-wide Hall of Fame: one record per player with name, skin texture, difficulty,
 * an all-hard flag and up to six Pokémon saved as NBT, stored in the overworld's data storage
 * under NAME. captureChampionVictory first leaves a pending snapshot in the player's data.
 * recordChampion later turns that snapshot, or the live party when the snapshot has none, into a
 * record and deletes the snapshot. page serves sorted, fixed-size slices. Records move to and from
 * NBT through Record.save and Record.load, and decode drops entries that lack a player id.
 */
package com.garlania.civ.data.level;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.authlib.properties.Property;
import com.garlania.civ.data.player.CIVAllHardClearTracker;
import com.garlania.civ.data.player.CIVDifficulty;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.integration.rct.CIVDifficultyService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public final class CIVHallOfFameSavedData extends SavedData {
    public static final String NAME = "civ_hall_of_fame";
    /**
     * Number of records returned by each page call.
     */
    public static final int PAGE_SIZE = 8;

    private static final String RECORDS_KEY = "records";
    private static final String PENDING_KEY = "pending_hall_of_fame_snapshot";
    private static final String PENDING_PARTY_KEY = "party";
    private static final String DIFFICULTY_KEY = "difficulty";
    private static final String ALL_HARD_KEY = "all_hard";

    /**
     * Kept in insertion order. A re-recorded player is removed and appended at the end, and
     * sorting happens only in page.
     */
    private final List<Record> records = new ArrayList<>();

    private CIVHallOfFameSavedData() {
    }

    private static CIVHallOfFameSavedData create() {
        return new CIVHallOfFameSavedData();
    }

    /**
     * Shortcut that always replaces an existing record for the player.
     */
    public boolean recordChampion(ServerPlayer player) {
        return recordChampion(player, true);
    }

    /**
     * Finds any existing record for the player's UUID with a linear scan. When replaceExisting is
     * false and a record exists, returns false without touching anything, including the pending
     * snapshot.
     */
    public boolean recordChampion(ServerPlayer player, boolean replaceExisting) {
        UUID playerId = player.getUUID();
        int existingIndex = -1;
        for (int index = 0; index < records.size(); index++) {
            if (records.get(index).playerId().equals(playerId)) {
                existingIndex = index;
                break;
            }
        }

        if (existingIndex >= 0 && !replaceExisting) {
            return false;
        }

        // Missing keys in the snapshot tag read as an empty list and false, so a snapshot without
        // a party falls through to the live-party branch below.
        CompoundTag pending = CIVPlayerDataManager.getCompoundData(player, PENDING_KEY);
        List<CompoundTag> party = loadParty(pending.getList(PENDING_PARTY_KEY, Tag.TAG_COMPOUND));
        CIVDifficulty difficulty = CIVDifficulty.parse(pending.getString(DIFFICULTY_KEY));
        boolean allHard = pending.getBoolean(ALL_HARD_KEY);
        // No snapshot from a champion victory: fall back to the current party
        if (party.isEmpty()) {
            party = captureParty(player);
            difficulty = CIVDifficultyService.get(player);
            allHard = CIVAllHardClearTracker.isComplete(player);
        }
        // A false result here means neither source had a party. The snapshot stays in place and no
        // record changes.
        if (party.isEmpty()) {
            return false;
        }

        // The first textures property of the game profile, if any, supplies the skin value and
        // signature. Without one, both are stored as empty strings.
        Property textures = player.getGameProfile().getProperties().get("textures").stream()
                .findFirst()
                .orElse(null);
        long now = System.currentTimeMillis();
        // A re-record keeps the original first time and moves only the latest time to now.
        // Example: a record first made at 1000 and re-recorded at 5000 gives first 1000 and latest
        // 5000.
        long firstRecordedAt = existingIndex >= 0 ? records.get(existingIndex).firstRecordedAt() : now;
        if (existingIndex >= 0) {
            // The all-hard flag can only be gained: once a record has it, a later record without
            // it still stores true.
            allHard |= records.get(existingIndex).allHard();
            records.remove(existingIndex);
        }
        records.add(new Record(
                playerId,
                player.getGameProfile().getName(),
                firstRecordedAt,
                now,
                textures == null ? "" : textures.value(),
                textures == null || textures.signature() == null ? "" : textures.signature(),
                difficulty.id(),
                allHard,
                party
        ));
        // Consuming the snapshot means a later call without a new victory uses the live party.
        CIVPlayerDataManager.removeData(player, PENDING_KEY);
        setDirty();
        return true;
    }

    /**
     * A player whose baby-difficulty selection is set gets no snapshot, and any earlier snapshot
     * is cleared, so recording falls back to the live party. Otherwise the current party,
     * difficulty id and all-hard completion are stored under the pending key. An empty party
     * stores nothing and leaves any earlier snapshot untouched.
     */
    public static void captureChampionVictory(ServerPlayer player) {
        if (CIVPlayerDataManager.selectedBabyDifficulty.get(player)) {
            clearChampionVictorySnapshot(player);
            return;
        }
        List<CompoundTag> party = captureParty(player);
        if (party.isEmpty()) {
            return;
        }
        CompoundTag snapshot = new CompoundTag();
        ListTag partyTag = new ListTag();
        party.forEach(pokemon -> partyTag.add(pokemon.copy()));
        snapshot.put(PENDING_PARTY_KEY, partyTag);
        snapshot.putString(DIFFICULTY_KEY, CIVDifficultyService.get(player).id());
        snapshot.putBoolean(ALL_HARD_KEY, CIVAllHardClearTracker.isComplete(player));
        CIVPlayerDataManager.putCompoundData(player, PENDING_KEY, snapshot);
    }

    public static void clearChampionVictorySnapshot(ServerPlayer player) {
        CIVPlayerDataManager.removeData(player, PENDING_KEY);
    }

    /**
     * Saves each party Pokémon to its own tag in party order. The size check runs after each add,
     * so capture stops at six.
     */
    private static List<CompoundTag> captureParty(ServerPlayer player) {
        List<CompoundTag> party = new ArrayList<>(6);
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            party.add(pokemon.saveToNBT(player.registryAccess(), new CompoundTag()));
            if (party.size() >= 6) {
                break;
            }
        }
        return party;
    }

    /**
     * Copies at most the first six compounds, so later edits to the returned tags do not alter the
     * source list.
     */
    private static List<CompoundTag> loadParty(ListTag partyTag) {
        List<CompoundTag> party = new ArrayList<>(Math.min(6, partyTag.size()));
        for (int index = 0; index < partyTag.size() && party.size() < 6; index++) {
            party.add(partyTag.getCompound(index).copy());
        }
        return party;
    }

    public int size() {
        return records.size();
    }

    /**
     * Sorts all records on every call: all-hard first, then difficulty rank, earliest first
     * record, latest record, and case-insensitive name. The offset is clamped to 0 through size.
     * Example: with 20 records, offset 16 gives indexes 16 to 19 (four records), offset 30 clamps
     * to 20 and gives an empty page, and offset -5 becomes 0. The returned list is unmodifiable.
     */
    public List<Record> page(int requestedOffset) {
        int offset = Math.clamp(requestedOffset, 0, records.size());
        List<Record> sorted = records.stream()
                .sorted(Comparator.comparingInt(CIVHallOfFameSavedData::difficultySortRank)
                        .thenComparingLong(Record::firstRecordedAt)
                        .thenComparing(Record::latestRecordedAt)
                        .thenComparing(Record::playerName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        int end = Math.min(sorted.size(), offset + PAGE_SIZE);
        List<Record> page = new ArrayList<>(end - offset);
        for (int index = offset; index < end; index++) {
            page.add(sorted.get(index));
        }
        return List.copyOf(page);
    }

    /**
     * A lower rank sorts first. The switch has no default, so adding a CIVDifficulty constant will
     * not compile until it is given a rank here.
     */
    private static int difficultySortRank(Record record) {
        if (record.allHard()) {
            return 0;
        }
        return switch (CIVDifficulty.parse(record.difficulty())) {
            case HARD -> 1;
            case NORMAL -> 2;
            case EASY -> 3;
            case BABY -> 4;
        };
    }

    /**
     * Entries that Record.load rejects for lacking a player id are skipped rather than failing the
     * whole load.
     */
    public static CIVHallOfFameSavedData decode(CompoundTag tag, HolderLookup.Provider provider) {
        CIVHallOfFameSavedData data = create();
        ListTag recordsTag = tag.getList(RECORDS_KEY, Tag.TAG_COMPOUND);
        for (int index = 0; index < recordsTag.size(); index++) {
            Record record = Record.load(recordsTag.getCompound(index));
            if (record != null) {
                data.records.add(record);
            }
        }
        return data;
    }

    @Override
    public @NotNull CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag recordsTag = new ListTag();
        for (Record record : records) {
            recordsTag.add(record.save());
        }
        tag.put(RECORDS_KEY, recordsTag);
        return tag;
    }

    /**
     * Returns one instance per server, stored on the overworld: it is created empty on first
     * access and decoded from saved data afterwards. Throws when the overworld is not loaded.
     */
    public static CIVHallOfFameSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            throw new IllegalStateException("Missing overworld");
        }

        return overworld.getDataStorage().computeIfAbsent(
                new Factory<>(CIVHallOfFameSavedData::create, CIVHallOfFameSavedData::decode),
                NAME
        );
    }

    /**
     * An immutable entry. The timestamps are epoch milliseconds from System.currentTimeMillis,
     * difficulty is the id string of a CIVDifficulty, and party holds at most six Pokémon NBT
     * tags.
     */
    public record Record(
            UUID playerId,
            String playerName,
            long firstRecordedAt,
            long latestRecordedAt,
            String skinTextureValue,
            String skinTextureSignature,
            String difficulty,
            boolean allHard,
            List<CompoundTag> party
    ) {
        private static final String PLAYER_ID_KEY = "player_id";
        private static final String PLAYER_NAME_KEY = "player_name";
        private static final String FIRST_RECORDED_AT_KEY = "first_recorded_at";
        private static final String LATEST_RECORDED_AT_KEY = "latest_recorded_at";
        private static final String LEGACY_RECORDED_AT_KEY = "recorded_at";
        private static final String SKIN_TEXTURE_VALUE_KEY = "skin_texture_value";
        private static final String SKIN_TEXTURE_SIGNATURE_KEY = "skin_texture_signature";
        private static final String PARTY_KEY = "party";

        /**
         * Normalizes every construction, including those made by load. Null strings become empty,
         * difficulty goes through CIVDifficulty.parse and back to its id, and party is cut to six
         * copied tags in an unmodifiable list.
         */
        public Record {
            playerName = playerName == null ? "" : playerName;
            skinTextureValue = skinTextureValue == null ? "" : skinTextureValue;
            skinTextureSignature = skinTextureSignature == null ? "" : skinTextureSignature;
            difficulty = CIVDifficulty.parse(difficulty).id();
            party = party.stream()
                    .limit(6)
                    .map(CompoundTag::copy)
                    .toList();
        }

        /**
         * Writes the latest time under both the split key and the single-timestamp key, so load
         * can fall back to the latter. Skin keys are omitted when the value is empty, and the
         * signature is written only alongside a value.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID(PLAYER_ID_KEY, playerId);
            tag.putString(PLAYER_NAME_KEY, playerName);
            tag.putLong(FIRST_RECORDED_AT_KEY, firstRecordedAt);
            tag.putLong(LATEST_RECORDED_AT_KEY, latestRecordedAt);
            tag.putLong(LEGACY_RECORDED_AT_KEY, latestRecordedAt);
            tag.putString(DIFFICULTY_KEY, difficulty);
            tag.putBoolean(ALL_HARD_KEY, allHard);
            if (!skinTextureValue.isEmpty()) {
                tag.putString(SKIN_TEXTURE_VALUE_KEY, skinTextureValue);
                if (!skinTextureSignature.isEmpty()) {
                    tag.putString(SKIN_TEXTURE_SIGNATURE_KEY, skinTextureSignature);
                }
            }
            ListTag partyTag = new ListTag();
            for (CompoundTag pokemon : party) {
                partyTag.add(pokemon.copy());
            }
            tag.put(PARTY_KEY, partyTag);
            return tag;
        }

        /**
         * Returns null when the tag has no player id. A missing difficulty key becomes normal, and
         * missing name and skin keys read as empty strings.
         */
        public static Record load(CompoundTag tag) {
            if (!tag.hasUUID(PLAYER_ID_KEY)) {
                return null;
            }
            ListTag partyTag = tag.getList(PARTY_KEY, Tag.TAG_COMPOUND);
            List<CompoundTag> party = new ArrayList<>(Math.min(6, partyTag.size()));
            for (int index = 0; index < partyTag.size() && party.size() < 6; index++) {
                party.add(partyTag.getCompound(index).copy());
            }
            // Older saves only have a single timestamp
            long legacyRecordedAt = tag.getLong(LEGACY_RECORDED_AT_KEY);
            // Each split timestamp falls back to the single value on its own, and both read as 0
            // when no timestamp key is present.
            long firstRecordedAt = tag.contains(FIRST_RECORDED_AT_KEY, Tag.TAG_LONG)
                    ? tag.getLong(FIRST_RECORDED_AT_KEY)
                    : legacyRecordedAt;
            long latestRecordedAt = tag.contains(LATEST_RECORDED_AT_KEY, Tag.TAG_LONG)
                    ? tag.getLong(LATEST_RECORDED_AT_KEY)
                    : legacyRecordedAt;
            return new Record(
                    tag.getUUID(PLAYER_ID_KEY),
                    tag.getString(PLAYER_NAME_KEY),
                    firstRecordedAt,
                    latestRecordedAt,
                    tag.getString(SKIN_TEXTURE_VALUE_KEY),
                    tag.getString(SKIN_TEXTURE_SIGNATURE_KEY),
                    tag.contains(DIFFICULTY_KEY) ? tag.getString(DIFFICULTY_KEY) : "normal",
                    tag.getBoolean(ALL_HARD_KEY),
                    party
            );
        }
    }
}
