package com.garlania.civ.mixin.aetheria_pokespawn;

import com.aetheria.pokespawn.core.EventType;
import com.aetheria.pokespawn.integration.CobblemonHooks;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps scene legendary Pokémon out of this spawn tracker's entity handling.
 */
@Mixin(value = CobblemonHooks.class, remap = false)
public abstract class CobblemonHooksMixin {

    @Inject(method = "handleEntity", at = @At("HEAD"), cancellable = true)
    private static void civ$excludeScenePokemon(EventType eventType, PokemonEntity entity, ServerPlayer player,
                                                boolean trackDespawn, CallbackInfo ci) {
        // A null entity falls through to the original method. Cancelling at HEAD skips the whole
        // handler.
        if (entity != null && CobblemonPokemonUtils.isSceneLegendaryPokemon(entity)) {
            ci.cancel();
        }
    }
}
