// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.api.shop;

import java.util.List;

/** A shop: its categories of offers. */
public class Shop {
    public Shop(List<Category> categories) {}
}
