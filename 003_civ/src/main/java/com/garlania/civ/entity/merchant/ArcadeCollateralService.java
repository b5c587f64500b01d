/*
 * Server-side handling of arcade merchant collateral: players pledge a party Pokémon for arcade
 * coins, and anyone can buy pledged Pokémon back. Each request first resolves the merchant, which
 * must be alive, of arcade kind and within 8 blocks, then validates, moves the Pokémon and coins,
 * and sends a state packet. After a successful change every online player is refreshed, but only
 * the acting player receives the status code. In purchase, coins are taken first and refunded on
 * each later failure.
 */
package com.garlania.civ.entity.merchant;

import com.barto.cobblemonminigames.arcade.economy.CoinEconomy;
import com.barto.cobblemonminigames.registry.ModItems;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.garlania.civ.network.ArcadeCollateralStatePacket;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 街机抵押品服务。
 *
 * <p>在服务端校验请求并执行宝可梦与街机币的转移；购买中途失败时退还已扣除的街机币。</p>
 */
public final class ArcadeCollateralService {
    /**
     * 64 is 8 squared, so the player must be within 8 blocks of the merchant.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 64.0D;
    /**
     * A species carrying any of these labels has its pledge price doubled.
     */
    private static final Set<String> RARE_LABELS = Set.of("legendary", "mythical", "ultra_beast");

    private ArcadeCollateralService() {
    }

    /**
     * The true flag tells the client to open the screen; the empty status means no message.
     */
    public static void sendOpen(ServerPlayer player, CIVMerchantEntity merchant) {
        sendState(player, merchant, true, "");
    }

    /**
     * Unlike pledge and purchase, an unresolvable merchant sends nothing here.
     */
    public static void refresh(ServerPlayer player, UUID merchantId) {
        CIVMerchantEntity merchant = resolveMerchant(player, merchantId);
        if (merchant != null) {
            sendState(player, merchant, false, "");
        }
    }

    public static void pledge(ServerPlayer player, UUID merchantId, UUID pokemonId) {
        CIVMerchantEntity merchant = resolveMerchant(player, merchantId);
        if (merchant == null) {
            sendError(player, merchantId, "merchant_unavailable");
            return;
        }

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        Pokemon pokemon = party.get(pokemonId);
        if (pokemon == null) {
            sendState(player, merchant, false, "pokemon_missing");
            return;
        }
        // Pokémon below level 10 cannot be pledged.
        if (pokemon.getLevel() < 10) {
            sendState(player, merchant, false, "level_required");
            return;
        }

        // A day is 24000 ticks, so tick 50000 is day 2; sendState uses the same division so the
        // client sees the same day.
        long gameDay = player.serverLevel().getGameTime() / 24000L;
        if (merchant.hasArcadePledgeToday(player.getUUID(), gameDay)) {
            sendState(player, merchant, false, "daily_limit");
            return;
        }

        // Price and snapshot are taken while the Pokémon is still in the party, before removal.
        long price = pledgePrice(pokemon);
        CompoundTag snapshot = pokemon.saveToNBT(player.registryAccess(), new CompoundTag());
        // If removal fails, nothing has been recorded or paid yet, so returning here leaves no
        // partial change.
        if (!party.remove(pokemon)) {
            sendState(player, merchant, false, "pokemon_missing");
            return;
        }

        merchant.addArcadeCollateral(new ArcadeCollateralEntry(
                UUID.randomUUID(),
                player.getUUID(),
                player.getGameProfile().getName(),
                price,
                gameDay,
                snapshot
        ));
        // Coins are credited only after the entry is stored with the merchant.
        storeArcadeCoins(player, price);
        broadcast(merchant, player.getUUID(), "pledged");
    }

