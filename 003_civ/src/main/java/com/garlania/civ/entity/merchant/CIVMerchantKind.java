/*
 * Lists the merchant kinds, each with a string id and a supplier of its home block in Lapilaz
 * City. The id builds the merchant's translation key, and the home position is used by the
 * merchant's periodic position reset.
 */
package com.garlania.civ.entity.merchant;

import com.garlania.civ.util.WorldUtils;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

public enum CIVMerchantKind {
    MEDICINE("medicine", () -> WorldUtils.medicineMerchantLapilazCity),
    POKE_BALL("poke_ball", () -> WorldUtils.pokeBallMerchantLapilazCity),
    FOOD("food", () -> WorldUtils.foodMerchantLapilazCity),
    POKEMON_FOOD("pokemon_food", () -> WorldUtils.pokemonFoodMerchantLapilazCity),
    SMARTPHONE("smartphone", () -> WorldUtils.smartphoneMerchantLapilazCity),
    EXPERIENCE("experience", () -> WorldUtils.experienceMerchantLapilazCity),
    BLACK_MARKET("black_market", () -> WorldUtils.blackMarketMerchantLapilazCity),
    SAFARI("safari", () -> WorldUtils.safariMerchantLapilazCity),
    HOOPA("hoopa", () -> WorldUtils.hoopaMerchantLapilazCity),
    BERRY("berry", () -> WorldUtils.berryMerchantLapilazCity),
    BLACKSMITH("blacksmith", () -> WorldUtils.blacksmithMerchantLapilazCity),
    ARCADE("arcade", () -> WorldUtils.arcadeMerchantLapilazCity);

    private final String id;
    /**
     * The supplier reads the WorldUtils field each time homePosition() is called, so a later
     * change to that field is seen on the next reset and the enum does not fix the value when it
     * is initialised.
     */
    private final Supplier<BlockPos> homePosition;

    CIVMerchantKind(final String id, final Supplier<BlockPos> homePosition) {
        this.id = id;
        this.homePosition = homePosition;
    }

    public String id() {
        return id;
    }

    public BlockPos homePosition() {
        return homePosition.get();
    }
}
