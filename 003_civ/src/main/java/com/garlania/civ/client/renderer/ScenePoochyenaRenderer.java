/*
 * Wraps the standard Pokémon renderer and hides the entity while the local player's
 * displayProfGarlania1ResearchInstitute flag is false. This applies to every entity this renderer
 * is registered for. When there is no local player, or the flag is true, rendering, texture choice
 * and culling are all delegated unchanged to the inner renderer.
 */
package com.garlania.civ.client.renderer;

import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.garlania.civ.data.player.CIVPlayerDataManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class ScenePoochyenaRenderer extends EntityRenderer<PokemonEntity> {

    private final PokemonRenderer inner;

    public ScenePoochyenaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The inner renderer is built from the same context and does all the actual drawing.
        this.inner = new PokemonRenderer(ctx);
    }

    @Override
    public void render(PokemonEntity entity, float yaw, float tickDelta,
                       PoseStack poseStack, MultiBufferSource buffer, int light) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player the flag is not checked, so the entity renders normally.
        if (player != null && !CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(player)) {
            return;
        }
        inner.render(entity, yaw, tickDelta, poseStack, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(PokemonEntity entity) {
        return inner.getTextureLocation(entity);
    }

    @Override
    public boolean shouldRender(PokemonEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The same flag is checked here, so hidden entities are culled before render is called.
        // render still repeats the check for itself.
        if (player != null && !CIVPlayerDataManager.displayProfGarlania1ResearchInstitute.get(player)) {
            return false;
        }
        return inner.shouldRender(entity, frustum, camX, camY, camZ);
    }
}
