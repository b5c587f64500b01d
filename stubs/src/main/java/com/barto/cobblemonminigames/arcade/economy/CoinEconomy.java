// Stand-in for Cobblemon Minigames (not available here): only the members this project calls.
package com.barto.cobblemonminigames.arcade.economy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Arcade coins, kept in coin cases. */
public final class CoinEconomy {
    public static final CoinEconomy INSTANCE = new CoinEconomy();

    private CoinEconomy() {}

    public long countArcadeCoins(ServerPlayer player) { return 0; }

    public boolean consumeArcadeCoins(ServerPlayer player, long amount) { return false; }

    public int countStoredCoins(ItemStack stack) { return 0; }
}
