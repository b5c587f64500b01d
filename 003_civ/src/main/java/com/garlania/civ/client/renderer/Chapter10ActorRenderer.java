/*
 * Renders chapter 10 actors with a texture chosen by each entity's role.
 */
package com.garlania.civ.client.renderer;

import com.garlania.civ.entity.AbstractChapter10ActorEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class Chapter10ActorRenderer<T extends AbstractChapter10ActorEntity>
        extends CIVNPCRenderer<T> {

    public Chapter10ActorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, "textures/entity/npc/prof_garlania.png");
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // A role path containing ':' keeps its own namespace. Other paths go in
        // incandescentveritycore.
        String path = entity.getRole().texturePath();
        return path.indexOf(':') >= 0
                ? ResourceLocation.parse(path)
                : ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }
}
