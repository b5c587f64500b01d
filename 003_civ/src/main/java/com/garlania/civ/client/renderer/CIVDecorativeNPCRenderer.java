/*
 * Renders decorative NPCs with a texture chosen per entity, falling back to a fixed texture.
 * Entities with the SITTING behaviour are drawn lower. Everything else, including emotes, arm
 * poses and layers, comes from the shared NPC renderer.
 */
package com.garlania.civ.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.garlania.civ.entity.CIVDecorativeNPCEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class CIVDecorativeNPCRenderer extends CIVNPCRenderer<CIVDecorativeNPCEntity> {

    private static final ResourceLocation FALLBACK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore", "textures/entity/npc/decorative_fallback.png");

    public CIVDecorativeNPCRenderer(EntityRendererProvider.Context context) {
        // The fallback is passed as a full "namespace:path" string, so the parent constructor
        // parses it as is. This constructor leaves the parent's sitting flag false, so the parent
        // adds no offset of its own.
        super(context, FALLBACK_TEXTURE.toString());
    }

    @Override
    public void render(CIVDecorativeNPCEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (entity.getBehavior() == CIVDecorativeNPCEntity.Behavior.SITTING) {
            poseStack.pushPose();
            // Sitting NPCs are lowered half a block. The push and pop bracket only this entity's
            // render.
            poseStack.translate(0, -0.5, 0);
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            poseStack.popPose();
        } else {
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(CIVDecorativeNPCEntity entity) {
        // An empty or missing path uses the fallback. A path containing ':' is parsed with its own
        // namespace, and any other path is placed in the incandescentveritycore namespace.
        String path = entity.getTexturePath();
        if (path == null || path.isEmpty()) {
            return FALLBACK_TEXTURE;
        }
        if (path.indexOf(':') >= 0) {
            return ResourceLocation.parse(path);
        }
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }
}
