/*
 * Keeps each player's daily commission state in one compound tag under DATA_KEY: the current day
 * cycle, the selected and resolved quest ids, the standard-completion count, the bonus flag, a
 * shadow-defeat bitmask, berry targets and a vitamin. refreshIfNeeded works out the cycle from the
 * player's stored time zone. When the cycle changes it abandons active commission quests, removes
 * package items, rolls a seeded selection and accepts those quests. synchronizePlayer and
 * tickPlayer drive refreshes and reconcile quests that ended unobserved, routing them through
 * onQuestCompleted and onQuestFailed. The query methods read the same tag, and INITIALIZED_PLAYERS
 * records which players have already been synchronized.
 */
package com.garlania.civ.quest.daily;

import com.garlania.civ.CIVCoreMod;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.item.CIVItems;
import com.garlania.civ.quest.CIVQuestEntityVisibility;
import com.garlania.civ.quest.sidequest.CIVBerryCollectorSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTeraPowerSideQuestSetup;
import com.garlania.civ.quest.sidequest.CIVTumblestoneSideQuestSetup;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

import org.arcadia.arc_quest.quest.logic.QuestProgressHandler;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayer;
import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

public final class CIVDailyCommissionState {
    private static final String DATA_KEY = "daily_commissions";
    private static final String CYCLE_KEY = "cycle";
    private static final String SELECTED_KEY = "selected";
    private static final String RESOLVED_KEY = "resolved";
    private static final String COMPLETED_COUNT_KEY = "completed_count";
    private static final String BONUS_ISSUED_KEY = "bonus_issued";
    private static final String SHADOW_MASK_KEY = "shadow_defeated_mask";
    private static final String BERRY_TARGETS_KEY = "berry_targets";
    private static final String VITAMIN_KEY = "vitamin";
    private static final int REFRESH_HOUR = 4;
    /**
     * Caps three things: the number of families drawn per cycle, the number of berry targets, and
     * the completion count that unlocks the bonus quest.
     */
    private static final int TASKS_PER_DAY = 3;

    /**
     * Each selected slot is one family, resolved to a quest id by selectBranch; PACKAGE, SHADOW,
     * MINERAL and WILD are always eligible, the others only after their side quest is completed.
     */
    private enum Family { PACKAGE, SHADOW, MINERAL, TUMBLESTONE, BERRY, TERA, WILD }

    /**
     * The first entry doubles as the fallback returned by selectedVitamin when the stored value
     * does not parse.
     */
    private static final List<ResourceLocation> VITAMINS = List.of(
            ResourceLocation.parse("cobblemon:hp_up"),
            ResourceLocation.parse("cobblemon:protein"),
            ResourceLocation.parse("cobblemon:iron"),
            ResourceLocation.parse("cobblemon:carbos"),
            ResourceLocation.parse("cobblemon:calcium"),
            ResourceLocation.parse("cobblemon:zinc")
    );
    /**
     * Concurrent set of players already synchronized; tickPlayer runs a full synchronizePlayer
     * until the player's id appears here, and cleanupPlayer removes it.
     */
    private static final Set<UUID> INITIALIZED_PLAYERS = ConcurrentHashMap.newKeySet();

    private CIVDailyCommissionState() {
    }

    /**
     * Passes initializeNow as true, so a new selection is written even when the stored cycle
     * matches; it still does nothing if the player has no usable time zone.
     */
    public static void enableForPlayer(ServerPlayer player) {
        refreshIfNeeded(player, true);
    }

