/*
 * Maps gym numbers 1 to 8 to fixed CobbleDollar payouts and pays them through
 * CIVCobbleDollarsReward.grant. It also builds the dialogue line that names the amount, and pays
 * the Elite Four with the top gym amount.
 */
package com.garlania.civ.quest;

import net.minecraft.server.level.ServerPlayer;

import org.arcadia.arc_quest.dialogue.api.DialogueText;

public final class CIVGymMoneyRewards {
    /**
     * Indexed by gym number minus one, so gym 5 pays 10,000.
     */
    private static final int[] REWARDS = {
            2_000, 4_000, 6_000, 8_000,
            10_000, 15_000, 20_000, 30_000
    };

    private CIVGymMoneyRewards() {
    }

    public static void grant(ServerPlayer player, int gymNumber) {
        CIVCobbleDollarsReward.grant(player, amount(gymNumber));
    }

    public static DialogueText receivedDialogue(int gymNumber) {
        // The amount is validated here, so an invalid gym number throws when the dialogue is
        // built, not when it is shown.
        int amount = amount(gymNumber);
        return DialogueText.translatable(
                "dialogue.incandescentveritycore.gym_money_received",
                DialogueText.DialogueArg.playerName(),
                DialogueText.DialogueArg.of(ctx -> amount)
        );
    }

    public static void grantEliteFour(ServerPlayer player) {
        // Reuses the last entry, so the Elite Four pays 30,000.
        CIVCobbleDollarsReward.grant(player, REWARDS[REWARDS.length - 1]);
    }

    /**
     * Throws for a gym number of 0 or 9, since only 1 to 8 index the table.
     */
    private static int amount(int gymNumber) {
        if (gymNumber < 1 || gymNumber > REWARDS.length) {
            throw new IllegalArgumentException("gymNumber must be between 1 and 8");
        }
        return REWARDS[gymNumber - 1];
    }
}
