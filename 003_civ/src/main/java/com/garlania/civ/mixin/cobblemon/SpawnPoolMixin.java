/*
 * Applies natural-spawn restrictions to the world spawn pool each time it reloads. The hook sits
 * immediately before reload calls precalculate, so the pool is filtered after its spawn sets are
 * loaded. Any precalculated data is therefore built from the already filtered contents.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.api.spawning.SpawnSet;
import com.cobblemon.mod.common.api.spawning.detail.SpawnPool;
import com.garlania.civ.integration.cobblemon.CIVNaturalPokemonSpawnRestrictions;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpawnPool.class, remap = false)
public abstract class SpawnPoolMixin {

    @Inject(
            method = "reload(Ljava/util/Map;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/api/spawning/detail/SpawnPool;precalculate()V"
            )
    )
    private void civ$filterRestrictedNaturalSpawns(Map<ResourceLocation, SpawnSet> data, CallbackInfo ci) {
        // The filter receives the pool itself. The data map passed to reload is not used here.
        CIVNaturalPokemonSpawnRestrictions.filterWorldSpawnPool((SpawnPool) (Object) this);
    }
}
