/*
 * Renders legendary story actors with a texture chosen by each entity's role.
 */
package com.garlania.civ.client.renderer;

import com.garlania.civ.entity.LegendaryStoryActorEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class LegendaryStoryActorRenderer
        extends CIVNPCRenderer<LegendaryStoryActorEntity> {

    public LegendaryStoryActorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, "textures/entity/npc/prof_garlania.png");
    }

    @Override
    public ResourceLocation getTextureLocation(LegendaryStoryActorEntity entity) {
        // The role path always goes in the incandescentveritycore namespace. Unlike the chapter 10
        // renderer, there is no ':' check here.
        return ResourceLocation.fromNamespaceAndPath(
                "incandescentveritycore", entity.getRole().texturePath());
    }
}
