/*
 * Renders gym minion dialogue actors with a texture looked up from each entity's actor id.
 */
package com.garlania.civ.client.renderer;

import com.garlania.civ.entity.GymMinionDialogueActorEntity;
import com.garlania.civ.quest.gym.CIVGymMinionSetup;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class GymMinionDialogueActorRenderer extends CIVNPCRenderer<GymMinionDialogueActorEntity> {

    public GymMinionDialogueActorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, "textures/entity/npc/prof_garlania.png");
    }

    @Override
    public ResourceLocation getTextureLocation(GymMinionDialogueActorEntity entity) {
        // The texture comes from CIVGymMinionSetup for this actor's id, and the fixed constructor
        // texture is not used here.
        return CIVGymMinionSetup.getActorTexture(entity.getActorId());
    }
}
