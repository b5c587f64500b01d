/*
 * Doubles the rendered size of Pokémon entities that carry the civ_scene_scale_2 scene aspect.
 */
package com.garlania.civ.mixin.cobblemon;

import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.garlania.civ.util.cobblemon.CobblemonPokemonUtils;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PokemonRenderer.class, remap = false)
public abstract class PokemonRendererMixin {

    /**
     * Injected at the end of Cobblemon's scale, so the factor multiplies whatever scale was
     * already applied. For example, a Pokémon already scaled by 1.5 is drawn at 3.0. Entities
     * without the aspect keep their normal size.
     */
    @Inject(method = "scale(Lcom/cobblemon/mod/common/entity/pokemon/PokemonEntity;Lcom/mojang/blaze3d/vertex/PoseStack;F)V", at = @At("TAIL"))
    private void civ$scaleLegendaryScene(PokemonEntity entity, PoseStack poseStack, float partialTick, CallbackInfo ci) {
        if (CobblemonPokemonUtils.hasSceneAspect(entity, "civ_scene_scale_2")) {
            poseStack.scale(2F, 2F, 2F);
        }
    }
}
