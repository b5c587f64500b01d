/*
 * Quest reward that pays a fixed CobbleDollar amount of at least 1. The instance grant delegates
 * to the static grant, which other code can also call directly with any amount.
 */
package com.garlania.civ.quest;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.math.BigInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.quest.api.IReward;

public final class CIVCobbleDollarsReward implements IReward {
    private final int amount;

    public CIVCobbleDollarsReward(int amount) {
        // The constructor rejects 0 and negative amounts by throwing.
        if (amount < 1) {
            throw new IllegalArgumentException("amount must be >= 1");
        }
        this.amount = amount;
    }

    @Override
    public void grant(ServerPlayer player) {
        grant(player, amount);
    }

    /**
     * Resolves the translation with the amount as its argument and returns it as a plain string.
     */
    public String describe() {
        return Component.translatable("reward.incandescentveritycore.cobbledollars", amount).getString();
    }

    public int amount() {
        return amount;
    }

    /**
     * Unlike the constructor, this does not throw. It skips a null player or an amount of 0 or
     * less.
     */
    public static void grant(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        // Widens the amount to BigInteger for the currency call.
        PlayerExtensionKt.earnCobbleDollars(player, BigInteger.valueOf(amount), false);
    }
}
