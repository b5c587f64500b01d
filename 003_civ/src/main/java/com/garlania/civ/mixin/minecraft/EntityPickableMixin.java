/*
 * Makes certain entities unpickable on the client, so targeting passes through them. Three cases
 * are checked in order: the research-institute professor entity once the local player's briefcase
 * interaction flag is set; Pokémon flagged as non-interactive scene Pokémon; and any entity
 * ClientStoryEntityVisibility says to hide. All others keep the vanilla result.
 */
package com.garlania.civ.mixin.minecraft;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.garlania.civ.client.ClientStoryEntityVisibility;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.CIVEntities;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityPickableMixin {

    @Inject(method = "isPickable()Z", at = @At("HEAD"), cancellable = true)
    private void civ$ignoreHiddenStoryEntities(CallbackInfoReturnable<Boolean> cir) {
        // player is null when no client world is joined, so the first and third checks are skipped
        // while the Pokémon check still runs.
        LocalPlayer player = Minecraft.getInstance().player;
        Entity self = (Entity) (Object) this;
        if (player != null && self.getType() == CIVEntities.PROF_GARLANIA_1_RESEARCH_INSTITUTE.get() && CIVPlayerDataManager.briefcaseInteractionReady.get(player)) {
            cir.setReturnValue(false);
        } else if (self instanceof PokemonEntity pokemonEntity && CobblemonPokemonUtils.isNonInteractiveScenePokemon(pokemonEntity)) {
            cir.setReturnValue(false);
        } else if (player != null && self != player && ClientStoryEntityVisibility.shouldHide(self)) {
            cir.setReturnValue(false);
        }
    }
}
