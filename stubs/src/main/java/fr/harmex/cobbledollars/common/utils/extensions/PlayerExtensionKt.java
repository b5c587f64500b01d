// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.utils.extensions;

import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder;

import java.math.BigInteger;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** CobbleDollars' extension functions on players. */
public final class PlayerExtensionKt {
    private PlayerExtensionKt() {}

    public static BigInteger getCobbleDollars(Player player) { return BigInteger.ZERO; }

    public static void setCobbleDollars(Player player, BigInteger amount) {}

    public static void earnCobbleDollars(Player player, BigInteger amount, boolean notify) {}

    public static int getMaxAmountObtainable(Player player, ItemStack stack) { return 0; }

    public static void openShop(Player player, CobbleDollarsShopHolder merchant) {}

    public static void openBank(Player player, CobbleDollarsShopHolder merchant) {}
}
