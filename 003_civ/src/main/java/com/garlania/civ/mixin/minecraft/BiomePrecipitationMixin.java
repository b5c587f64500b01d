/*
 * While the client-side legendary crisis weather flag is active, every biome reports precipitation
 * and reports rain at every position, so dry and cold biomes render rain too. When the flag is
 * off, the vanilla results are kept.
 */
package com.garlania.civ.mixin.minecraft;

import com.garlania.civ.client.quest.LegendaryCrisisWeatherClient;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Biome.class)
public abstract class BiomePrecipitationMixin {

    @Inject(method = "hasPrecipitation", at = @At("HEAD"), cancellable = true)
    private void civ$enableCrisisPrecipitation(CallbackInfoReturnable<Boolean> cir) {
        if (LegendaryCrisisWeatherClient.isActive()) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Returning RAIN regardless of position also replaces snow wherever the biome would be cold
     * enough for it.
     */
    @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true)
    private void civ$renderCrisisRain(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        if (LegendaryCrisisWeatherClient.isActive()) {
            cir.setReturnValue(Biome.Precipitation.RAIN);
        }
    }
}
