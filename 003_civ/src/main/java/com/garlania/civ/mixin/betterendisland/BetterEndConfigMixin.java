/*
 * Forces fixed options onto every ConfigModule right after its constructor returns. The vanilla
 * spawn platform and end gateways are used, the central tower is never spawned at first or on
 * resummon, and the bell sound is off.
 */
package com.garlania.civ.mixin.betterendisland;

import com.yungnickyoung.minecraft.betterendisland.module.ConfigModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ConfigModule.class, priority = 100)
public abstract class BetterEndConfigMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void civ$useVanillaEndFeatures(CallbackInfo ignored) {
        ConfigModule config = (ConfigModule) (Object) this;
        config.useVanillaSpawnPlatform = true;
        config.useVanillaEndGateways = true;
        config.spawnCentralTowerInitially = false;
        config.spawnCentralTowerOnResummon = false;
        config.playBellSound = false;
    }

}
