/*
 * Adds an all-in action to the server-side blackjack controller and rebuilds the payout in long
 * arithmetic. Action code 100, sent by the screen mixin's button, is taken over at the head of
 * handleAction. During phase 0, with the screen open, the player's arcade coins move into the
 * session wager up to a cap, and then the state is resent. In finish, the payout local is
 * recomputed from the session wager and result and clamped to that same cap before it is stored as
 * int.
 */
package com.garlania.civ.mixin.cobblemonminigames;

import com.barto.cobblemonminigames.arcade.economy.CoinEconomy;
import com.barto.cobblemonminigames.games.blackjack.BlackjackController;
import com.barto.cobblemonminigames.games.blackjack.BlackjackSession;
import com.barto.cobblemonminigames.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlackjackController.class, remap = false)
public abstract class BlackjackControllerMixin {
    /**
     * Must equal the code sent by BlackjackScreenMixin's button, or the all-in branch is never
     * reached.
     */
    private static final int civ$ACTION_ALL_IN = 100;
    /**
     * The invokers expose the controller's own session lookup, state sync and sound playback, so
     * the injected handler reuses them instead of copying them.
     */
    @Invoker("getSession")
    protected abstract BlackjackSession civ$getSession(ServerPlayer player);
    @Invoker("sendState")
    protected abstract void civ$sendState(ServerPlayer player, String message);
    @Invoker("play")
    protected abstract void civ$play(ServerPlayer player, SoundEvent sound, float pitch);

    @Inject(method = "handleAction(Lnet/minecraft/server/level/ServerPlayer;II)V", at = @At("HEAD"), cancellable = true)
    private void civ$handleAllIn(ServerPlayer player, int action, int value, CallbackInfo ci) {
        // Any other action falls through to the original handler untouched.
        if (action != civ$ACTION_ALL_IN) {
            return;
        }
        BlackjackSession session = civ$getSession(player);
        // This uses the same phase check as the screen's button. Outside it, or with the screen
        // closed, the action is swallowed without effect.
        if (session.getScreenOpen() && session.getPhase() == 0) {
            long countArcadeCoins = CoinEconomy.INSTANCE.countArcadeCoins(player);
            // The cap keeps the total wager at or below 999,999,999. For example, with a wager of
            // 999,999,000 and 5,000 coins, only 999 are taken, so the int sum stays in range.
            long maxBet = 999_999_999L - (long)session.getWager();
            long wager = Math.min(countArcadeCoins, maxBet);
            // The wager grows only if consumeArcadeCoins reports success. When wager is zero (no
            // coins, or cap already reached), nothing is charged, but the state is still resent
            // below.
            if (wager > 0 && CoinEconomy.INSTANCE.consumeArcadeCoins(player, wager)) {
                session.setWager(session.getWager() + (int)wager);
                session.setMessage("BETTING");
                SoundEvent sound = ModSounds.INSTANCE.getBLACKJACK_BET().get();
                civ$play(player, sound, 1.0F);
            }
            civ$sendState(player, null);
        }
        // The handler cancels in every case, so the original handleAction never sees code 100.
        ci.cancel();
    }
    // 派彩按 long 计算后截断到上限，避免 int 溢出
    @ModifyVariable(method = "finish(Lnet/minecraft/server/level/ServerPlayer;Lcom/barto/cobblemonminigames/games/blackjack/BlackjackSession;IZI)V", at = @At(value = "STORE"), index = 6)
    private int civ$calculatePayoutWithoutOverflow(int payout, ServerPlayer player, BlackjackSession session, int result, boolean playerWon, int ticksLeft) {
        // The incoming payout is discarded and rebuilt from the result code: 5 pays 2.5 times the
        // wager, 1 pays double, 4 returns the wager, and any other code pays 0. For example, a
        // wager of 900,000,000 with result 5 gives 2,250,000,000, which is clamped to 999,999,999.
        long perfectPayout = switch (result) {
            // Multiplying by 5L first keeps the product in long, so truncation happens only in the
            // final division. For example, a wager of 3 gives 15 / 2 = 7.
            case 5 -> session.getWager() * 5L / 2L;
            case 1 -> session.getWager() * 2L;
            case 4 -> session.getWager();
            default -> 0;
        };
        return (int)Math.min(perfectPayout, 999_999_999L);
    }
}
