// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.api.shop;

import java.util.List;

/** A shop: its categories of offers. */
public class Shop {
    private final List<Category> categories;

    public Shop(List<Category> categories) {
        this.categories = categories;
    }

    public List<Category> getCategories() { return categories; }
}
