package com.garlania.civ.entity.merchant;

import fr.harmex.cobbledollars.common.api.shop.Category;
import fr.harmex.cobbledollars.common.api.shop.Offer;
import fr.harmex.cobbledollars.common.api.shop.Shop;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Builds the inline CobbleDollars shops of the merchants, the day-care clerk and the inn
 * receptionist. Every shop has one category; offers have unlimited stock, and items not in the
 * item registry are left out.
 *
 * <p>The real stock is data the repository does not hold: prices and items named by the code and
 * lang are used (the size essences cost 1,000), the rest is the plainest stock the kind's name
 * implies. The size essence ids are placeholders.</p>
 */
public final class CIVMerchantShops {
    private static final int UNLIMITED_STOCK = -1;
    private static final int TOTAL_BASIS_POINTS = 10_000;

    /**
     * The black market's odds, shown by BlackMarketProbabilityPacket. Each refresh draws one item,
     * so an entry's basis points are its chance per refresh; they add up to 10000.
     */
    private static final List<BlackMarketProbabilityEntry> BLACK_MARKET_CATALOG = List.of(
            new BlackMarketProbabilityEntry("cobblemon:master_ball", 100_000, 100),
            new BlackMarketProbabilityEntry("cobblemon:ability_patch", 50_000, 400),
            new BlackMarketProbabilityEntry("horizoncobblemonitems:golden_bottle_cap", 50_000, 500),
            new BlackMarketProbabilityEntry("cobblemon:ability_capsule", 20_000, 1000),
            new BlackMarketProbabilityEntry("cobblemon:beast_ball", 8_000, 1000),
            new BlackMarketProbabilityEntry("cobblemon:max_revive", 4_000, 1000),
            new BlackMarketProbabilityEntry("cobblemon:pp_max", 10_000, 1500),
            new BlackMarketProbabilityEntry("cobblemon:exp_candy_xl", 8_000, 2000),
            new BlackMarketProbabilityEntry("cobblemon:rare_candy", 5_000, 2500)
    );

    private CIVMerchantShops() {
    }

    /**
     * One shop per kind. Only the black market uses the random source.
     */
    public static Shop create(CIVMerchantKind kind, RandomSource random) {
        return switch (kind) {
            case MEDICINE -> shop(kind.id(), stock("cobblemon:potion", 200), stock("cobblemon:super_potion", 500),
                    stock("cobblemon:hyper_potion", 1_200), stock("cobblemon:full_restore", 3_000),
                    stock("cobblemon:revive", 1_500), stock("cobblemon:max_revive", 4_000));
            case POKE_BALL -> shop(kind.id(), stock("cobblemon:poke_ball", 200), stock("cobblemon:great_ball", 600),
                    stock("cobblemon:ultra_ball", 1_200));
            case FOOD -> shop(kind.id(), stock("minecraft:bread", 50), stock("minecraft:cooked_beef", 100),
                    stock("cobblemon:leek_and_potato_stew", 300));
            case POKEMON_FOOD -> shop(kind.id(), stock("cobblemon:lava_cookie", 500), stock("cobblemon:aprijuice_red", 300));
            case SMARTPHONE -> shop(kind.id(), stock("cobblemon_smartphone:red_smartphone", 5_000));
            case EXPERIENCE -> shop(kind.id(), stock("cobblemon:exp_candy_m", 1_000), stock("cobblemon:exp_candy_l", 3_000),
                    stock("cobblemon:exp_candy_xl", 8_000), stock("cobblemon:rare_candy", 5_000));
            case BLACK_MARKET -> {
                BlackMarketProbabilityEntry rolled = rollBlackMarket(random);
                yield shop(kind.id(), stock(rolled.itemId(), rolled.price()));
            }
            case SAFARI -> shop(kind.id(), stock("cobblesafari:ticket_safari", 2_000), stock("cobblemon:poke_bait", 500));
            case HOOPA -> shop(kind.id(), stock("cobblesafari:ticket_dungeon", 5_000));
            case BERRY -> shop(kind.id(), stock("cobblemon:oran_berry", 100), stock("cobblemon:sitrus_berry", 300),
                    stock("cobblemon:lum_berry", 500));
            case BLACKSMITH -> shop(kind.id(), stock("minecraft:copper_ingot", 50), stock("minecraft:iron_ingot", 100),
                    stock("minecraft:gold_ingot", 200), stock("minecraft:diamond", 1_000));
            case ARCADE -> shop(kind.id(), stock("cobblemonminigames:arcade_coin", 100),
                    stock("cobblemonminigames:arcade_coin_case", 1_000));
        };
    }

    /**
     * The five Size Essences at 1,000 each: minimum, normal and maximum size, and the two that
     * change the size a step at a time.
     */
    public static Shop createDaycareSizeShop() {
        return shop("daycare_size", stock("size_essences:min_size_essence", 1_000),
                stock("size_essences:normal_size_essence", 1_000), stock("size_essences:max_size_essence", 1_000),
                stock("size_essences:grow_essence", 1_000), stock("size_essences:shrink_essence", 1_000));
    }

    public static Shop trainerHomeWaystoneShop() {
        return shop("trainer_home_waystone", stock("waystones:waystone", 5_000), stock("waystones:warp_scroll", 500));
    }

    public static List<BlackMarketProbabilityEntry> blackMarketProbabilityCatalog() {
        return BLACK_MARKET_CATALOG;
    }

    /**
     * Draws one entry with probability basisPoints / 10000.
     */
    private static BlackMarketProbabilityEntry rollBlackMarket(RandomSource random) {
        int roll = random.nextInt(TOTAL_BASIS_POINTS);
        for (BlackMarketProbabilityEntry entry : BLACK_MARKET_CATALOG) {
            roll -= entry.basisPoints();
            if (roll < 0) {
                return entry;
            }
        }
        return BLACK_MARKET_CATALOG.getLast();
    }

    /**
     * Builds a one-category shop.
     */
    private static Shop shop(String name, Stock... stock) {
        List<Offer> offers = new ArrayList<>();
        for (Stock entry : stock) {
            BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(entry.itemId()))
                    .ifPresent(item -> offers.add(new Offer(List.of(new ItemStack(item)),
                            BigInteger.valueOf(entry.price()), UNLIMITED_STOCK)));
        }
        return new Shop(List.of(new Category(name, offers)));
    }

    private static Stock stock(String itemId, int price) {
        return new Stock(itemId, price);
    }

    private record Stock(String itemId, int price) {
    }

    /**
     * One line of the black market's published odds; basisPoints of 10000 is 100%.
     */
    public record BlackMarketProbabilityEntry(String itemId, int price, int basisPoints) {
    }
}
