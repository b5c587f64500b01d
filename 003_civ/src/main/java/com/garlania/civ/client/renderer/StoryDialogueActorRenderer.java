/*
 * Renders story dialogue actors with the shared NPC renderer but picks the texture per entity each
 * time it is asked, from the texture path of the actor's current role.
 */
package com.garlania.civ.client.renderer;

import com.garlania.civ.entity.AbstractStoryDialogueActorEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * 剧情演出用 NPC 的皮肤随实体所选角色切换；
 * 其余外观与渲染沿用 {@link CIVNPCRenderer}。
 */
public final class StoryDialogueActorRenderer<T extends AbstractStoryDialogueActorEntity> extends CIVNPCRenderer<T> {

    public StoryDialogueActorRenderer(EntityRendererProvider.Context context) {
        super(context, "textures/entity/npc/prof_sample.png");
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // A path with a colon is parsed as a full namespaced location, so it can name any
        // namespace; a bare path is placed under the incandescentveritycore namespace.
        String path = entity.getRole().texturePath();
        return path.indexOf(':') >= 0
                ? ResourceLocation.parse(path)
                : ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }
}
