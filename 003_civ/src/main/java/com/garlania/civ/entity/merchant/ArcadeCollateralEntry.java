/*
 * An immutable record of one Pokémon pledged at an arcade merchant: who pledged it, the coin price
 * paid out, the game day of the pledge and an NBT snapshot of the Pokémon. The compact constructor
 * and save both copy the snapshot, so neither callers nor saved tags share the stored tag. load
 * reverses save and returns null instead of throwing when required data is missing or the price is
 * not positive.
 */
package com.garlania.civ.entity.merchant;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * 街机抵押品快照：构造时复制保存 Pokémon 数据。
 */
public record ArcadeCollateralEntry(
        UUID id,
        UUID ownerId,
        String ownerName,
        long pledgePrice,
        long pledgedDay,
        CompoundTag pokemon
) {
    /**
     * These keys are shared by save and load; renaming one makes previously saved entries
     * unreadable.
     */
    private static final String ID_KEY = "id";
    private static final String OWNER_ID_KEY = "ownerId";
    private static final String OWNER_NAME_KEY = "ownerName";
    private static final String PRICE_KEY = "pledgePrice";
    private static final String PLEDGED_DAY_KEY = "pledgedDay";
    private static final String POKEMON_KEY = "pokemon";

    public ArcadeCollateralEntry {
        // Copying here means later changes to the caller's tag do not alter the entry, though the
        // generated pokemon() accessor still returns this stored tag itself.
        pokemon = pokemon.copy();
    }

    public long purchasePrice(UUID viewerId) {
        // 抵押者本人与第三方目前都按抵押价的两倍计价，溢出时封顶。
        if (ownerId.equals(viewerId)) {
            // Example: a pledge price of 500 yields 1000; any price above Long.MAX_VALUE / 2
            // returns Long.MAX_VALUE instead of wrapping negative.
            return pledgePrice > Long.MAX_VALUE / 2 ? Long.MAX_VALUE : pledgePrice * 2L;
        }
        return pledgePrice > Long.MAX_VALUE / 2 ? Long.MAX_VALUE : pledgePrice * 2L;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(ID_KEY, id);
        tag.putUUID(OWNER_ID_KEY, ownerId);
        tag.putString(OWNER_NAME_KEY, ownerName);
        tag.putLong(PRICE_KEY, pledgePrice);
        tag.putLong(PLEDGED_DAY_KEY, pledgedDay);
        tag.put(POKEMON_KEY, pokemon.copy());
        return tag;
    }

    public static ArcadeCollateralEntry load(CompoundTag tag) {
        return load(tag, 0L);
    }

    public static ArcadeCollateralEntry load(CompoundTag tag, long fallbackPledgedDay) {
        // Callers must handle null, which is returned when either UUID or the Pokémon tag is
        // absent.
        if (!tag.hasUUID(ID_KEY) || !tag.hasUUID(OWNER_ID_KEY) || !tag.contains(POKEMON_KEY)) {
            return null;
        }
        long price = tag.getLong(PRICE_KEY);
        // A missing price key reads as 0, so it is rejected here along with negative prices.
        if (price <= 0) {
            return null;
        }
        // Tags saved without a pledge day take the fallback, which is 0 for the one-argument
        // overload.
        long pledgedDay = tag.contains(PLEDGED_DAY_KEY) ? tag.getLong(PLEDGED_DAY_KEY) : fallbackPledgedDay;
        return new ArcadeCollateralEntry(
                tag.getUUID(ID_KEY),
                tag.getUUID(OWNER_ID_KEY),
                tag.getString(OWNER_NAME_KEY),
                price,
                pledgedDay,
                tag.getCompound(POKEMON_KEY)
        );
    }
}
