/*
 * Tests that each merchant kind's entity is built with an inline CobbleDollars shop, that the
 * black market's single offer is drawn from the probability catalog by one roll out of 10000, and
 * that the catalog reaches the client through the black-market dialogue's probability choice and
 * through the packet codec. Each test instance starts the shared host and takes the catalog as the
 * expected source. Shops are compared as lists of "item id@price" strings built by offers, and
 * rolling forces a chosen roll by finding a matching seed.
 */
package com.garlania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlania.civ.client.merchant.BlackMarketProbabilityScreen;
import com.garlania.civ.entity.merchant.CIVMerchantEntity;
import com.garlania.civ.entity.merchant.CIVMerchantKind;
import com.garlania.civ.entity.merchant.CIVMerchantShops;
import com.garlania.civ.entity.merchant.CIVMerchantShops.BlackMarketProbabilityEntry;
import com.garlania.civ.network.BlackMarketProbabilityPacket;
import com.garlania.civ.worldgen.CIVDimensions;

import fr.harmex.cobbledollars.common.api.shop.Offer;
import fr.harmex.cobbledollars.common.api.shop.Shop;
import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder.ShopRef;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

import org.arcadia.arc_quest.dialogue.registry.DialogueRegistry;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.LongStream;

/** The merchants' CobbleDollars shops, the black market's roll and its published odds. */
class CIVMerchantShopsTest {
    private final ExampleHost host = ExampleHost.start();
    /**
     * Read after the host field is initialised, since field initialisers run in order; it is the
     * expected source for all three tests.
     */
    private final List<BlackMarketProbabilityEntry> catalog = CIVMerchantShops.blackMarketProbabilityCatalog();

    /** The offers of the shop's single category, as "item id@price". */
    private static List<String> offers(Shop shop) {
        // Only single-category shops pass; the offers are then read from that first category.
        assertEquals(1, shop.getCategories().size());
        List<Offer> offers = shop.getCategories().get(0).getOffers();
        offers.forEach(offer -> assertEquals(-1, offer.getStock(), "unlimited stock"));
        // Only the first item of each offer is keyed, e.g. a poke ball offer priced 200 becomes
        // "cobblemon:poke_ball@200".
        return offers.stream().map(offer -> BuiltInRegistries.ITEM.getKey(offer.getItems().get(0).getItem())
                + "@" + offer.getPrice()).toList();
    }

    /** A seed whose first draw of nextInt(10000) is the given roll. */
    private static RandomSource rolling(int roll) {
        // Tries seeds 0, 1, 2, … in turn, each with a fresh RandomSource, and keeps the first
        // whose first nextInt(10000) equals the roll; a match can exist only for rolls in 0..9999.
        long seed = LongStream.iterate(0, s -> s + 1).filter(s -> RandomSource.create(s).nextInt(10_000) == roll).findFirst().orElseThrow();
        // A new source from the same seed, so its first nextInt(10000) repeats the roll the search
        // saw.
        return RandomSource.create(seed);
    }

    @Test
    void eachMerchantKindIsBuiltWithItsShop() {
        ServerLevel city = host.server().getLevel(CIVDimensions.LAPILAZ_CITY_LEVEL_KEY);
        for (CIVMerchantKind kind : CIVMerchantKind.values()) {
            // Each kind's entity type is registered under the mod namespace as "merchant_" plus
            // the kind's id.
            var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("incandescentveritycore", "merchant_" + kind.id()));
            CIVMerchantEntity merchant = (CIVMerchantEntity) type.create(city);
            assertEquals(kind, merchant.kind());
            // assertInstanceOf both checks that the ref is Inline and returns it cast, so its shop
            // can be read.
            List<String> offers = offers(assertInstanceOf(ShopRef.Inline.class, merchant.getShopRef()).shop());
            switch (kind) {
                case POKE_BALL -> assertEquals(List.of("cobblemon:poke_ball@200", "cobblemon:great_ball@600", "cobblemon:ultra_ball@1200"), offers);
                case EXPERIENCE -> assertEquals(4, offers.size());
                // The black market holds at most one offer, and any offer it holds must match a
                // catalog entry formatted the same way; an empty shop passes.
                case BLACK_MARKET -> assertTrue(offers.size() <= 1 && offers.stream().allMatch(offer -> catalog.stream()
                        .anyMatch(entry -> offer.equals(entry.itemId() + "@" + entry.price()))), offers.toString());
                // Other kinds are checked only for their kind and an inline single-category shop
                // with unlimited stock.
                default -> { }
            }
        }
    }

    @Test
    void blackMarketRollDrawsFromTheCatalogByBasisPoints() {
        // The weights must add up to 10000 so that every roll from 0 to 9999 falls in an entry's
        // range.
        assertEquals(10_000, catalog.stream().mapToInt(BlackMarketProbabilityEntry::basisPoints).sum());
        assertTrue(catalog.stream().allMatch(entry -> entry.basisPoints() > 0 && entry.price() > 0));
        // The master ball's 100 basis points are rolls 0-99; the rare candy's 2500 end at 9999.
        assertEquals(List.of("cobblemon:master_ball@100000"), offers(CIVMerchantShops.create(CIVMerchantKind.BLACK_MARKET, rolling(99))));
        // Roll 100 is the first past the master ball's range, so it lands on the next catalog
        // range, the ability patch.
        assertEquals(List.of("cobblemon:ability_patch@50000"), offers(CIVMerchantShops.create(CIVMerchantKind.BLACK_MARKET, rolling(100))));
        // 9999 is the last possible roll and so falls in the final range.
        assertEquals(List.of("cobblemon:rare_candy@5000"), offers(CIVMerchantShops.create(CIVMerchantKind.BLACK_MARKET, rolling(9999))));
    }

    @Test
    void probabilityChoiceSendsTheCatalogToTheClientScreen() {
        Minecraft client = Minecraft.getInstance();
        // Cleared first, so the instance check below sees only a screen opened by the choice.
        client.setScreen(null);
        // Runs the events of the "probability" choice on the dialogue's start node as the host
        // player, with null as the second argument.
        DialogueRegistry.INSTANCE.get("incandescentveritycore:merchant_black_market").getNode("start").choices().stream()
                .filter(choice -> choice.id().equals("probability")).findFirst().orElseThrow()
                .events().forEach(event -> event.accept(host.player(), null));
        assertInstanceOf(BlackMarketProbabilityScreen.class, client.screen);
        client.setScreen(null);

        BlackMarketProbabilityPacket sent = BlackMarketProbabilityPacket.create();
        // The packet is round-tripped through an empty-registry buffer to check that its codec
        // carries the catalog intact.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        BlackMarketProbabilityPacket.STREAM_CODEC.encode(buffer, sent);
        ListTag entries = BlackMarketProbabilityPacket.STREAM_CODEC.decode(buffer).payload().getList("entries", Tag.TAG_COMPOUND);
        assertEquals(catalog.size(), entries.size());
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            // Each compound's id, price and chance must rebuild the catalog entry at the same
            // index, so order is kept and chance carries the basis points.
            assertEquals(catalog.get(i), new BlackMarketProbabilityEntry(entry.getString("id"), entry.getInt("price"), entry.getInt("chance")));
        }
    }
}
