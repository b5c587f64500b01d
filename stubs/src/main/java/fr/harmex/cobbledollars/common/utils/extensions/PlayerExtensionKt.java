// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.utils.extensions;

import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** CobbleDollars' extension functions on players: each player's balance, 0 until set or earned. */
public final class PlayerExtensionKt {
    private static final Map<UUID, BigInteger> BALANCES = new ConcurrentHashMap<>();

    private PlayerExtensionKt() {}

    public static BigInteger getCobbleDollars(Player player) { return BALANCES.getOrDefault(player.getUUID(), BigInteger.ZERO); }

    public static void setCobbleDollars(Player player, BigInteger amount) { BALANCES.put(player.getUUID(), amount); }

    public static void earnCobbleDollars(Player player, BigInteger amount, boolean notify) {
        BALANCES.merge(player.getUUID(), amount, BigInteger::add);
    }

    public static int getMaxAmountObtainable(Player player, ItemStack stack) { return 0; }

    /**
     * Opens nothing in this stub, as openBank below does too; CobbleDollars opens the merchant's
     * shop for the player.
     */
    public static void openShop(Player player, CobbleDollarsShopHolder merchant) {}

    public static void openBank(Player player, CobbleDollarsShopHolder merchant) {}
}
