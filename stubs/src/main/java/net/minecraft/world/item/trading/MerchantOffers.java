// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A merchant's offers. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
}
