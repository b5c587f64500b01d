// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.world.item.trading;

import fr.harmex.cobbledollars.common.api.shop.Shop;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** An entity that runs a CobbleDollars shop and bank. */
public interface CobbleDollarsShopHolder {
    Set<Player> getTradingPlayers();

    default void saveShopAndBank(CompoundTag tag, HolderLookup.Provider registries) {}

    default void readShopAndBank(CompoundTag tag, HolderLookup.Provider registries) {}

    /** The shop it sells from: one of its own, or one from the shop registry. */
    sealed interface ShopRef {
        record Inline(Shop shop) implements ShopRef {}

        record Registry(Holder<Shop> shop) implements ShopRef {}
    }

    interface BankRef {}
}