    public static void purchase(ServerPlayer player, UUID merchantId, UUID entryId) {
        CIVMerchantEntity merchant = resolveMerchant(player, merchantId);
        if (merchant == null) {
            sendError(player, merchantId, "merchant_unavailable");
            return;
        }
        ArcadeCollateralEntry entry = merchant.findArcadeCollateral(entryId);
        if (entry == null) {
            sendState(player, merchant, false, "already_sold");
            return;
        }

        // Both the original owner and other players pay twice the pledge price.
        long price = entry.purchasePrice(player.getUUID());
        // The charge happens before loading; each failure path below refunds the same amount.
        if (!CoinEconomy.INSTANCE.consumeArcadeCoins(player, price)) {
            sendState(player, merchant, false, "insufficient_coins");
            return;
        }

        Pokemon pokemon;
        try {
            // The copy keeps loading from touching the entry's stored tag, which the accessor
            // returns directly.
            pokemon = Pokemon.Companion.loadFromNBT(player.registryAccess(), entry.pokemon().copy());
        } catch (RuntimeException exception) {
            storeArcadeCoins(player, price);
            sendState(player, merchant, false, "invalid_pokemon");
            return;
        }

        // 原主人赎回时亲密度清零。
        if (entry.ownerId().equals(player.getUUID())) {
            pokemon.setFriendship(0, false);
        }
        if (!Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon)) {
            storeArcadeCoins(player, price);
            sendState(player, merchant, false, "storage_full");
            return;
        }
        // The entry is removed only after the Pokémon is in the party; if it is no longer there,
        // the added Pokémon is taken back out and the coins refunded.
        ArcadeCollateralEntry removed = merchant.removeArcadeCollateral(entryId);
        if (removed == null) {
            Cobblemon.INSTANCE.getStorage().getParty(player).remove(pokemon);
            storeArcadeCoins(player, price);
            sendState(player, merchant, false, "already_sold");
            return;
        }
        // The owner buying back gets "redeemed"; anyone else gets "purchased".
        broadcast(merchant, player.getUUID(), entry.ownerId().equals(player.getUUID()) ? "redeemed" : "purchased");
    }

    /**
     * Sum of base stats times level, divided by 10, at least 1. Example: stats 500 at level 50
     * gives 2500; shiny makes it 3750; a rare label doubles that to 7500.
     */
    public static long pledgePrice(Pokemon pokemon) {
        long baseTotal = pokemon.getForm().getBaseStats().values().stream().mapToLong(Integer::longValue).sum();
        long level = Math.max(1L, pokemon.getLevel());
        // Saturates at Long.MAX_VALUE rather than overflowing; level is clamped to at least 1, so
        // the division is safe.
        long basePrice = baseTotal > Long.MAX_VALUE / level ? Long.MAX_VALUE : baseTotal * level;
        basePrice = Math.max(1L, basePrice / 10L);
        if (pokemon.getShiny()) {
            basePrice = multiplyOnePointFive(basePrice);
        }
        if (pokemon.getSpecies().getLabels().stream().anyMatch(RARE_LABELS::contains)) {
            basePrice = multiplySaturated(basePrice, 2L);
        }
        return basePrice;
    }

    private static long multiplySaturated(long value, long factor) {
        return value > Long.MAX_VALUE / factor ? Long.MAX_VALUE : value * factor;
    }

    private static long multiplyOnePointFive(long value) {
        // This bound keeps value * 3 + 1 from overflowing.
        if (value > (Long.MAX_VALUE - 1L) / 3L) {
            return Long.MAX_VALUE;
        }
        // Rounds half up: 3 becomes (9 + 1) / 2 = 5, and 2 becomes 7 / 2 = 3.
        return (value * 3L + 1L) / 2L;
    }

    /**
     * Fills existing coin cases up to 999999999 each, then creates new cases for the rest; zero or
     * negative amounts do nothing.
     */
    private static void storeArcadeCoins(ServerPlayer player, long coins) {
        if (coins <= 0) {
            return;
        }
        ItemStack example = new ItemStack((ItemLike) ModItems.INSTANCE.getARCADE_COIN_CASE().get());
        long remaining = coins;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(example.getItem())) {
                continue;
            }
            int stored = CoinEconomy.INSTANCE.countStoredCoins(stack);
            // When a case already holds the cap or more, space is zero or negative and the add > 0
            // check skips it.
            long space = 999999999L - stored;
            long add = Math.min(remaining, space);
            if (add > 0) {
                // stored + add stays at most 999999999, so the int cast cannot overflow.
                setStoredCoins(stack, stored + (int) add);
                remaining -= add;
            }
        }
        // Example: 1500000000 left gives one new case of 999999999 and one of 500000001.
        while (remaining > 0) {
            long add = Math.min(remaining, 999999999L);
            ItemStack created = example.copy();
            setStoredCoins(created, (int) add);
            // If the inventory cannot take the new case, it is dropped at the player instead of
            // being lost.
            if (!player.getInventory().add(created)) {
                player.drop(created, false);
            }
            remaining -= add;
        }
        player.getInventory().setChanged();
    }

    private static void setStoredCoins(ItemStack stack, int amount) {
        // Other custom data keys on the stack are kept; only ArcadeCoins is overwritten, clamped
        // to 0 to 999999999.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt("ArcadeCoins", Math.clamp(amount, 0, 999999999));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static CIVMerchantEntity resolveMerchant(ServerPlayer player, UUID merchantId) {
        Entity entity = player.serverLevel().getEntity(merchantId);
        // Returns null for a missing entity, a dead or non-arcade merchant, or one too far away.
        if (!(entity instanceof CIVMerchantEntity merchant) || !merchant.isAlive()
                || merchant.kind() != CIVMerchantKind.ARCADE
                || player.distanceToSqr(merchant) > MAX_INTERACTION_DISTANCE_SQUARED) {
            return null;
        }
        return merchant;
    }

    /**
     * Sends to every player on the server, not only those near the merchant.
     */
    public static void broadcastUpdate(CIVMerchantEntity merchant, UUID updatedId, String updatedStatus) {
        // 只有操作者收到状态码，其余在线玩家只刷新状态。
        for (ServerPlayer viewer : merchant.getServer().getPlayerList().getPlayers()) {
            sendState(viewer, merchant, false, viewer.getUUID().equals(updatedId) ? updatedStatus : "");
        }
    }

    private static void broadcast(CIVMerchantEntity merchant, UUID updatedId, String updatedStatus) {
        broadcastUpdate(merchant, updatedId, updatedStatus);
    }

    /**
     * Builds a full snapshot for one player: their coin balance, the current day, every collateral
     * entry and their party, each party member tagged with its CIVPledgePrice.
     */
    private static void sendState(ServerPlayer player, CIVMerchantEntity merchant, boolean open, String status) {
        CompoundTag data = new CompoundTag();
        data.putUUID("merchantId", merchant.getUUID());
        data.putLong("coins", CoinEconomy.INSTANCE.countArcadeCoins(player));
        data.putLong("gameDay", player.serverLevel().getGameTime() / 24000L);
        data.putString("status", status);
        ListTag entries = new ListTag();
        merchant.arcadeCollateral().forEach(entry -> entries.add(entry.save()));
        data.put("entries", entries);
        ListTag party = new ListTag();
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            CompoundTag tag = pokemon.saveToNBT(player.registryAccess(), new CompoundTag());
            tag.putLong("CIVPledgePrice", pledgePrice(pokemon));
            party.add(tag);
        }
        data.put("party", party);
        PacketDistributor.sendToPlayer(player, new ArcadeCollateralStatePacket(data, open), new CustomPacketPayload[0]);
    }

    /**
     * Sends only the merchant id, status and a partial flag, with no entries, party or coins,
     * because the merchant could not be resolved.
     */
    private static void sendError(ServerPlayer player, UUID merchantId, String status) {
        CompoundTag data = new CompoundTag();
        data.putUUID("merchantId", merchantId);
        data.putString("status", status);
        data.putBoolean("partial", true);
        PacketDistributor.sendToPlayer(player, new ArcadeCollateralStatePacket(data, false), new CustomPacketPayload[0]);
    }

}
