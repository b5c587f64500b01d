/*
 * Makes Cobblemon Pokémon entities that CobblemonPokemonUtils marks as non-interactive scene
 * Pokémon impossible to hit with projectiles. The injection is on Entity, so it runs for every
 * entity. Only matching Pokémon get a forced false; all others keep the vanilla answer.
 */
package com.garlania.civ.mixin.minecraft;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ScenePokemonProjectileMixin {
    @Inject(method = "canBeHitByProjectile()Z", at = @At("HEAD"), cancellable = true)
    private void civ$ignoreScenePokemonProjectiles(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof PokemonEntity pokemon && CobblemonPokemonUtils.isNonInteractiveScenePokemon(pokemon)) {
            // Setting a return value on a cancellable callback ends the method with false before
            // any vanilla code runs.
            cir.setReturnValue(false);
        }
    }
}
