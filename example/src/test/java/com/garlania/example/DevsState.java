/*
 * Snapshots a player's CIV data as NBT, their unlocked ArcQuest guides and a copy of every
 * inventory slot, then writes them back on putBack.
 */
package com.garlania.example;

import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.network.PlayerDataSyncPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.arcadia.arc_quest.questplayer.ArcQuestPlayerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A player's story data, unlocked guides and inventory, kept by a test to be put back. */
final class DevsState {
    private final ServerPlayer player;
    private final CompoundTag data;
    private final Set<ResourceLocation> guides;
    private final List<ItemStack> inventory = new ArrayList<>();

    private DevsState(ServerPlayer player) {
        this.player = player;
        // Guides and item stacks are copied, so later changes to the live set or stacks do not
        // alter the snapshot.
        data = CIVPlayerDataManager.getPlayerData(player).serializeNBT();
        guides = new HashSet<>(ArcQuestPlayerManager.getOrCreate(player).getUnlockedGuides());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) inventory.add(player.getInventory().getItem(slot).copy());
    }

    static DevsState keep(ServerPlayer player) { return new DevsState(player); }

    /** Puts them back; the data goes to the player's client again, as the mod syncs it. */
    void putBack() {
        // retainAll only removes guides missing from the snapshot. The saved NBT is then loaded
        // back and sent to the client in a sync packet, and the inventory slots are restored by
        // index.
        ArcQuestPlayerManager.getOrCreate(player).getUnlockedGuides().retainAll(guides);
        CIVPlayerDataManager.getPlayerData(player).deserializeNBT(data);
        PacketDistributor.sendToPlayer(player, new PlayerDataSyncPacket(data));
        for (int slot = 0; slot < inventory.size(); slot++) player.getInventory().setItem(slot, inventory.get(slot));
    }
}
