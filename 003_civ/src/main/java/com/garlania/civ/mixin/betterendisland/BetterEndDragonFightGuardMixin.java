/*
 * Shuts down the End dragon fight by cancelling the listed EndDragonFight methods at their head.
 * These cover per-tick updates, dragon lookup or creation, exit portal placement, the initial
 * spawn, respawn and its stages, kill handling, crystal handling, resets and bell sound ticking.
 * Each injection is independent and unconditional, so none of these bodies ever runs and the fight
 * state they would change stays as loaded.
 */
package com.garlania.civ.mixin.betterendisland;

import com.yungnickyoung.minecraft.betterendisland.world.DragonRespawnStage;

import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EndDragonFight.class, priority = 1000)
public abstract class BetterEndDragonFightGuardMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void civ$disableDragonFightTick(CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    @Inject(method = "findOrCreateDragon", at = @At("HEAD"), cancellable = true)
    private void civ$disableDragonCreation(CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    /**
     * The active flag is ignored, so no exit portal is placed, whether active or inactive.
     */
    @Inject(method = "spawnExitPortal", at = @At("HEAD"), cancellable = true)
    private void civ$disableExitPortal(boolean active, CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    @Inject(method = "doInitialDragonSpawn", at = @At("HEAD"), cancellable = true)
    private void civ$disableBetterInitialDragonSpawn(CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    @Inject(method = "tryRespawn", at = @At("HEAD"), cancellable = true)
    private void civ$disableDragonRespawn(CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    /**
     * The crystal list is never read, so placed crystals cannot start a respawn through this
     * method.
     */
    @Inject(method = "respawnDragon", at = @At("HEAD"), cancellable = true)
    private void civ$disableDragonRespawnAnimation(List<EndCrystal> crystals, CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    /**
     * The requested stage is discarded, so no stage transition happens here.
     */
    @Inject(method = "advanceRespawnStage", at = @At("HEAD"), cancellable = true)
    private void civ$disableBetterRespawnStage(DragonRespawnStage stage, CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    /**
     * A killed dragon records nothing here, so kill-related fight state is not updated.
     */
    @Inject(method = "setDragonKilled", at = @At("HEAD"), cancellable = true)
    private void civ$disableDragonKilledFlow(EnderDragon dragon, CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    /**
     * Destroyed crystals are not reported to the fight.
     */
    @Inject(method = "onCrystalDestroyed", at = @At("HEAD"), cancellable = true)
    private void civ$disableCrystalFightFlow(EndCrystal crystal, DamageSource source, CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    /**
     * Full and partial resets are both cancelled, and resetSpikeCrystals below is cancelled too,
     * so spike crystals are not reset through either path.
     */
    @Inject(method = "reset", at = @At("HEAD"), cancellable = true)
    private void civ$disableDragonFightReset(boolean fullReset, CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    @Inject(method = "resetSpikeCrystals", at = @At("HEAD"), cancellable = true)
    private void civ$disableCrystalReset(CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

    @Inject(method = "tickBellSound", at = @At("HEAD"), cancellable = true)
    private void civ$disableBetterBellSound(CallbackInfo callbackInfo) {
        callbackInfo.cancel();
    }

}
