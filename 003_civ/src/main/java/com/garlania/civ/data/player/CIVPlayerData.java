package com.garlania.civ.data.player;

import net.minecraft.nbt.CompoundTag;

/**
 * Value of the CIVAttachments.PLAYER_DATA attachment: one CompoundTag holding every key written
 * through CIVPlayerDataManager. Missing keys read as false, 0, "" or an empty compound.
 */
public class CIVPlayerData {
    private CompoundTag data = new CompoundTag();

    public CompoundTag serializeNBT() {
        return data.copy();
    }

    /**
     * Replaces the whole content, so keys absent from the tag are dropped.
     */
    public void deserializeNBT(CompoundTag tag) {
        data = tag.copy();
    }

    public void putBoolean(String key, boolean value) {
        data.putBoolean(key, value);
    }

    public boolean getBoolean(String key) {
        return data.getBoolean(key);
    }

    public void putLong(String key, long value) {
        data.putLong(key, value);
    }

    public long getLong(String key) {
        return data.getLong(key);
    }

    public void putString(String key, String value) {
        data.putString(key, value);
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public void putCompound(String key, CompoundTag value) {
        data.put(key, value.copy());
    }

    /**
     * Never null: a missing key gives a new empty compound that is not stored.
     */
    public CompoundTag getCompound(String key) {
        return data.getCompound(key).copy();
    }

    public boolean contains(String key) {
        return data.contains(key);
    }

    public void remove(String key) {
        data.remove(key);
    }
}
