// Stand-in for Cobblemon Minigames (not available here): only the members this project calls.
package com.barto.cobblemonminigames.arcade.economy;

import com.barto.cobblemonminigames.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Arcade coins: the coin items a player carries, and the coins each coin case holds (its custom
 * data's "ArcadeCoins").
 */
public final class CoinEconomy {
    public static final CoinEconomy INSTANCE = new CoinEconomy();

    private static final String STORED = "ArcadeCoins";

    private CoinEconomy() {}

    /** The coin items in the player's inventory plus the coins stored in its coin cases. */
    public long countArcadeCoins(ServerPlayer player) {
        long coins = 0;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(coin())) coins += stack.getCount();
            else if (stack.is(coinCase())) coins += countStoredCoins(stack);
        }
        return coins;
    }

    /** Takes the amount, coin items first, then from the coin cases; nothing is taken if the player has less. */
    public boolean consumeArcadeCoins(ServerPlayer player, long amount) {
        if (countArcadeCoins(player) < amount) return false;
        long remaining = amount;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(coin())) {
                int taken = (int) Math.min(stack.getCount(), remaining);
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(coinCase())) {
                int stored = countStoredCoins(stack);
                int taken = (int) Math.min(stored, remaining);
                CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                tag.putInt(STORED, stored - taken);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                remaining -= taken;
            }
        }
        return true;
    }

    /** The coins a coin case holds. */
    public int countStoredCoins(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(STORED);
    }

    private static Item coin() {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "arcade_coin"));
    }

    private static Item coinCase() {
        return ModItems.INSTANCE.getARCADE_COIN_CASE().get();
    }
}