    public static void synchronizePlayer(ServerPlayer player) {
        if (!CIVPlayerDataManager.trainerAssociationRegistered.get(player)) return;
        if (playerTimeZone(player) == null) return;
        // A refresh has already accepted the fresh quests and marked the player initialized, so
        // the remaining steps are skipped.
        if (refreshIfNeeded(player, false)) return;
        reconcileTerminalQuests(player);
        // Read only after reconciling, because the reconcile handlers write resolved entries and
        // possibly the bonus quest into the stored tag.
        CompoundTag state = read(player);
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        for (String questId : selected(state)) {
            // Re-accepts any selected quest that is neither resolved nor active, restoring quests
            // lost while the player was away.
            if (!resolved(state).contains(questId) && !quests.isQuestActive(questId)) {
                QuestProgressHandler.acceptQuest(player, questId);
            }
        }
        // Reached only after a full pass; the early returns leave the player out, so tickPlayer
        // keeps retrying.
        INITIALIZED_PLAYERS.add(player.getUUID());
    }

    public static void tickPlayer(ServerPlayer player) {
        // Runs only when tickCount is a multiple of 100, i.e. once every 100 ticks, and only for
        // registered players.
        if (player.tickCount % 100 != 0 || !CIVPlayerDataManager.trainerAssociationRegistered.get(player)) {
            return;
        }
        if (!INITIALIZED_PLAYERS.contains(player.getUUID())) {
            synchronizePlayer(player);
            return;
        }
        // A refresh replaces the whole state, so reconciliation is needed only while the cycle is
        // unchanged.
        if (!refreshIfNeeded(player, false)) {
            reconcileTerminalQuests(player);
        }
    }

    public static void cleanupPlayer(UUID playerId) {
        INITIALIZED_PLAYERS.remove(playerId);
    }

    public static void onQuestCompleted(ServerPlayer player, String questId) {
        if (!CIVDailyCommissionSetup.ALL_QUEST_IDS.contains(questId)) return;
        CompoundTag state = read(player);
        List<String> selected = selected(state);
        Set<String> resolved = resolved(state);
        // resolved.add returns false for an id already resolved, so a repeated completion event
        // neither recounts nor rewrites.
        if (!selected.contains(questId) || !resolved.add(questId)) return;
        putStrings(state, RESOLVED_KEY, resolved);
        if (CIVDailyCommissionSetup.STANDARD_QUEST_IDS.contains(questId)) {
            // Only ids in STANDARD_QUEST_IDS advance the count, clamped at TASKS_PER_DAY; for
            // example a stored 2 becomes 3, which unlocks the bonus below.
            int completed = Math.min(TASKS_PER_DAY, state.getInt(COMPLETED_COUNT_KEY) + 1);
            state.putInt(COMPLETED_COUNT_KEY, completed);
            // BONUS_ISSUED_KEY keeps the bonus to one issue per cycle even if the count is already
            // at the cap.
            if (completed >= TASKS_PER_DAY && !state.getBoolean(BONUS_ISSUED_KEY)) {
                state.putBoolean(BONUS_ISSUED_KEY, true);
                // The bonus is appended to the selected list and written before acceptance, so
                // isOutstanding and reconciliation treat it like any selected quest.
                selected.add(CIVDailyCommissionSetup.BONUS_QUEST_ID);
                putStrings(state, SELECTED_KEY, selected);
                write(player, state);
                QuestProgressHandler.acceptQuest(player, CIVDailyCommissionSetup.BONUS_QUEST_ID);
                return;
            }
        }
        write(player, state);
    }

    /**
     * Uses the same guards as onQuestCompleted, then persists the resolved mark before cleanup.
     * Package failures strip every package item, shadow failures clear the shadow commission's
     * per-player data, and entity visibility is refreshed last.
     */
    public static void onQuestFailed(ServerPlayer player, String questId) {
        if (!CIVDailyCommissionSetup.ALL_QUEST_IDS.contains(questId)) return;
        CompoundTag state = read(player);
        if (!selected(state).contains(questId)) return;
        Set<String> resolved = resolved(state);
        if (!resolved.add(questId)) return;
        putStrings(state, RESOLVED_KEY, resolved);
        write(player, state);
        if (CIVDailyCommissionSetup.PACKAGE_QUEST_IDS.contains(questId)) {
            removeAll(player, CIVItems.TRAINER_ASSOCIATION_PACKAGE.get());
        }
        if (CIVDailyCommissionSetup.SHADOW_QUEST_IDS.contains(questId)) {
            CIVDailyShadowCommission.cleanupPlayer(player.getUUID());
        }
        CIVQuestEntityVisibility.refresh(player);
    }

