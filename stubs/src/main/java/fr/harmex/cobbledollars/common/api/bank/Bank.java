// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.api.bank;

import fr.harmex.cobbledollars.common.api.shop.Offer;
import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder;

import java.util.Map;

/** The bank's offers (items it buys) with their amounts; none here. */
public class Bank implements CobbleDollarsShopHolder.BankRef {
    public Map<Offer, Integer> getOffers() { return Map.of(); }
}
