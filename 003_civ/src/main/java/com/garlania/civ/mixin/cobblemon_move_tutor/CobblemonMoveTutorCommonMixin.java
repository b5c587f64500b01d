/*
 * When the integration reports that the CobbleDollars currency is in use, this writes the common
 * tutor config back through its manager every time the tutor finishes loading its config.
 */
package com.garlania.civ.mixin.cobblemon_move_tutor;

import com.garlania.civ.integration.move_tutor.CIVMoveTutorIntegration;

import dev.norvetec.common.cobblemon_move_tutor.CobblemonMoveTutorCommon;
import dev.norvetec.common.cobblemon_move_tutor.config.MoveTutorConfigManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CobblemonMoveTutorCommon.class, remap = false)
public abstract class CobblemonMoveTutorCommonMixin {

    @Inject(method = "loadConfig", at = @At("RETURN"))
    private static void civ$useCobbleDollars(final CallbackInfo ci) {
        // It runs at RETURN so the save sees the freshly loaded values. With the option off, the
        // loaded config is left as read and nothing is written.
        if (CIVMoveTutorIntegration.useCobbleDollarsCurrency()) {
            MoveTutorConfigManager.getCommonConfigManager().saveConfig();
        }
    }

}
