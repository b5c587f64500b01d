/*
 * Wraps two calls that TimerManager.tickAllTimers makes on each PlayerTimerData, keyed on the
 * timer's dimension id. A timer whose id equals UNION_ROOM_DIMENSION is not advanced and never
 * reported as expired, and every other timer goes through the original calls unchanged.
 */
package com.garlania.civ.mixin.cobblesafari;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import maxigregrze.cobblesafari.data.PlayerTimerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 处于 unionroom 维度的计时器不会 tick，也不会被判定为过期。
 */
@Mixin(targets = "maxigregrze.cobblesafari.manager.TimerManager", remap = false)
public abstract class UnionRoomTimerMixin {

    @Unique
    private static final String UNION_ROOM_DIMENSION = "cobblesafari:unionroom";

    /**
     * Skipping tick leaves the remaining time frozen only while the id matches; once the timer's
     * dimension id differs, the original tick runs again.
     */
    @WrapOperation(
            method = "tickAllTimers",
            at = @At(value = "INVOKE", target = "Lmaxigregrze/cobblesafari/data/PlayerTimerData;tick()V"),
            remap = false
    )
    private static void civ$keepUnionRoomTimer(PlayerTimerData timer, Operation<Void> original) {
        if (!UNION_ROOM_DIMENSION.equals(timer.getDimensionId())) {
            original.call(timer);
        }
    }

    @WrapOperation(
            method = "tickAllTimers",
            at = @At(value = "INVOKE", target = "Lmaxigregrze/cobblesafari/data/PlayerTimerData;isExpired()Z"),
            remap = false
    )
    private static boolean civ$preventUnionRoomExpiry(PlayerTimerData timer, Operation<Boolean> original) {
        // This short-circuits: for a union room timer the original isExpired is never called and
        // false is returned, whatever time the timer holds.
        return !UNION_ROOM_DIMENSION.equals(timer.getDimensionId()) && original.call(timer);
    }
}
