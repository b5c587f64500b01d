// Stand-in for Cobblemon 1.6 (not available here): only the members this project calls.
package com.cobblemon.mod.common.client.render.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Draws Pokémon from their models; draws nothing here. */
public class PokemonRenderer extends EntityRenderer<PokemonEntity> {
    public PokemonRenderer(EntityRendererProvider.Context context) { super(context); }

    /** The species' texture. */
    @Override
    public ResourceLocation getTextureLocation(PokemonEntity entity) {
        ResourceLocation species = entity.getPokemon().getSpecies().getResourceIdentifier();
        return ResourceLocation.fromNamespaceAndPath(species.getNamespace(), "textures/pokemon/" + species.getPath() + ".png");
    }
}
