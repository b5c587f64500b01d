package com.garlania.civ.client.renderer;

import com.garlania.civ.client.model.TeleportAnchorModel;
import com.garlania.civ.entity.TeleportAnchorEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer of the teleport anchor, with the geometry, texture and animation of
 * TeleportAnchorModel.
 */
public final class TeleportAnchorRenderer extends GeoEntityRenderer<TeleportAnchorEntity> {

    public TeleportAnchorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new TeleportAnchorModel());
    }
}
