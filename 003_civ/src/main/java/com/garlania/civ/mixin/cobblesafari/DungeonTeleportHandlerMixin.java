/*
 * Two static hooks in the dungeon teleport handler work as a pair. The first runs after
 * computeReEntryTimerTicks returns zero or less: if the dimension's PortalSpawnConfig entry allows
 * multiple payment, it swaps in the full timer duration. The second runs in executeDungeonTeleport
 * just before TimerManager.startTimer. When the player's stored timer for the dimension has run
 * out, it refills that timer with the prepared tick count and saves it, so startTimer is reached
 * with the refilled data in place.
 */
package com.garlania.civ.mixin.cobblesafari;

import maxigregrze.cobblesafari.block.dungeon.DungeonPortalBlockEntity;
import maxigregrze.cobblesafari.data.PlayerTimerData;
import maxigregrze.cobblesafari.dungeon.DungeonConfig;
import maxigregrze.cobblesafari.dungeon.DungeonDimensionEntry;
import maxigregrze.cobblesafari.dungeon.DungeonTeleportHandler;
import maxigregrze.cobblesafari.dungeon.PortalSpawnConfig;
import maxigregrze.cobblesafari.manager.TimerManager;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 支付重入计时：时间耗尽后若维度允许多次支付，则给出完整时长，并在传送时重新启动计时器
 */
@Mixin(value = DungeonTeleportHandler.class, remap = false)
public abstract class DungeonTeleportHandlerMixin {
    @Inject(method = "computeReEntryTimerTicks", at = @At("RETURN"), cancellable = true)
    private static void civ$refreshPaidReEntryTimer(ServerPlayer player, DungeonPortalBlockEntity portal, DungeonConfig config, PlayerTimerData timer, CallbackInfoReturnable<Integer> cir) {
        Integer timerTicks = cir.getReturnValue();
        // A null or positive result is kept. Only results of 0 or below are considered for a
        // refill.
        if (timerTicks == null || timerTicks > 0) {
            return;
        }
        // A dimension with no config entry counts as not allowing multiple payment, through
        // orElse(false).
        boolean allowMultiplePayment = PortalSpawnConfig.getDimensionConfig(config.getId()).map(DungeonDimensionEntry::isAllowMultiplePayment).orElse(false);
        if (allowMultiplePayment) {
            // For example, a computed value of 0 with a configured duration of 6000 ticks becomes
            // 6000; without multiple payment it stays 0.
            cir.setReturnValue(config.getTimerDurationTicks());
        }
    }

    @Inject(method = "executeDungeonTeleport", at = @At(value = "INVOKE", target = "Lmaxigregrze/cobblesafari/manager/TimerManager;startTimer(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;)V"))
    private static void civ$restartExhaustedPaidReEntryTimer(ServerPlayer player, DungeonPortalBlockEntity portal, DungeonTeleportHandler.DungeonPrepResult prep, CallbackInfo ci) {
        // Only re-entries with a positive prepared count qualify, and that includes a count
        // refilled by the hook above.
        if (!prep.isReEntry() || prep.timerTicks() <= 0) {
            return;
        }
        PlayerTimerData timer = TimerManager.getOrCreateData(player, prep.dimensionId());
        // 仍有剩余时间时保持原样
        if (timer.getRemainingTicks() > 0) {
            return;
        }
        // The timer is rewritten with the refilled ticks, marked active, and given the current
        // epoch milliseconds as its reset time. It is then persisted through TimerManager before
        // startTimer runs.
        timer.setRemainingTicks(prep.timerTicks());
        timer.setActive(true);
        timer.setLastResetTimestamp(System.currentTimeMillis());
        TimerManager.savePlayerData(player, timer);
    }
}
