package com.garlania.civ.client.renderer;

import com.garlania.civ.entity.merchant.CIVMerchantEntity;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws every merchant kind as a villager. The profession layer dresses it from the entity's
 * villager data (the COBBLE_MERCHANT profession), so no texture is passed per kind.
 */
public final class CIVMerchantRenderer extends MobRenderer<CIVMerchantEntity, VillagerModel<CIVMerchantEntity>> {
    private static final ResourceLocation VILLAGER_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");

    public CIVMerchantRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VillagerModel<>(ctx.bakeLayer(ModelLayers.VILLAGER)), 0.5F);
        this.addLayer(new VillagerProfessionLayer<>(this, ctx.getResourceManager(), "villager"));
    }

    @Override
    public ResourceLocation getTextureLocation(CIVMerchantEntity entity) {
        return VILLAGER_TEXTURE;
    }
}