    /**
     * True only while the id is selected this cycle and not yet resolved; an empty state yields
     * false.
     */
    public static boolean isOutstanding(Player player, String questId) {
        CompoundTag state = read(player);
        return selected(state).contains(questId) && !resolved(state).contains(questId);
    }

    public static boolean isAnyOutstanding(Player player, List<String> questIds) {
        for (String questId : questIds) {
            if (isOutstanding(player, questId)) return true;
        }
        return false;
    }

    /**
     * Returns the first id, in the caller's list order, that is selected and unresolved, or null
     * when none qualifies.
     */
    public static String selectedFrom(Player player, List<String> questIds) {
        CompoundTag state = read(player);
        Set<String> unresolved = new HashSet<>(selected(state));
        unresolved.removeAll(resolved(state));
        for (String questId : questIds) {
            if (unresolved.contains(questId)) return questId;
        }
        return null;
    }

    /**
     * Like selectedFrom but also matches resolved ids, so it finds a selected quest even after it
     * finished or failed.
     */
    public static String selectedFromAny(Player player, List<String> questIds) {
        List<String> selected = selected(read(player));
        for (String questId : questIds) {
            if (selected.contains(questId)) return questId;
        }
        return null;
    }

    /**
     * Unparseable entries are skipped; the list is empty when BERRY was not drawn this cycle,
     * since createCycleState starts from a fresh tag.
     */
    public static List<ResourceLocation> berryTargets(Player player) {
        CompoundTag state = read(player);
        List<ResourceLocation> result = new ArrayList<>();
        ListTag list = state.getList(BERRY_TARGETS_KEY, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null) result.add(id);
        }
        return List.copyOf(result);
    }

    public static ResourceLocation selectedVitamin(Player player) {
        ResourceLocation id = ResourceLocation.tryParse(read(player).getString(VITAMIN_KEY));
        return id == null ? VITAMINS.getFirst() : id;
    }

    public static int shadowDefeatedMask(Player player) {
        return read(player).getInt(SHADOW_MASK_KEY);
    }

    /**
     * Tests bit memberIndex; for index 2 the mask is ANDed with 4. Indexes are expected in 0 to 31
     * for an int mask.
     */
    public static boolean isShadowMemberDefeated(Player player, int memberIndex) {
        return (shadowDefeatedMask(player) & (1 << memberIndex)) != 0;
    }

    public static int markShadowMemberDefeated(ServerPlayer player, int memberIndex) {
        CompoundTag state = read(player);
        // ORs in the member's bit and persists it; a mask of 1 with index 2 becomes 5. The mask
        // resets to 0 at each new cycle.
        int mask = state.getInt(SHADOW_MASK_KEY) | (1 << memberIndex);
        state.putInt(SHADOW_MASK_KEY, mask);
        write(player, state);
        return mask;
    }

    public static int completedCount(Player player) {
        return read(player).getInt(COMPLETED_COUNT_KEY);
    }

    /**
     * Handles selected quests that are neither resolved nor active; a failed status is checked
     * before completed. Each handler reads and writes state itself, so the local resolved set is
     * only a starting snapshot.
     */
    private static void reconcileTerminalQuests(ServerPlayer player) {
        CompoundTag state = read(player);
        Set<String> resolved = resolved(state);
        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        for (String questId : selected(state)) {
            if (resolved.contains(questId) || quests.isQuestActive(questId)) continue;
            if (quests.isQuestFailed(questId)) {
                onQuestFailed(player, questId);
            } else if (quests.isQuestCompleted(questId)) {
                onQuestCompleted(player, questId);
            }
        }
    }

    /**
     * Returns true only when a new cycle state was written. A missing cycle tag counts as a
     * change, so the first call with a valid zone always refreshes.
     */
    private static boolean refreshIfNeeded(ServerPlayer player, boolean initializeNow) {
        ZoneId timeZone = playerTimeZone(player);
        if (timeZone == null) return false;
        long cycle = currentCycle(timeZone);
        CompoundTag current = read(player);
        if (!initializeNow && current.contains(CYCLE_KEY, Tag.TAG_LONG) && current.getLong(CYCLE_KEY) == cycle) {
            return false;
        }

        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        // Abandons every active commission quest, not just the previously selected ones, so
        // nothing from an older cycle stays running.
        for (String questId : CIVDailyCommissionSetup.ALL_QUEST_IDS) {
            if (quests.isQuestActive(questId)) {
                QuestProgressHandler.abandonQuest(player, questId);
            }
        }
        removeAll(player, CIVItems.TRAINER_ASSOCIATION_PACKAGE.get());

        CompoundTag next = createCycleState(player, cycle);
        // Written before the quests are accepted, so any handler triggered by acceptance sees the
        // new selection.
        write(player, next);
        for (String questId : selected(next)) {
            QuestProgressHandler.acceptQuest(player, questId);
        }
        INITIALIZED_PLAYERS.add(player.getUUID());
        CIVQuestEntityVisibility.refresh(player);
        CIVCoreMod.LOGGER.info("[DailyCommission] Refreshed {} with tasks {} for cycle {}",
                player.getGameProfile().getName(), selected(next), cycle);
        return true;
    }

    /**
     * Builds a fresh tag, so berry targets and the vitamin from the previous cycle vanish unless
     * drawn again.
     */
    private static CompoundTag createCycleState(ServerPlayer player, long cycle) {
        CompoundTag state = new CompoundTag();
        state.putLong(CYCLE_KEY, cycle);
        state.putInt(COMPLETED_COUNT_KEY, 0);
        state.putBoolean(BONUS_ISSUED_KEY, false);
        state.putInt(SHADOW_MASK_KEY, 0);

        ArcQuestPlayer quests = ArcQuestPlayerManager.getOrCreate(player);
        // The four base families are always present, so three families are always drawn.
        List<Family> eligible = new ArrayList<>(List.of(Family.PACKAGE, Family.SHADOW, Family.MINERAL, Family.WILD));
        if (quests.isQuestCompleted(CIVTumblestoneSideQuestSetup.QUEST_ID)) eligible.add(Family.TUMBLESTONE);
        if (quests.isQuestCompleted(CIVBerryCollectorSideQuestSetup.QUEST_ID)) eligible.add(Family.BERRY);
        if (quests.isQuestCompleted(CIVTeraPowerSideQuestSetup.QUEST_ID)) eligible.add(Family.TERA);

        // Deterministic per player and cycle
        long seed = cycle ^ player.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(player.getUUID().getLeastSignificantBits(), 17);
        // One Random drives the family shuffle and then each branch draw in order. The same
        // player, cycle and candidate lists reproduce the same picks, but reordering these calls
        // changes every result.
        Random random = new Random(seed);
        Collections.shuffle(eligible, random);
        List<String> selected = new ArrayList<>();
        for (Family family : eligible.subList(0, Math.min(TASKS_PER_DAY, eligible.size()))) {
            selected.add(selectBranch(family, player, random, state));
        }
        putStrings(state, SELECTED_KEY, selected);
        putStrings(state, RESOLVED_KEY, List.of());
        return state;
    }

    /**
     * Maps a family to one quest id; BERRY and WILD also store extra data in the state for their
     * quests to read.
     */
    private static String selectBranch(Family family, ServerPlayer player, Random random, CompoundTag state) {
        return switch (family) {
            case PACKAGE -> random(CIVDailyCommissionSetup.availablePackageQuestIds(player), random);
            case SHADOW -> random(CIVDailyCommissionSetup.SHADOW_QUEST_IDS, random);
            case MINERAL -> random(CIVDailyCommissionSetup.MINERAL_QUEST_IDS, random);
            case TUMBLESTONE -> random(CIVDailyCommissionSetup.TUMBLESTONE_QUEST_IDS, random);
            case BERRY -> {
                List<ResourceLocation> berries = BuiltInRegistries.ITEM.entrySet().stream()
                        .filter(entry -> "cobblemon".equals(entry.getKey().location().getNamespace()))
                        .filter(entry -> entry.getKey().location().getPath().endsWith("_berry"))
                        .map(entry -> entry.getKey().location())
                        .sorted()
                        .collect(Collectors.toCollection(ArrayList::new));
                Collections.shuffle(berries, random);
                List<ResourceLocation> targets = berries.subList(0, Math.min(TASKS_PER_DAY, berries.size()));
                putStrings(state, BERRY_TARGETS_KEY, targets.stream().map(ResourceLocation::toString).toList());
                yield CIVDailyCommissionSetup.BERRY_QUEST_ID;
            }
            case TERA -> CIVDailyCommissionSetup.TERA_QUEST_ID;
            case WILD -> {
                // The vitamin is drawn before the wild quest id, consuming one random value first.
                state.putString(VITAMIN_KEY, random(VITAMINS, random).toString());
                yield random(CIVDailyCommissionSetup.WILD_QUEST_IDS, random);
            }
        };
    }

    // The day rolls over at REFRESH_HOUR local time
    private static long currentCycle(ZoneId timeZone) {
        // Subtracting REFRESH_HOUR shifts the day boundary: 03:30 on day N maps to 23:30 on day
        // N-1 and stays in that cycle, while 04:00 maps to midnight of day N.
        ZonedDateTime now = ZonedDateTime.now(timeZone).minusHours(REFRESH_HOUR);
        return now.toLocalDate().toEpochDay();
    }

    /**
     * Returns null for a blank or unparseable zone id, which makes refresh and synchronization do
     * nothing.
     */
    private static ZoneId playerTimeZone(Player player) {
        String value = CIVPlayerDataManager.dailyCommissionTimeZone.get(player);
        if (value.isBlank()) return null;
        try {
            return ZoneId.of(value);
        } catch (DateTimeException ignored) {
            return null;
        }
    }

    private static CompoundTag read(Player player) {
        return CIVPlayerDataManager.getCompoundData(player, DATA_KEY);
    }

    private static void write(ServerPlayer player, CompoundTag state) {
        CIVPlayerDataManager.putCompoundData(player, DATA_KEY, state);
    }

    private static List<String> selected(CompoundTag state) {
        return strings(state, SELECTED_KEY);
    }

    private static Set<String> resolved(CompoundTag state) {
        // A fresh mutable set lets callers add to it and use the boolean result of add to detect
        // duplicates.
        return new HashSet<>(strings(state, RESOLVED_KEY));
    }

    /**
     * A missing key or a non-string list yields an empty result.
     */
    private static List<String> strings(CompoundTag state, String key) {
        List<String> result = new ArrayList<>();
        ListTag list = state.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) result.add(list.getString(i));
        return result;
    }

    /**
     * Replaces the whole list under the key rather than appending.
     */
    private static void putStrings(CompoundTag state, String key, Iterable<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        state.put(key, list);
    }

    /**
     * values must be non-empty, since nextInt rejects a bound of zero.
     */
    private static <T> T random(List<T> values, Random random) {
        return values.get(random.nextInt(values.size()));
    }

    private static void removeAll(ServerPlayer player, Item item) {
        // Clears every stack of the item across all inventory slots, then marks the inventory
        // changed once.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            var stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                player.getInventory().removeItem(slot, stack.getCount());
            }
        }
        player.getInventory().setChanged();
    }
}
