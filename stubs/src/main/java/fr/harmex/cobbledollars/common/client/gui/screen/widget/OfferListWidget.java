// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.client.gui.screen.widget;

import fr.harmex.cobbledollars.common.api.shop.Category;
import fr.harmex.cobbledollars.common.api.shop.Offer;

import java.math.BigInteger;
import java.util.List;

/** The list of a shop category's offers. */
public class OfferListWidget {
    public Category getCategory() { return null; }

    public List<OfferEntry> children() { return List.of(); }

    public static class OfferEntry {
        public Integer getOfferIndex() { return null; }

        public Integer getIngredientIndex() { return null; }

        public void setOffer(Offer offer) {}

        public void setPrice(BigInteger price) {}

        public void setStock(int stock) {}
    }
}
