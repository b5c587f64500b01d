/*
 * Keeps the world's one-time placement state in a single saved record held in the overworld's data
 * storage. Calls from any dimension therefore share one instance. NPC and anchor flags are sets of
 * dimension ids, so each dimension is tracked on its own. The village position and the two
 * structure flags are global. Every setter marks the data dirty, and save and decode map each
 * field to one tag key.
 */
package com.garlania.civ.data.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * World-wide placement flags, kept in the overworld's data storage so every dimension shares one
 * instance. NPC and anchor flags are kept per dimension id; setters mark the data dirty.
 */
public final class CIVMainSavedData extends SavedData {
    /**
     * Name of this record in the overworld's data storage.
     */
    public static final String NAME = "civ_main";

    private static final String NPC_PLACED_KEY = "npc_placed";
    private static final String ANCHOR_PLACED_KEY = "anchor_placed";
    private static final String VILLAGE_POS_KEY = "village_pos";
    private static final String JIRACHI_DREAM_ISLAND_KEY = "jirachi_dream_island_placed";
    private static final String DRAGON_SPIRAL_TOWER_KEY = "dragon_spiral_tower_placed";

    /**
     * Each set holds dimension ids in namespace:path form, as built by dimensionId.
     */
    private final Set<String> npcPlaced = new HashSet<>();
    private final Set<String> anchorPlaced = new HashSet<>();
    private BlockPos villagePos = BlockPos.ZERO;
    /**
     * The two structure flags have no setter that clears them, so once set they stay set.
     */
    private boolean jirachiDreamIslandPlaced;
    private boolean dragonSpiralTowerPlaced;

    private CIVMainSavedData() {
    }

    public static CIVMainSavedData get(ServerLevel level) {
        // The level passed in only leads to the server. The first call on a world creates empty
        // data, and later calls decode the stored tag.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CIVMainSavedData::new, CIVMainSavedData::decode),
                NAME
        );
    }

    public boolean isNpcPlaced(ServerLevel level) {
        // The level is used only for its dimension id.
        return npcPlaced.contains(dimensionId(level));
    }

    public void setNpcPlaced(ServerLevel level, boolean placed) {
        setFlag(npcPlaced, level, placed);
    }

    public boolean isAnchorPlaced(ServerLevel level) {
        return anchorPlaced.contains(dimensionId(level));
    }

    public void setAnchorPlaced(ServerLevel level, boolean placed) {
        setFlag(anchorPlaced, level, placed);
    }

    /**
     * BlockPos.ZERO until a village position has been stored.
     */
    public BlockPos getVillagePos() {
        return villagePos;
    }

    public void setVillagePos(BlockPos pos) {
        // The immutable copy keeps a mutable position passed in from changing the stored one
        // later.
        villagePos = pos.immutable();
        setDirty();
    }

    public boolean isJirachiDreamIslandPlaced() {
        return jirachiDreamIslandPlaced;
    }

    public void setJirachiDreamIslandPlaced() {
        jirachiDreamIslandPlaced = true;
        setDirty();
    }

    public boolean isDragonSpiralTowerPlaced() {
        return dragonSpiralTowerPlaced;
    }

    public void setDragonSpiralTowerPlaced() {
        dragonSpiralTowerPlaced = true;
        setDirty();
    }

    private void setFlag(Set<String> flags, ServerLevel level, boolean placed) {
        if (placed) {
            flags.add(dimensionId(level));
        } else {
            flags.remove(dimensionId(level));
        }
        // Marks the data dirty even when the set did not change.
        setDirty();
    }

    private static String dimensionId(ServerLevel level) {
        return level.dimension().location().toString();
    }

    public static CIVMainSavedData decode(CompoundTag tag, HolderLookup.Provider provider) {
        CIVMainSavedData data = new CIVMainSavedData();
        // getList returns an empty list when the key is missing or holds another type, so saves
        // without these keys decode to empty sets.
        readIds(tag.getList(NPC_PLACED_KEY, Tag.TAG_STRING), data.npcPlaced);
        readIds(tag.getList(ANCHOR_PLACED_KEY, Tag.TAG_STRING), data.anchorPlaced);
        // A missing key reads as 0, which unpacks to BlockPos.ZERO, matching the field's default.
        data.villagePos = BlockPos.of(tag.getLong(VILLAGE_POS_KEY));
        data.jirachiDreamIslandPlaced = tag.getBoolean(JIRACHI_DREAM_ISLAND_KEY);
        data.dragonSpiralTowerPlaced = tag.getBoolean(DRAGON_SPIRAL_TOWER_KEY);
        return data;
    }

    @Override
    public @NotNull CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put(NPC_PLACED_KEY, writeIds(npcPlaced));
        tag.put(ANCHOR_PLACED_KEY, writeIds(anchorPlaced));
        tag.putLong(VILLAGE_POS_KEY, villagePos.asLong());
        tag.putBoolean(JIRACHI_DREAM_ISLAND_KEY, jirachiDreamIslandPlaced);
        tag.putBoolean(DRAGON_SPIRAL_TOWER_KEY, dragonSpiralTowerPlaced);
        return tag;
    }

    private static void readIds(ListTag list, Set<String> ids) {
        for (int index = 0; index < list.size(); index++) {
            // Repeated ids collapse into one entry of the set.
            ids.add(list.getString(index));
        }
    }

    private static ListTag writeIds(Set<String> ids) {
        ListTag list = new ListTag();
        // Sorting makes the written list independent of HashSet iteration order, so the same
        // content always saves identically.
        ids.stream().sorted().forEach(id -> list.add(StringTag.valueOf(id)));
        return list;
    }
}
