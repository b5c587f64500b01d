/*
 * Runs after the shop offer list filters its entries for a search and puts offer, price and stock
 * back onto each remaining entry. It does this by looking up each entry's stored indices in the
 * current category's offer list. Entries with missing or out-of-range indices are left as the
 * search produced them.
 */
package com.garlania.civ.mixin.cobbledollars;

import fr.harmex.cobbledollars.common.api.shop.Category;
import fr.harmex.cobbledollars.common.api.shop.Offer;
import fr.harmex.cobbledollars.common.client.gui.screen.widget.OfferListWidget;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OfferListWidget.class, remap = false)
public abstract class OfferListWidgetMixin {

    /**
     * After a search, re-attaches the offer, price and stock of the category's offer
     * to every entry whose offer and ingredient indices are still valid.
     */
    @Inject(
            method = "search",
            at = @At("TAIL")
    )
    private void civ$restoreFilteredOfferData(String search, CallbackInfo ci) {
        OfferListWidget widget = (OfferListWidget) (Object) this;
        Category category = widget.getCategory();
        // With no category there is no offer list to look indices up in, so the search result
        // stays as it is.
        if (category == null) {
            return;
        }

        List<Offer> offers = category.getOffers();
        for (OfferListWidget.OfferEntry entry : widget.children()) {
            Integer offerIndex = entry.getOfferIndex();
            Integer ingredientIndex = entry.getIngredientIndex();
            // Null or out-of-range indices are skipped so that lookups cannot throw
            // IndexOutOfBoundsException; for example, an offerIndex of 5 with 3 offers is ignored.
            if (offerIndex == null || ingredientIndex == null
                    || offerIndex < 0 || offerIndex >= offers.size()) {
                continue;
            }
            Offer offer = offers.get(offerIndex);
            if (ingredientIndex < 0 || ingredientIndex >= offer.getItems().size()) {
                continue;
            }
            entry.setOffer(offer);
            entry.setPrice(offer.getPrice());
            entry.setStock(offer.getStock());
        }
    }
}
