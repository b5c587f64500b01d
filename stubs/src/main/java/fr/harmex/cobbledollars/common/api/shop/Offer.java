// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.api.shop;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Items sold together for a price; a negative stock is unlimited. */
public class Offer {
    private final List<ItemStack> items;
    private final BigInteger price;
    private final int stock;

    public Offer(List<ItemStack> items, BigInteger price, int stock) {
        this.items = items;
        this.price = price;
        this.stock = stock;
    }

    public List<ItemStack> getItems() { return items; }

    public BigInteger getPrice() { return price; }

    public int getStock() { return stock; }
}
