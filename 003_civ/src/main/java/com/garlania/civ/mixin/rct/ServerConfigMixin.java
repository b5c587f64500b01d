/*
 * Overrides three RCT server config getters. The dimension blacklist gains the research institute,
 * gyms and ultra space dimensions. Trainer association spawning is forced off, and over-levelling
 * follows the level-cap-disabled setting.
 */
package com.garlania.civ.mixin.rct;

import com.gitlab.srcmc.rctmod.config.ServerConfig;
import com.garlania.civ.CIVConfig;
import com.garlania.civ.worldgen.CIVDimensions;

import java.util.LinkedHashSet;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerConfig.class, remap = false)
public abstract class ServerConfigMixin {

    @Inject(method = "dimensionBlacklist", at = @At("RETURN"), cancellable = true)
    private void civ$blacklistStoryDimensions(CallbackInfoReturnable<List<? extends String>> cir) {
        // LinkedHashSet keeps the configured order and drops a duplicate if the config already
        // lists one of these dimensions. A null original value is treated as empty.
        LinkedHashSet<String> dimensions = new LinkedHashSet<>();
        if (cir.getReturnValue() != null) {
            dimensions.addAll(cir.getReturnValue());
        }
        dimensions.add(CIVDimensions.RESEARCH_INSTITUTE_LEVEL_KEY.location().toString());
        dimensions.add(CIVDimensions.GYMS_LEVEL_KEY.location().toString());
        dimensions.add("pokemon_ultra_space:ultra_space");
        cir.setReturnValue(List.copyOf(dimensions));
    }

    @Inject(method = "spawnTrainerAssociation", at = @At("HEAD"), cancellable = true)
    private void civ$disableTrainerAssociationSpawns(CallbackInfoReturnable<Boolean> cir) {
        // Injected at HEAD and cancelled, so the configured value is never read and this always
        // returns false.
        cir.setReturnValue(false);
    }

    @Inject(method = "allowOverLeveling", at = @At("HEAD"), cancellable = true)
    private void civ$configureStoryLevelCap(CallbackInfoReturnable<Boolean> cir) {
        // Over-levelling is allowed exactly when the level cap is disabled.
        cir.setReturnValue(CIVConfig.isLevelCapDisabled());
    }
}
