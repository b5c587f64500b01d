// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.api.shop;

import java.util.List;

public class Category {
    private final List<Offer> offers;

    public Category(String name, List<Offer> offers) {
        this.offers = offers;
    }

    public List<Offer> getOffers() { return offers; }
}
